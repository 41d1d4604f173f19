/*
 * Lists the published sections of one manga and lets the author open any section for editing or
 * delete it. mNovel, the adapter and reloadListViewData are inherited from
 * FragmentMangaSectionListBase, and getUrl supplies the section endpoint for that list. A tap
 * opens ManageMangaSectionEditActivity, and a long press shows a popup with edit and delete items.
 * A successful delete reloads the list from the server.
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
import jp.tornelia.common.FragmentMangaSectionListBase;

public class FragmentManageMangaIndex extends FragmentMangaSectionListBase  implements AdapterView.OnItemLongClickListener{

    private static final String TAG = "FragmentManageMangaIndex";

    @Override
    public String getUrl(int page) {
        // The page argument is not used, so every page maps to the same section list of the work.
        return Constants.URL_BASE + "api/novel/" + mNovel.id + "/section";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered after the super call so the base setup has already built the list view.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Looks the section up in the adapter's data by list position, so that position must index
        // the data list directly.
        ApiDataStructure.MangaSection item = ((MangaSectionListAdapter)getAdapter()).getData().get(position);
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), ManageMangaSectionEditActivity.class);
        intent.putExtra("PublicNovel", (Parcelable) mNovel);
        // The edit screen receives the parent work and the chosen section under these keys,
        // started with request code 0 and the up/down animation.
        intent.putExtra("PublicNovelSection", item);
        ((BaseActivity)getActivity()).myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {

        // Held in a final local so the popup callback, which runs later, still refers to the
        // section that was long-pressed.
        final ApiDataStructure.MangaSection sectionEntry = ((MangaSectionListAdapter)mAdapter).getItem(position);

        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_common, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.popupMenuNovelDelete:{
                        // DELETEs the mangasection resource under this work, with no parameters
                        // and no response class.
                        TorneliaApplication.getRequestQueue().add(
                                new ApiRequest<ApiResult>(Request.Method.DELETE,
                                        Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id) + "/mangasection/" + String.valueOf(sectionEntry.id),
                                        null,
                                        new Response.Listener<ApiResult>() {
                                            @Override
                                            public void onResponse(ApiResult response) {
                                                // The fragment may have detached before Volley
                                                // answers, so the callback stops if getActivity() is
                                                // null. Otherwise it refetches the list so the
                                                // deleted row disappears.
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
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(), ManageMangaSectionEditActivity.class);
                        intent.putExtra("PublicNovel", (Parcelable) mNovel);
                        intent.putExtra("PublicNovelSection", sectionEntry);
                        ((BaseActivity) getActivity()).myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);

                    }
                    // The edit case returns here and the other cases return true below, so every
                    // menu click is reported as handled.
                    return true;

                    default:
                        break;
                }
                return true;
            }
        });

        // Returning true consumes the long press, so the ordinary item click does not also open
        // the editor.
        return true;
    }
}
