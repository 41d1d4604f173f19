/*
 * Lists manga fetched with the t=author filter one page at a time, and opens a chosen work in
 * ManageMangaActivity or deletes it. FragmentNovelListBase provides the adapter and
 * reloadListViewData, and getUrl builds the request URL for a given page. Plain taps and the
 * popup's detail item both go through goToSelectedManga. The delete item sends a DELETE for the
 * whole work and reloads the list when it succeeds.
 */
package jp.tornelia.module.manga.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import jp.tornelia.common.FragmentNovelListBase;

public class FragmentManageMangaList extends FragmentNovelListBase
    implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "FragmentManageMangaList";

    @Override
    public String getUrl(int page) {
        // For page 2 this yields URL_BASE + "api/novel?t=author&p=2&content_type=manga", so
        // results are limited to manga.
        return Constants.URL_BASE + "api/novel?t=author&p=" + String.valueOf(page) + "&content_type=manga";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered after the super call so the base setup has already built the list view.
        getListView().setOnItemLongClickListener(this);
    }

    /**
     * Opens the management screen for the work at this adapter position, passing it as a
     * Parcelable under the "PublicNovel" key.
     */
    public void goToSelectedManga(int position) {
        ApiDataStructure.PublicNovel item = ((NovelListAdapter) mAdapter).getItem(position);
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), ManageMangaActivity.class);
        intent.putExtra("PublicNovel", (Parcelable) item);
        ((BaseActivity) getActivity()).myStartActivity(intent);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        goToSelectedManga(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {

        // Held in a final local so the popup callback, which runs later, still refers to the work
        // that was long-pressed.
        final ApiDataStructure.PublicNovel novelEntry = ((NovelListAdapter)mAdapter).getItem(position);

        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_common, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.popupMenuNovelDelete:{
                        // Deletes the whole work by its id, not just a section, with no parameters
                        // and no response class.
                        TorneliaApplication.getRequestQueue().add(
                                new ApiRequest<ApiResult>(Request.Method.DELETE,
                                        Constants.URL_BASE + "api/novel/" + String.valueOf(novelEntry.id),
                                        null,
                                        new Response.Listener<ApiResult>() {
                                            @Override
                                            public void onResponse(ApiResult response) {
                                                // Stops if the fragment has detached before the
                                                // reply. Otherwise it refetches the list so the
                                                // removed work disappears.
                                                if (getActivity() == null) return;
                                                reloadListViewData();
                                                Toast.makeText(getActivity(), "削除しました", Toast.LENGTH_SHORT).show();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (getActivity() == null) return;
                                                Toast.makeText(getActivity(), "削除に失敗しました", Toast.LENGTH_SHORT).show();
                                            }
                                        },
                                        null,
                                        getActivity()
                                )
                        );
                    }
                    break;

                    case R.id.popupMenuNovelDetail: {
                        // Reuses the tap path, so the detail item and a plain tap open exactly the
                        // same screen.
                        goToSelectedManga(position);
                    }
                    break;

                    default:
                        break;
                }
                return true;
            }
        });

        // Returning true consumes the long press, so onListItemClick does not also navigate away.
        return true;
    }
}
