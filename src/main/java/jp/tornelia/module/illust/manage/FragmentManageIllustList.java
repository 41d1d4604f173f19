/*
 * Lists the current user's own illustrations in a paged grid supplied by FragmentIllustGridBase,
 * with page URLs coming from getUrl. A tap, or the detail entry of the long-press popup, opens
 * ManageIllustActivity with the selected PublicNovel. The delete entry sends a DELETE request and
 * reloads the grid on success. Items are read by position from the base class's adapter.
 */
package jp.tornelia.module.illust.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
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
import jp.tornelia.common.FragmentIllustGridBase;

public class FragmentManageIllustList extends FragmentIllustGridBase implements View.OnClickListener, AdapterView.OnItemLongClickListener{

	@Override
	public String getUrl( int page ){
		// The base class supplies the page number; for example, page 2 gives URL_BASE +
		// "api/illust?t=author&p=2".
		return Constants.URL_BASE + "api/illust?t=author&p="+String.valueOf(page);
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// Set after the base setup so the grid view exists. onItemLongClick returns true, so a
		// long press is not also handled as a tap.
		getGridView().setOnItemLongClickListener( this );
	}
	
	/**
	 * 小説管理画面へ飛ぶ
	 * @param position
	 */
	public void goToSelectedNovel(int position){

		// mAdapter comes from the base class and is cast to its NovelListAdapter, which position
		// indexes.
		ApiDataStructure.PublicNovel selectNovelEntry = ((FragmentIllustGridBase.NovelListAdapter)mAdapter).getItem(position);
		
		//--------------------------
        // 選択した小説を渡して小説管理画面へ
        //--------------------------
        Intent intent = new Intent();
        intent.setClass( getActivity().getApplicationContext(), ManageIllustActivity.class );
        // Passed under "PublicNovel", the same key FragmentManageIllustDetail reads from its
        // arguments.
        intent.putExtra( "PublicNovel", (Parcelable)selectNovelEntry );
        ((BaseActivity)getActivity()).myStartActivity(intent);
		
	}
	
	
	@Override
	public void onGridItemClick(GridView g, View v, int position, long id) {
		goToSelectedNovel(position);
	}

	@Override
	public void onClick(View view) {
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> g, View v, int position, long id) {
		final ApiDataStructure.PublicNovel novelEntry = ((FragmentIllustGridBase.NovelListAdapter)mAdapter).getItem(position);
		
		
		PopupMenu init_popup = new PopupMenu( getActivity(), v );
		init_popup.getMenuInflater().inflate(R.menu.popup_common, init_popup.getMenu());
		init_popup.show();
		init_popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
		        switch (item.getItemId()) {
		        case R.id.popupMenuNovelDelete:
		        	//--------------------------
			    	// キューに送信を登録
			    	//--------------------------
					RequestQueue queue = TorneliaApplication.getRequestQueue();
			    	// The DELETE carries no parameters. On success the grid is reloaded before the
			    	// toast, and a failure only shows a toast.
			    	final ApiRequest request =
			    			new ApiRequest(
			    				Request.Method.DELETE,
			    				Constants.URL_BASE + "api/illust/"+novelEntry.id,
			    				null,
			    				new Response.Listener<ApiResult>() {
									@Override
									public void onResponse(ApiResult result) {
										reloadListViewData();
										Toast.makeText( getActivity(), "削除しました", Toast.LENGTH_SHORT ).show();
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										Toast.makeText( getActivity(), "削除に失敗しました", Toast.LENGTH_SHORT ).show();
									}
								},
								null,
								FragmentManageIllustList.this.getActivity()
							);
					queue.add(request);
		        	break;
		        // Detail takes the same path as a tap on the item.
		        case R.id.popupMenuNovelDetail:
		        	//--------------------------
					// 小説管理画面へ飛ぶ
					//--------------------------
					goToSelectedNovel(position);
		        	break;
		        }
		        // Every menu item click is reported as handled, including ids not listed.
		        return true;
		    }
		});
		
		return true;
	}


}
