package jp.tornelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.MultipartApiRequest;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.module.def.LoginHelper;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.stubserver.StubServer;

/** Runs the app under Robolectric against the replacement web service, started on the port of Constants.URL_BASE. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	/** The data the service starts with (the format of stubs/sample-data.json). */
	protected String data() {
		return "{\"members\":[{\"user_id\":1,\"name\":\"花子\",\"email\":\"hanako@example.com\",\"password\":\"secret\"}],"
				+ "\"works\":[{\"id\":10,\"content_type\":\"novel\",\"author_id\":1,\"title\":\"春の小説\",\"summary\":\"あらすじ\",\"is_public\":1,"
				+ "\"release_time\":\"2026-01-01 00:00:00\",\"update_time\":\"2026-01-02 00:00:00\",\"access\":{\"total\":5},"
				+ "\"sections\":[{\"id\":100,\"title\":\"一\",\"body\":\"本文\"}]}]}";
	}

	@Before
	public void startServer() throws Exception {
		// The app's static state outlives one test in Robolectric's sandbox.
		TorneliaApplication.setOnApplicationStatusChangeListener(null);
		TorneliaApplication.deletePersonInfo();
		Field login = LoginHelper.class.getDeclaredField("sInstance");	// a login of an earlier test, cut short, is over
		login.setAccessible(true);
		login.set(null, null);
		server = new StubServer(URI.create(Constants.URL_BASE).getPort(), data());
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		// Nothing of this test may reach the next one, which shares the main looper and the service's port: its requests,
		// the queue's threads and the tasks it started end here, while the service still answers them; Volley's image
		// loader (a static field) would lose a pending batch of bitmaps with this test's looper and block the loads of
		// later tests.
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		queue.cancelAll(request -> true);
		queue.stop();	// quits its threads, which end after the request they may be sending
		Field cache = RequestQueue.class.getDeclaredField("mCacheDispatcher");
		Field network = RequestQueue.class.getDeclaredField("mDispatchers");
		cache.setAccessible(true);
		network.setAccessible(true);
		((Thread) cache.get(queue)).join(60000);
		for (Thread dispatcher : (Thread[]) network.get(queue)) {
			dispatcher.join(60000);
		}
		awaitTasks();
		Field loader = VolleyHelper.class.getDeclaredField("mImageLoader");
		loader.setAccessible(true);
		loader.set(null, null);
		server.stop();
	}

	/** The service's data: it answers each request while holding it, so a test that holds it keeps the app's requests waiting. */
	protected Object serviceData() throws ReflectiveOperationException {
		Field data = StubServer.class.getDeclaredField("data");
		data.setAccessible(true);
		return data.get(server);
	}

	/** The service stops answering (the app's requests fail) and starts again with this test's data. */
	protected void restartService(Runnable whileStopped) throws Exception {
		server.stop();
		whileStopped.run();
		server = new StubServer(URI.create(Constants.URL_BASE).getPort(), data());
		server.start();
	}

	/** Submits each password on a locked cover's summary; the summary leaves before the service answers any. */
	protected void passwordsAnsweredAfterLeaving(FragmentActivity cover, Fragment summary, String... typed) throws Exception {
		EditText password = (EditText) summary.getView().findViewById(R.id.editTextPassword);
		synchronized (serviceData()) {
			for (String t : typed) {
				password.setText(t);
				summary.getView().findViewById(R.id.buttonSubmitPassword).performClick();
			}
			cover.getSupportFragmentManager().beginTransaction().remove(summary).commitNow();
		}
		settle();
	}

	/** The multipart bodies the app sends from now on, as sent (their image bytes may be gone: they are read once). */
	public static List<String> sentParts() {
		List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		TorneliaApplication.getRequestQueue().addRequestFinishedListener(r -> {
			Object q = r;
			if (q instanceof MultipartApiRequest) sent.add(new String(((MultipartApiRequest) q).getBody(), StandardCharsets.ISO_8859_1));
		});
		return sent;
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity that the given one started last, created from that intent. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Saves the e-mail login of the default data's member, as a login does. */
	public static void saveCredentials(boolean autoLogin) {
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putBoolean("auto_login_flg", autoLogin).putString("email", "hanako@example.com")
				.putString("password", "secret").commit();
	}

	/** Auto-login of a fresh launcher screen with the saved e-mail login; returns the screen that its refresh reopens. */
	public static Activity autoLoggedInHome() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, null);
		waitFor(() -> TorneliaApplication.isLogin());
		return follow(home);
	}

	/** Becomes true when the app's queue has handed over the answer to a request of this method for a URL containing urlPart. */
	public static AtomicBoolean answered(int method, String urlPart) {
		AtomicBoolean done = new AtomicBoolean();
		TorneliaApplication.getRequestQueue().addRequestFinishedListener(
				r -> done.compareAndSet(false, r.getMethod() == method && r.getUrl().contains(urlPart)));
		return done;
	}

	/** Waits until every request the app queued has been answered and its answer delivered. */
	public static void settle() {
		try {
			Field f = RequestQueue.class.getDeclaredField("mCurrentRequests");
			f.setAccessible(true);
			Set<?> current = (Set<?>) f.get(TorneliaApplication.getRequestQueue());
			waitFor(() -> {
				synchronized (current) {
					return current.isEmpty();
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the AsyncTasks (image loads, registrations) and the loaders' tasks that were started have run. */
	public static void awaitTasks() {
		try {
			Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
			loaders.setAccessible(true);
			for (Object pool : new Object[] {AsyncTask.THREAD_POOL_EXECUTOR, loaders.get(null)}) {
				ThreadPoolExecutor tasks = (ThreadPoolExecutor) pool;
				waitFor(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * waitFor, advancing the main looper's clock 100 ms a round, for what it runs later: layout and draw passes, animations,
	 * and the bitmaps that Volley's ImageLoader hands over 100 ms after their answer.
	 */
	public static void waitOnClock(BooleanSupplier condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** Idles the main looper (where Volley delivers) until the condition holds, for at most 60 s (room for a slow, busy machine). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Adds the fragment over the host's content, with the work as its "PublicNovel" argument, as the cover screens hand it on. */
	protected static <F extends Fragment> F mount(FragmentActivity host, F fragment, ApiDataStructure.PublicNovel novel) {
		Bundle args = new Bundle();
		args.putParcelable("PublicNovel", novel);
		fragment.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}
}
