package jp.tornelia.novel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import jp.tornelia.AppTestBase;
import jp.tornelia.R;
import jp.tornelia.module.novel.FragmentNovelCoverSummary;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelSectionActivity;

/** Data and screen helpers of the novel tests (N1–N20). */
abstract class NovelTestBase extends AppTestBase {
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4wcAARwzEcQBRwwyB7RhOggAAAABJRU5ErkJggg==";

	/**
	 * Members 1 (花子, logs in), 2 (太郎), 3 (次郎); novels 10-13 (13 locked by a password), manga 14, illust 15 attached to 10,
	 * a series of 11, 14, 10, two comments on 10 and two on 12 (one by a member who has left), and 22 old novels of 次郎 that fill a second page. 12 has the most likes, but
	 * none within the last month.
	 */
	@Override
	protected String data() {
		StringBuilder old = new StringBuilder();
		for (int i = 1; i <= 22; i++)
			old.append(String.format(",{\"id\":%d,\"content_type\":\"novel\",\"author_id\":3,\"title\":\"作品%d\",\"is_public\":1,"
					+ "\"release_time\":\"2025-01-%02d 00:00:00\",\"update_time\":\"2025-01-%02d 00:00:00\"}", 1000 + i, i, i, i));
		return """
			{"members":[{"user_id":1,"name":"花子","email":"hanako@example.com","password":"secret"},
			 {"user_id":2,"name":"太郎","email":"taro@example.com","password":"x"},{"user_id":3,"name":"次郎","email":"jiro@example.com","password":"x"}],
			"works":[
			 {"id":10,"content_type":"novel","author_id":2,"title":"春の小説","summary":"桜の話\\n二行目","is_public":1,"is_completed":1,
			  "release_time":"2026-01-01 00:00:00","update_time":"2026-01-05 00:00:00","image":"c10.png",
			  "tags":[{"id":101,"name":"恋愛","is_locked":1},{"id":102,"name":"青春"}],
			  "access":{"yesterday":1,"last_week":5,"last_month":30,"total":100},"likes":[3],
			  "sections":[{"id":100,"title":"一","body":"本文一"},{"id":101,"title":"二","body":"本文二"},{"id":102,"title":"三","body":"本文三"}]},
			 {"id":11,"content_type":"novel","author_id":2,"title":"夏の小説","summary":"海の話","is_public":1,
			  "release_time":"2026-01-03 00:00:00","update_time":"2026-01-04 00:00:00","tags":[{"id":103,"name":"青春"}],
			  "access":{"last_month":50,"total":60},"sections":[{"id":110,"title":"夏一","body":"夏の本文"}]},
			 {"id":12,"content_type":"novel","author_id":3,"title":"秋の小説","summary":"月の話","is_public":1,
			  "release_time":"2026-01-02 00:00:00","update_time":"2026-01-06 00:00:00","access":{"last_month":10,"total":500},
			  "likes":[1,2],"like_time":{"1":"2025-01-01 00:00:00","2":"2025-01-01 00:00:00"},
			  "sections":[{"id":120,"title":"秋一","body":"秋の本文"}]},
			 {"id":13,"content_type":"novel","author_id":3,"title":"鍵の小説","summary":"秘密の話","is_public":1,"password":"pw",
			  "release_time":"2025-12-31 00:00:00","update_time":"2025-12-31 00:00:00","access":{"last_month":5},
			  "sections":[{"id":130,"title":"鍵一","body":"秘密の本文"}]},
			 {"id":14,"content_type":"manga","author_id":2,"title":"四季の漫画","is_public":1,"release_time":"2026-01-01 00:00:00"},
			 {"id":15,"content_type":"illust","author_id":3,"title":"桜の絵","is_public":1,"parent_id":10,"image":"i15.png",
			  "release_time":"2026-01-02 00:00:00"}
			 OLD],
			"series":[{"id":5,"author_id":2,"title":"四季","novel_ids":[11,14,10]}],
			"comments":[{"id":1,"novel_id":10,"writer_id":3,"body":"良い話","create_time":"2026-01-05 10:00:00"},
			 {"id":2,"novel_id":10,"writer_id":1,"body":"私のコメント","create_time":"2026-01-05 11:00:00"},
			 {"id":3,"novel_id":12,"writer_id":2,"body":"太郎の感想","create_time":"2026-01-06 10:00:00"},
			 {"id":4,"novel_id":12,"writer_id":9,"body":"退会者の感想","create_time":"2026-01-06 11:00:00"}],
			"images":{"c10.png":"PNG","i15.png":"PNG"}}
			""".replace("OLD", old).replace("\"PNG\"", "\"" + PNG + "\"");
	}

	/** The fragment of that class the activity holds, once it is there. */
	static <T extends Fragment> T frag(FragmentActivity a, Class<T> cls) {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments())
				if (cls.isInstance(f)) found[0] = f;
			return found[0] != null;
		});
		return cls.cast(found[0]);
	}

	/** Row i of a list or grid as its adapter draws it. */
	static View row(AdapterView<?> list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps row i as the user does. */
	static void tap(AdapterView<?> list, int i) {
		list.performItemClick(row(list, i), i, i);
	}

	static void tab(Activity a, String tag) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		waitFor(() -> true);
	}

	/** The cover as a notice or the reader's last page opens it (novelId), on the given tab. */
	static NovelCoverActivity cover(int novelId, String tab) {
		Intent i = new Intent().putExtra("novelId", novelId);
		if (tab != null) i.putExtra("tab", tab);
		NovelCoverActivity c = start(NovelCoverActivity.class, i);
		waitFor(() -> c.mTabsAdapter != null);
		if (tab != null) assertEquals(tab, c.mTabHost.getCurrentTabTag());
		return c;
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The reader as the cover's 読む button opens it, at its first page. */
	static NovelSectionActivity reader(int novelId) {
		NovelCoverActivity cover = cover(novelId, null);
		frag(cover, FragmentNovelCoverSummary.class).getView().findViewById(R.id.Button01).performClick();
		NovelSectionActivity reader = (NovelSectionActivity) follow(cover);
		waitFor(() -> body(reader, 0) != null && !body(reader, 0).trim().isEmpty());
		return reader;
	}

	/** A tap at that fraction of the width, below the top band, once the page turned last has settled. */
	static void tapAt(NovelSectionActivity reader, float x) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		reader.findViewById(R.id.pager).computeScroll();
		View v = reader.findViewById(R.id.pageContainer);
		float px = reader.getWindowManager().getDefaultDisplay().getWidth() * x, py = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, px, py, 0));
		waitFor(() -> true);
	}

	static String body(NovelSectionActivity reader, int page) {
		View v = reader.findViewById(R.id.pageContainer).findViewWithTag("novelPage" + page);
		return v == null ? null : text(v, R.id.sectionBody);
	}
}
