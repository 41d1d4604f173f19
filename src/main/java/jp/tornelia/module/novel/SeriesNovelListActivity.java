/*
 * Shows the novels in one series by handing the "SeriesId" extra to a FragmentNovelListSeries
 * placed in the common container. The screen title is built from the "SeriesTitle" extra.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

/**
 * シリーズ一覧画面
 *
 */
public class SeriesNovelListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_common);

        // 前画面から渡された情報を取得
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        FragmentNovelListSeries fragment = new FragmentNovelListSeries();
        // Defaults to 0 when the extra is absent, and that 0 is forwarded to the fragment as the
        // series id.
        int seriesId = getIntent().getIntExtra("SeriesId", 0);
        Bundle argBundle = new Bundle();
        argBundle.putInt("SeriesId", seriesId);
        fragment.setArguments(argBundle);

        // replace: a re-created screen shows this list in place of the one it restored.
        ft.replace(R.id.layoutContainer, fragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Java string concatenation turns a missing SeriesTitle into the text "null".
        displayTitle("シリーズ" + " - " + getIntent().getStringExtra("SeriesTitle"));

        return true;
    }

    /**
     * Overridden with an empty body, so whatever BaseActivity's doOnResume does is skipped on this
     * screen.
     */
    @Override
    protected void doOnResume() {
    }
}
