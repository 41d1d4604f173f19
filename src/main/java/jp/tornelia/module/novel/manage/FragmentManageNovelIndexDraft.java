/*
 * Management list of one novel's drafts, built on FragmentNovelIndex, with getUrl pointed at the
 * novel's draft endpoint. A tap opens ManageNovelDraftEditActivity for that draft. A long press
 * opens a popup whose edit entry does the same. Its delete entry sends a DELETE for the draft and
 * reloads the list on success.
 */
package jp.tornelia.module.novel.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentNovelIndex;

public class FragmentManageNovelIndexDraft extends FragmentNovelIndex implements AdapterView.OnItemLongClickListener {

    @Override
    public String getUrl(int page) {
        // The page argument is ignored, so every page request gets the same URL, e.g.
        // api/novel/5/draft for novel 5.
        return Constants.URL_BASE + "api/novel/" + mNovel.id + "/draft";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView list = getListView();
        // Registered after the base setup so that long presses reach onItemLongClick below.
        list.setOnItemLongClickListener(this);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        NovelListAdapter adapter = (NovelListAdapter)getAdapter();
        // Finds the draft by the tapped position in the adapter's data list.
        ApiDataStructure.NovelSection current = adapter.getData().get(position);

        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), ManageNovelDraftEditActivity.class);
        // The novel and the chosen draft go to the draft editor as the PublicNovel and
        // PublicNovelSection extras; it is started with request code 0 and an up-down transition.
        intent.putExtra("PublicNovel", (Parcelable) mNovel);
        intent.putExtra("PublicNovelSection", current);
        ((BaseActivity) getActivity()).myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NovelListAdapter adapter = (NovelListAdapter)mAdapter;
        // Final so the popup callback, which runs later, can still use the draft that was
        // long-pressed.
        final ApiDataStructure.NovelSection sectionEntry = adapter.getItem(position);
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_common, popup.getMenu());
        // The listener is attached right after show within the same UI-thread call, before any
        // menu tap can be delivered.
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popupMenuNovelDetail: {
                        // 編集画面へ
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(), ManageNovelDraftEditActivity.class);
                        intent.putExtra("PublicNovel", (Parcelable) mNovel);
                        intent.putExtra("PublicNovelSection", sectionEntry);
                        ((BaseActivity) getActivity()).myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);

                        return true;
                    }
                    case R.id.popupMenuNovelDelete: {
                        RequestQueue requestQueue = TorneliaApplication.getRequestQueue();
                        // Drafts are deleted under /draft/ rather than /section/, e.g. novel 5 and
                        // draft 12 give api/novel/5/draft/12.
                        String requestUrl = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id) + "/draft/" + sectionEntry.id;
                        ApiRequest request = new ApiRequest(
                                Request.Method.DELETE, requestUrl,
                                null,
                                new Response.Listener<ApiResult>() {
                                    @Override
                                    public void onResponse(ApiResult response) {
                                        // Does nothing if the fragment was detached before the
                                        // reply; otherwise the list is reloaded so the deleted
                                        // draft disappears, then the toast is shown.
                                        if (getActivity() == null) return;
                                        reloadListViewData();
                                        Toast.makeText(getActivity(), "削除しました", Toast.LENGTH_SHORT).show();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) return;
                                Toast.makeText(getActivity(), "削除に失敗しました", Toast.LENGTH_SHORT).show();
                            }
                        }, null, getActivity());
                        requestQueue.add(request);
                        break;
                    }
                    default:
                        break;
                }
                // Edit returns true early, and delete and any other item end here, so every menu
                // tap counts as handled.
                return true;
            }
        });
        // Returning true consumes the long press, so onListItemClick does not also fire for the
        // same touch.
        return true;
    }

}
