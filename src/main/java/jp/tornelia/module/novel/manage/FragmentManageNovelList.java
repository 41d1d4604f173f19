/*
 * Lists the novels returned for t=author, one page at a time, on top of FragmentNovelListBase,
 * with getUrl supplying each page's address. A tap or the popup's detail entry opens
 * ManageNovelActivity for that novel through goToSelectedNovel. The popup's delete entry sends a
 * DELETE for the whole novel and reloads the list on success.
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
import jp.tornelia.common.FragmentNovelListBase;

public class FragmentManageNovelList extends FragmentNovelListBase implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    public String getUrl(int page){
        // The page number goes in p, e.g. page 2 gives api/novel?t=author&p=2.
        return Constants.URL_BASE + "api/novel?t=author&p=" + String.valueOf(page);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView list = getListView();
        // Registered after the base setup so that long presses reach onItemLongClick below.
        list.setOnItemLongClickListener(this);
    }

    /**
     * Shared by a plain tap and the popup's detail entry. It opens ManageNovelActivity with the
     * novel at that position as the PublicNovel extra, started through myStartActivity without a
     * request code.
     */
    public void goToSelectedNovel(int position){
        NovelListAdapter adapter = (NovelListAdapter)mAdapter;
        ApiDataStructure.PublicNovel current = adapter.getItem(position);

        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), ManageNovelActivity.class);

        intent.putExtra("PublicNovel", (Parcelable) current);
        ((BaseActivity)getActivity()).myStartActivity(intent);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        goToSelectedNovel(position);
    }

    /**
     * position is final so the popup callback can pass it to goToSelectedNovel later.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        NovelListAdapter adapter = (NovelListAdapter)mAdapter;
        // Final so the delete branch, which runs later, can still reach the novel's id.
        final ApiDataStructure.PublicNovel novelEntry = adapter.getItem(position);
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_common, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popupMenuNovelDetail: {
                        goToSelectedNovel(position);
                        break;
                    }
                    case R.id.popupMenuNovelDelete: {
                        RequestQueue requestQueue = TorneliaApplication.getRequestQueue();
                        // Deletes the whole novel, e.g. id 5 gives api/novel/5.
                        String requestUrl = Constants.URL_BASE + "api/novel/" + String.valueOf(novelEntry.id);
                        ApiRequest request = new ApiRequest(
                                Request.Method.DELETE, requestUrl,
                                null,
                                new Response.Listener<ApiResult>() {
                                    @Override
                                    public void onResponse(ApiResult response) {
                                        // Does nothing if the fragment was detached before the
                                        // reply; otherwise the list is reloaded so the deleted
                                        // novel disappears, then the toast is shown.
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
                // Every menu tap counts as handled, including the detail entry, which only breaks
                // out of the switch.
                return true;
            }
        });
        // Returning true consumes the long press, so onListItemClick does not also fire for the
        // same touch.
        return true;
    }
}
