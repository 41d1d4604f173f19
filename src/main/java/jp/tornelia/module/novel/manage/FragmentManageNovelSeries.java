/*
 * Shows the signed-in user's series page by page from the "@me" series endpoint, with
 * SeriesListAdapter turning each parsed page into rows of title and thumbnail. Tapping a series,
 * or choosing detail in the long-press popup, opens ManageSeriesNovelListActivity with the series
 * under "NovelSeries". The popup's delete item sends a DELETE for the whole series and reloads the
 * list on success. The options menu's add item shows a web dialog for the create page, passing
 * this fragment. Because the fragment is a dialog dismiss listener, onDismiss reloads the list.
 */
package jp.tornelia.module.novel.manage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentDefaultListBase;
import jp.tornelia.common.FragmentListBase2;
import jp.tornelia.common.FragmentWebDialog;

/** シリーズ管理：自分のシリーズ一覧
 *
 */
public class FragmentManageNovelSeries extends FragmentDefaultListBase implements
        View.OnClickListener, DialogInterface.OnDismissListener, AdapterView.OnItemLongClickListener{

	@Override
	public String getUrl(int page){
		// For example, page 3 gives URL_BASE + "api/people/@me/series/?p=3".
		return Constants.URL_BASE + "api/people/@me/series/?p=" + String.valueOf(page);
	}

	@Override
	public Class<?> getApiRequestDataClass(){
		// Names the class each page is parsed into; convertApiStructureToList casts to this same
		// class, so the two must change together.
		return ApiDataStructure.ListNovelSeries.class;
	}

	@Override
	public void onClick(View v) {
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		reloadListViewData();
	}

	// シリーズを選択するとシリーズ内の小説一覧へ移動
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The cast holds because initAdapter installs a SeriesListAdapter; the detail and delete
		// handlers rely on the same fact.
		final ApiDataStructure.NovelSeries novelSeries = ((SeriesListAdapter) mAdapter).getItem(position);
		Intent intent = new Intent();
		intent.setClass(getActivity().getApplicationContext(), ManageSeriesNovelListActivity.class);
		intent.putExtra("NovelSeries", novelSeries);
		((BaseActivity)getActivity()).myStartActivity(intent);
	}

	@Override
	public void initAdapter(Activity activity) {
		// Every cast of mAdapter to SeriesListAdapter in this fragment depends on this assignment.
		mAdapter = new SeriesListAdapter(activity);
	}

	/**
	 * Row adapter for NovelSeries items; mInflater and getItem come from the base adapter.
	 */
	static public class SeriesListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.NovelSeries> {

		/**
		 * Holds the row's two child views so that a recycled row skips the findViewById lookups.
		 */
		static class ViewHolder {
			TextView text;
			NetworkImageView icon;
		}

		public SeriesListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means no row is available for reuse, so one is inflated and its
			// holder stored as the tag; otherwise the stored holder is read back.
			if (convertView == null) {
				// attachToRoot is false because an AdapterView does not accept addView and the
				// list attaches the row itself; parent is still passed so the row's layout params
				// resolve against it.
				convertView = mInflater.inflate(R.layout.applist, parent, false);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.test_text);
				holder.icon = (NetworkImageView) convertView.findViewById(R.id.test_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ApiDataStructure.NovelSeries novelSeries = getItem(position);
			holder.text.setText(novelSeries.title);
			// Series without novel_images clear the icon a recycled row may still show.
			if(novelSeries.novel_images!=null){
				// The thumbnail URL is loaded through the shared image loader taken from
				// VolleyHelper.
				holder.icon.setImageUrl(novelSeries.novel_images.thumb.url, VolleyHelper.getImageLoader());
			}else{
				holder.icon.setImageUrl(null, VolleyHelper.getImageLoader());
			}

			return convertView;
		}

		@Override
		public List<ApiDataStructure.NovelSeries> convertApiStructureToList(
				ApiDataStructure.ApiStructure data) {
			// The cast succeeds only when data is a ListNovelSeries, as getApiRequestDataClass
			// requests, and it compiles only because ListNovelSeries is a List of NovelSeries.
			return (ApiDataStructure.ListNovelSeries) data;
		};
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without this, the fragment would not receive onOptionsItemSelected for the add item
        // handled below.
        setHasOptionsMenu(true);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        // Wired after the activity is created, because getListView needs the fragment's view.
        getListView().setOnItemLongClickListener(this);
    }

    /** シリーズを長押し */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Final so the popup listener can use the pressed series after this method returns.
        final ApiDataStructure.NovelSeries seriesEntry = ((SeriesListAdapter)mAdapter).getItem(position);
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.popup_common, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popupMenuNovelDetail:
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(), ManageSeriesNovelListActivity.class);
                        intent.putExtra("NovelSeries", seriesEntry);
                        ((BaseActivity) getActivity()).myStartActivity(intent);
                        break;
                    case R.id.popupMenuNovelDelete:
                        // Deletes the series itself, not one novel in it; for example, id 5 gives
                        // URL_BASE + "api/series/5".
                        TorneliaApplication.getRequestQueue().add(
                                new ApiRequest<ApiResult>(
                                        Request.Method.DELETE,
                                        Constants.URL_BASE + "api/series/"+seriesEntry.id,
                                        null,
                                        new Response.Listener<ApiResult>() {
                                            @Override
                                            public void onResponse(ApiResult response) {
                                                // If the fragment has left its activity before the
                                                // reply, getActivity is null, so the reload and the
                                                // Toast are both skipped.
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
                return true;
            }
        });
        // Consumes the long press, so the tap handler does not also open the series.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_series_add:
                HashMap<String,String> params = new HashMap<String,String>();
                params.put("frm=created", "シリーズを新しく作成しました");
                // Shown on the child fragment manager under the tag "dialog", with this fragment
                // passed as the first argument.
                FragmentWebDialog.newInstance(
                        this,
                        Constants.URL_BASE + "manage/series/create",
                        params).show(getChildFragmentManager(), "dialog");
                return true;
            default:
                break;
        }
        // Returning false for other items lets the activity or other fragments handle them.
        return false;
    }


}
