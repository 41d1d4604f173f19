/*
 * Shows tag search results on three swipeable pages (novel, illustration, manga), each built for
 * the tag taken from the intent. The inner adapter creates each page's fragment by position.
 * Action-bar tabs are added in the same order, and the two are kept in sync: swiping selects the
 * tab, and each tab listener is given the pager.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import jp.tornelia.R;
import jp.tornelia.common.ActionBarTabListener;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.module.illust.FragmentIllustGridDiscoveryTagSearch;
import jp.tornelia.module.manga.FragmentMangaListDiscoveryTagSearch;

/**
 * タグ検索結果画面
 * アクティビティ
 *
 */
public class NovelDiscoveryTagSearchActivity extends BaseActivity {
    /**
     * Read in onCreate before initView(), so getItem always sees it. If the extra is missing, it
     * is null and every page receives a null "tag".
     */
    private String mTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_discovery_tag_search);

        mTag = getIntent().getStringExtra("tag");
        initView();
    }

    /**
     * タグ検索結果画面用子画面の表示位置設定
     *
     */
    enum Contens {
        /**
         * Ordinals are the page positions: NOVEL 0, ILLUST 1, MANGA 2. The ordinal of CONTENTS_MAX
         * (3) is the page count.
         */
        NOVEL, // 小説
        ILLUST, // イラスト
        MANGA, // マンガ
        CONTENTS_MAX, // MAX
    }

    /**
     * タグ検索結果画面用子画面の切り替え処理用
     * クラス
     *
     */
    public class NovelDiscoveryTagSearchPageAdapter extends
            FragmentStatePagerAdapter {
        public NovelDiscoveryTagSearchPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each call builds a new fragment with a fresh Bundle carrying mTag. getCount limits
            // positions to 0..2, so one of the three branches matches.
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putString("tag", mTag);

            if (i == Contens.NOVEL.ordinal()) {
                fragment = new FragmentNovelListDiscoveryTagSearch();
            }
            else if (i == Contens.ILLUST.ordinal()) {
                fragment = new FragmentIllustGridDiscoveryTagSearch();
            }
            else if (i == Contens.MANGA.ordinal()) {
                fragment = new FragmentMangaListDiscoveryTagSearch();
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Returns 3, taken from the enum, so adding a constant before CONTENTS_MAX also adds a
            // page.
            return Contens.CONTENTS_MAX.ordinal();
        }
    }

    private NovelDiscoveryTagSearchPageAdapter mNovelDiscoveryTagSearchPageAdapter;
    ViewPager mTabPagerViewPager = null;

    public void initView() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mNovelDiscoveryTagSearchPageAdapter = new NovelDiscoveryTagSearchPageAdapter(
                getSupportFragmentManager());
        mTabPagerViewPager = (ViewPager) findViewById(R.id.tabcontainer);
        mTabPagerViewPager
                .setAdapter(mNovelDiscoveryTagSearchPageAdapter);
        // Swiping to page i selects action-bar tab i. This only lines up because the tabs below
        // are added in enum order: novel, illust, manga.
        mTabPagerViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        // Each tab gets its own Bundle holding the same tag. The tag strings such as "novleTag"
        // must stay as written, because they identify each tab to its listener.
        Bundle novelTagBundle = new Bundle();
        novelTagBundle.putString("tag", mTag);
        actionBar.addTab(actionBar
                .newTab()
                .setText(R.string.novel)
                .setTabListener(
                        new ActionBarTabListener<>(
                                this,
                                "novleTag",
                                FragmentNovelListDiscoveryTagSearch.class,
                                novelTagBundle, mTabPagerViewPager)));

        Bundle illustTagBundle = new Bundle();
        illustTagBundle.putString("tag", mTag);
        actionBar.addTab(actionBar
                .newTab()
                .setText(R.string.illust)
                .setTabListener(
                        new ActionBarTabListener<>(
                                this,
                                "illustTag",
                                FragmentIllustGridDiscoveryTagSearch.class,
                                illustTagBundle, mTabPagerViewPager)));

        Bundle mangaTagBundle = new Bundle();
        mangaTagBundle.putString("tag", mTag);
        actionBar.addTab(actionBar
                .newTab()
                .setText(R.string.manga)
                .setTabListener(
                        new ActionBarTabListener<>(
                                this,
                                "mangaTag",
                                FragmentMangaListDiscoveryTagSearch.class,
                                mangaTagBundle, mTabPagerViewPager)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads the tag from the intent again rather than from mTag, so a missing extra shows
        // "null" in the title.
        displayTitle("タグ" + " - " + getIntent().getStringExtra("tag"));

        return true;
    }

}
