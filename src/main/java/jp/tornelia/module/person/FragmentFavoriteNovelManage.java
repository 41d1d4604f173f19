/*
 * Adds a long-press popup to the novel favorites list with two actions: delete the favorite, or
 * open the novel's cover screen. onActivityCreated attaches the fragment as long-click listener
 * once the list exists. Deletion goes through the application's Volley queue as a DELETE request.
 * The list is then reloaded from the server, and a toast is shown for success or failure.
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
import jp.tornelia.module.novel.NovelCoverActivity;

public class FragmentFavoriteNovelManage extends FragmentFavoriteNovel implements AdapterView.OnItemLongClickListener {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run after super, because only then does getListView return the list built by
        // the base fragment.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The entry is kept final for the popup callback, which fires after the long press has
        // returned.
        final ApiDataStructure.PublicNovel novelEntry = ((NovelListAdapter) mAdapter).getItem(position);

        final PopupMenu popup = new PopupMenu(getActivity(), view);
        // The menu resource is popup_favorite_common, and its item ids popupMenuNovelDelete and
        // popupMenuNovelDetail are handled below.
        popup.getMenuInflater().inflate(R.menu.popup_favorite_common, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // An entry with id 7 is deleted with DELETE URL_BASE + "api/favorite/7" and an
                    // empty body.
                    case R.id.popupMenuNovelDelete:
                        //お気入り削除を実行
                        TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.DELETE, Constants.URL_BASE + "api/favorite/" + novelEntry.id, null,
                                new Response.Listener<ApiResult>() {
                                    @Override
                                    public void onResponse(ApiResult response) {
                                        // If the fragment has detached before the reply arrives,
                                        // getActivity is null and nothing is done.
                                        if (getActivity() == null) return;
                                        // Refetches the favorites so the deleted novel drops out
                                        // of the list.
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
                    // Opens NovelCoverActivity with the entry passed as a Parcelable extra under
                    // "PublicNovel".
                    case R.id.popupMenuNovelDetail:
                        // 小説情報ページへ飛ぶ
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(), NovelCoverActivity.class);
                        intent.putExtra("PublicNovel", (Parcelable) novelEntry);
                        ((BaseActivity)getActivity()).myStartActivity(intent);
                        break;
                }
                // Any clicked item counts as handled, even one with no matching case.
                return true;
            }
        });
        // Consuming the long press keeps the normal item-click handling from also running.
        return true;
    }
}
