package jp.tornelia.manage;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.tornelia.AppTestBase;
import jp.tornelia.Constants;

/** Helpers of the manage tests: list rows as shown, long-press popups, pager pages, the service's answers. */
abstract class ManageTestBase extends AppTestBase {

	/** The texts a row of the list shows, joined by "|". */
	static String row(ListFragment f, int position) {
		StringBuilder sb = new StringBuilder();
		texts(f.getListAdapter().getView(position, null, f.getListView()), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Every row of the list as shown. */
	static List<String> rows(ListFragment f) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = f.getListAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			rows.add(row(f, i));
		}
		return rows;
	}

	/** Waits until the list shows n rows (after its request came back). */
	static List<String> waitRows(ListFragment f, int n) {
		waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == n && f.isVisible());
		return rows(f);
	}

	static void tap(ListFragment f, int position) {
		ListView lv = f.getListView();
		lv.performItemClick(null, position, f.getListAdapter().getItemId(position));
	}

	/** Long-presses a row and picks the item of the popup menu it shows. */
	static void longPressPick(ListFragment f, int position, String item) {
		settle();	// the list's loads are over: none answers after the reload that the action starts
		ListView lv = f.getListView();
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv, position, f.getListAdapter().getItemId(position));
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int w = windows.size() - 1; w >= 0; w--) {
			ListView menu = findMenuList(windows.get(w));
			for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++) {
				if (item.equals(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
					menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
					return;
				}
			}
		}
		throw new AssertionError("no popup item " + item);
	}

	private static ListView findMenuList(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0
				&& ((ListView) v).getAdapter().getItem(0) instanceof MenuItem) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findMenuList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The fragment a FragmentPagerAdapter shows as page n of the pager, once the pager made it. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(FragmentActivity a, ViewPager pager, int n) {
		pager.setCurrentItem(n);
		String tag = "android:switcher:" + pager.getId() + ":" + n;
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return (T) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The view of the dialog the fragment showed under the tag "dialog" (its web dialogs), once shown. */
	static View dialogView(Fragment f) {
		waitFor(() -> f.getChildFragmentManager().findFragmentByTag("dialog") != null
				&& f.getChildFragmentManager().findFragmentByTag("dialog").getView() != null);
		return f.getChildFragmentManager().findFragmentByTag("dialog").getView();
	}

	static WebView webView(View root) {
		if (root instanceof WebView) {
			return (WebView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The service's answer to a GET of the member's session (as the app's own cookie store holds it). */
	static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_BASE + path).openConnection();
		if (c.getResponseCode() >= 400) {
			return String.valueOf(c.getResponseCode());
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	static <T extends Activity> T started(Activity from, Class<T> cls) {
		Activity next = follow(from);
		assertNotNull(next);
		return cls.cast(next);
	}
}
