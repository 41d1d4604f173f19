/*
 * Shows novel search results by passing the "searchWord" extra as an argument to a
 * FragmentNovelListSearch, placing that fragment in the common container, and setting a fixed "検索"
 * title.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

/**
 * 小説検索画面
 *
 */
public class NovelSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_common);
        // 前画面から渡された情報を取得
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
    	FragmentNovelListSearch fragment = new FragmentNovelListSearch();
        // If the extra is missing this is null, and it is forwarded unchanged for the fragment to
        // handle.
        String strSearchWord = getIntent().getStringExtra("searchWord");
        Bundle argBundle = new Bundle();
        argBundle.putString("searchWord", strSearchWord);
        fragment.setArguments(argBundle);

        // replace: a re-created screen shows this list in place of the one it restored.
        ft.replace(R.id.layoutContainer, fragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        displayTitle("検索");

        return true;
    }

	@Override
	public boolean isTopMenuActivity() {
		// Tells BaseActivity that this screen counts as a top-menu screen.
		return true;
	}
}
