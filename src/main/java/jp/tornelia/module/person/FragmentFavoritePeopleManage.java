/*
 * Adds a long-press popup to the favorite people list, offering to remove the person from
 * favorites or to open their profile. onActivityCreated registers the fragment as the list's
 * long-click listener once the base has created the list. Removal sends a DELETE on the favpeople
 * endpoint through the application's Volley queue. The list is then reloaded from the server, and
 * a toast reports the outcome.
 */
package jp.tornelia.module.person;

import android.content.Intent;
import android.os.Bundle;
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

public class FragmentFavoritePeopleManage extends FragmentFavoritePeople implements AdapterView.OnItemLongClickListener {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This has to follow super, because the list view only exists once the base setup has run.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The person is captured as final so the popup callback still knows which row was pressed.
        final ApiDataStructure.Person targetPerson = ((FavoritePeopleListAdapter) mAdapter).getItem(position);

        final PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.popup_favorite_user, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Removing person 15 sends DELETE URL_BASE + "api/favpeople/15" with no body.
                    case R.id.popupMenuUserDelete:
                        //お気入り削除を実行
                        TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.DELETE, Constants.URL_BASE + "api/favpeople/" + targetPerson.id, null,
                                new Response.Listener<ApiResult>() {
                                    @Override
                                    public void onResponse(ApiResult response) {
                                        // A reply that arrives after the fragment has detached
                                        // finds getActivity null and is ignored.
                                        if (getActivity() == null) return;
                                        // The list is reloaded from the server so the removed
                                        // person disappears.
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
                    case R.id.popupMenuUserDetail:
                        // プロフィールページへ飛ぶ
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(), ProfileActivity.class);
                        // Only the id is passed, under "person_id", whereas a short tap in the
                        // parent class passes the whole Person under "Person".
                        intent.putExtra("person_id", targetPerson.id);
                        ((BaseActivity)getActivity()).myStartActivity(intent);
                        break;
                }
                // The click is reported as handled for any item id.
                return true;
            }
        });
        // Returning true consumes the long press, so the regular item click does not also open the
        // profile.
        return true;
    }
}
