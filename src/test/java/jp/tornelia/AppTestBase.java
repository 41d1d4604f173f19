package jp.tornelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		server = new StubServer(URI.create(Constants.URL_BASE).getPort(), data());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper (where Volley delivers) until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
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
}
