/*
 * Adds a long-press popup to the manga favorites list, offering removal from favorites or opening
 * the manga's cover screen. onActivityCreated registers the fragment as the list's long-click
 * listener after the base has set up the list. Removal sends a DELETE through the application's
 * shared Volley queue. On success the list is reloaded from the server, and a toast reports
 * success or failure.
 */
package jp.tornelia.module.person;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.module.manga.MangaCoverActivity;

public class FragmentFavoriteMangaManage extends FragmentFavoriteManga implements AdapterView.OnItemLongClickListener {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must come after super, because getListView needs the fragment's list view to exist.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The entry is captured as a final local so the menu callback, which runs later, acts on
        // the row that was pressed.
        final ApiDataStructure.PublicNovel novelEntry = ((NovelListAdapter) mAdapter).getItem(position);

        final PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.popup_favorite_manga, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // For an entry with id 42 the request is DELETE URL_BASE + "api/favorite/42"
                    // with no body. This path carries no content type, and the novel list uses the
                    // same path.
                    case R.id.popupMenuMangaDelete:
                        //お気入り削除を実行
                        TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.DELETE, Constants.URL_BASE + "api/favorite/" + novelEntry.id, null,
                                new Response.Listener<ApiResult>() {
                                    @Override
                                    public void onResponse(ApiResult response) {
                                        // The response can arrive after the fragment has detached,
                                        // when getActivity is null; in that case the reload and
                                        // the toast are skipped.
                                        if (getActivity() == null) return;
                                        // The list is fetched again from the server rather than
                                        // removing the row locally.
                                        reloadListViewData();
                                        //Toast表示
                                        Toast.makeText(getActivity(), "削除しました", Toast.LENGTH_SHORT).show();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null) return;
                                        //Toast表示
                                        Toast.makeText(getActivity(), "削除に失敗しました", Toast.LENGTH_SHORT).show();
                                    }
                                },
                                null,
                                getActivity()
                        ));
                        break;
                    // This does the same as a short tap on the row: it opens MangaCoverActivity
                    // with the entry as a Parcelable extra.
                    case R.id.popupMenuMangaDetail:
                        // 漫画ページへ飛ぶ
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(), MangaCoverActivity.class);
                        intent.putExtra("PublicNovel", (Parcelable) novelEntry);
                        ((BaseActivity)getActivity()).myStartActivity(intent);
                        break;
                }
                // Every menu click is reported as handled, including ids that match no case.
                return true;
            }
        });
        // Returning true consumes the long press, so the normal item click does not fire as well.
        return true;
    }
}
