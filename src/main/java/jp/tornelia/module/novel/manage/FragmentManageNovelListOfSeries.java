/*
 * Lists the novels in one series, page by page from the series' novel endpoint, and lets the owner
 * open or remove each one. The series arrives as a Parcelable under "NovelSeries" in the fragment
 * arguments, built by createBundle. onCreate reads it before getUrl or either handler can use it.
 * A tap, or the detail item of the long-press popup, opens ManageNovelActivity with the chosen
 * novel. The popup's delete item sends a DELETE for that novel within the series and reloads the
 * list on success, and any dismissed dialog this fragment listens to also reloads it.
 */
package jp.tornelia.module.novel.manage;

import android.content.DialogInterface;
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

/** シリーズ管理：シリーズ内の小説一覧
 *
 */
public class FragmentManageNovelListOfSeries extends FragmentNovelListBase implements
        DialogInterface.OnDismissListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "FragmentManageNovelListOfSeries";
	/**
	 * Series whose novels are shown; null until onCreate reads it from the arguments, and every
	 * URL built here needs its id.
	 */
	private ApiDataStructure.NovelSeries mNovelSeries;

	@Override
	public String getUrl(int page){
		// For example, series id 12 and page 2 give URL_BASE + "api/series/12/novel?p=2".
		return Constants.URL_BASE + "api/series/" + String.valueOf(mNovelSeries.id) + "/novel?p=" + String.valueOf(page);
	}

	/* バンドルにデータを保存 */
	public static Bundle createBundle(ApiDataStructure.NovelSeries novelSeries){
		Bundle args = new Bundle();
		// The key must match the one onCreate reads; under any other key mNovelSeries stays null
		// and the first URL throws.
		args.putParcelable("NovelSeries", novelSeries);
		return args;
	}


	/**
	 * Uses the same key and value shape as createBundle, so the returned bundle can serve as
	 * arguments for a new instance showing the same series.
	 */
	public Bundle getCurrentStatusAsBundle(){
		Bundle args = new Bundle();
		args.putParcelable("NovelSeries", mNovelSeries);
		return args;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		reloadListViewData();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments from createBundle; without arguments
        // getArguments returns null and this line throws a NullPointerException.
        mNovelSeries = getArguments().getParcelable("NovelSeries");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        // Set here rather than in onCreate because getListView needs the fragment's view, which
        // exists by this point.
        getListView().setOnItemLongClickListener(this);

    }

	// 小説を選択すると小説管理画面へ移動
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the adapter's items directly, and the adapter from the base class is
		// cast to NovelListAdapter to get a typed PublicNovel.
		final ApiDataStructure.PublicNovel publicNovel = ((NovelListAdapter) mAdapter).getItem(position);
		Intent intent = new Intent();
		intent.setClass(getActivity().getApplicationContext(), ManageNovelActivity.class);
		// The cast selects the putExtra(String, Parcelable) overload, so ManageNovelActivity must
		// read "PublicNovel" as a Parcelable.
		intent.putExtra("PublicNovel", (Parcelable) publicNovel);
		((BaseActivity)getActivity()).myStartActivity(intent);
	}

	/** 小説を長押し */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Final so the popup listener, which runs after this method returns, still holds the
        // pressed novel.
        final ApiDataStructure.PublicNovel novelEntry = ((NovelListAdapter)mAdapter).getItem(position);
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.popup_common, popup.getMenu());
        popup.show();
        // Setting the listener after show still works, because item clicks only arrive after a
        // later user action.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popupMenuNovelDetail:
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(), ManageNovelActivity.class);
                        intent.putExtra("PublicNovel", (Parcelable) novelEntry);
                        ((BaseActivity) getActivity()).myStartActivity(intent);
                        break;
                    case R.id.popupMenuNovelDelete:
                        // Removes the novel from this series by both ids. For example, series 12
                        // and novel 34 give URL_BASE + "api/series/12/novel/34", with no request
                        // parameters.
                        TorneliaApplication.getRequestQueue().add(
                                new ApiRequest<ApiResult>(
                                        Request.Method.DELETE,
                                        Constants.URL_BASE + "api/series/"+mNovelSeries.id+"/novel/"+novelEntry.id,
                                        null,
                                        new Response.Listener<ApiResult>() {
                                            @Override
                                            public void onResponse(ApiResult response) {
                                                // The reply can arrive after the fragment has left
                                                // its activity; getActivity is then null and there
                                                // is no context for the Toast, so the result is
                                                // dropped.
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
                                        getActivity()));
                        break;
                }
                // Returning true marks the click as handled for every item id, including ids the
                // switch does not match.
                return true;
            }
        });
        // Returning true consumes the long press, so onListItemClick does not also fire and open
        // the novel.
        return true;
    }
}
