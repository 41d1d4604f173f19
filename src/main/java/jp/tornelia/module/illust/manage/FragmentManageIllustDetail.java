/*
 * Shows management details of one illustration as a two-column list, built once from the
 * PublicNovel parcel passed in the fragment arguments under "PublicNovel". Each row carries a
 * NovelInfoTag that onListItemClick and the adapter switch on. The view row opens an image dialog
 * and the change row launches an image picker. Only the public-status row gets a button, whose
 * click opens a web dialog. A picked image flows through onActivityResult, is re-encoded as JPEG
 * and uploaded as multipart, and a successful upload asks the host IllustBaseActivity to refresh
 * its "detail" view. Network calls go through the shared Volley queue from TorneliaApplication.
 */
package jp.tornelia.module.illust.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.MultipartApiRequest;
import jp.tornelia.common.FragmentImageDialogIllust;
import jp.tornelia.common.FragmentImageDialogManageIllust;
import jp.tornelia.common.FragmentWebDialog;
import jp.tornelia.module.illust.IllustBaseActivity;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FragmentManageIllustDetail extends ListFragment implements
		View.OnClickListener, DialogInterface.OnDismissListener {
	//
	// Tag
	//
	private static final String TAG = "FragmentManageNovelDetail";

	/**
	 * Identifies each row; the switches in onClick, onListItemClick and the adapter's getView act
	 * on these values.
	 */
	enum NovelInfoTag {
		OPEN_ILLUST,
		EDIT_ILLUST,
		STATUS_IS_PUBLIC,
		STATUS_IS_COMPLETE,
		ACCESS_TOTAL,
		ACCESS_MONTHLY,
		ACCESS_YESTERDAY,
		COUNT_SECTION,
		COUNT_FAVORITES,
		COUNT_LIKE,
		PUBLIC_DATE,
		UPDATE_DATE
	}

	/**
	 * One list row: the tag routes clicks, the left text is the label and the right text is the
	 * value.
	 */
	private class NovelInfo {
		public NovelInfo(NovelInfoTag tag, String left, String right) {
			mTag = tag;
			mLeftPart = left;
			mRightPart = right;
		}

		NovelInfoTag mTag;
		String mLeftPart;
		String mRightPart;
	}

	//
	// Member
	//
	ApiDataStructure.PublicNovel mNovel;
	NovelInfoAdapter mAdapter;

	//
	// Override
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The argument must be present, because onActivityCreated reads its fields without
		// checking for null.
		mNovel = getArguments()
		.getParcelable("PublicNovel");

	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
    	super.onActivityCreated( savedInstanceState );

    	ListView listView = getListView();
    	listView.setDivider( new ColorDrawable( getResources().getColor(R.color.list_divider) ) );
    	listView.setDividerHeight( 2 );
		listView.setBackgroundResource(R.color.basic_bg);
		
		List<NovelInfo> list = new ArrayList<NovelInfo>();

		//--------------------------
		// リストの表示順もとりまEnum順
		//--------------------------
		list.add(new NovelInfo(NovelInfoTag.OPEN_ILLUST, "イラスト見る", " "));
		// The action rows carry a single space as their value, so their right column shows
		// nothing.
		list.add(new NovelInfo(NovelInfoTag.EDIT_ILLUST, "イラスト変更", " "));
		
		//--------------------------
		// 公開設定
		//--------------------------
		list.add(new NovelInfo(NovelInfoTag.STATUS_IS_PUBLIC, "公開設定",
				mNovel.status_label));
		
		//--------------------------
		// アクセス総数
		//--------------------------
		String str_total = "";
		String str_monthly = "";
		String str_yesterday = "";
		// Without access data, the three access rows show empty strings rather than zero.
		if( mNovel.access != null ){
			str_total = String.valueOf( mNovel.access.total );
			str_monthly = String.valueOf( mNovel.access.last_month );
			str_yesterday = String.valueOf( mNovel.access.yesterday );
		}
		list.add(new NovelInfo(NovelInfoTag.ACCESS_TOTAL, "アクセス数(累計)", str_total));
		
		//--------------------------
		// 先月アクセス数
		//--------------------------
		list.add(new NovelInfo(NovelInfoTag.ACCESS_MONTHLY, "アクセス数(先月)", str_monthly));
		//--------------------------
		// 前日アクセス数
		//--------------------------
		list.add(new NovelInfo(NovelInfoTag.ACCESS_YESTERDAY, "アクセス数(前日)", str_yesterday));
		
		//--------------------------
		// お気に入り数
		//--------------------------
		list.add(new NovelInfo(NovelInfoTag.COUNT_FAVORITES, "お気に入り数",
				String.valueOf(mNovel.count_favorite)));

		//--------------------------
		// イイネ数
		//--------------------------
		list.add(new NovelInfo(NovelInfoTag.COUNT_LIKE, "イイネ数",
				String.valueOf(mNovel.count_like)));

		//--------------------------
		// 公開日
		//--------------------------
		if( mNovel.release_time != null ){
			// release_time is shown as String.valueOf gives it, and null selects the fixed
			// not-yet-public label instead.
			list.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", String.valueOf(mNovel.release_time)));
		}else{
			list.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", "未公開"));
		}

		//--------------------------
		// 更新日
		//--------------------------
		list.add(new NovelInfo(NovelInfoTag.UPDATE_DATE, "更新日", String.valueOf(mNovel.update_time)));

		// The adapter keeps this list itself, so rows appear in the order they were added above.
		mAdapter = new NovelInfoAdapter( getActivity(), list );
		setListAdapter( mAdapter );
    }


	@Override
	public void onClick(View v) {
		String url = "";
		HashMap<String,String> params =  new HashMap<String,String>();
		// The tag is the NovelInfoTag the adapter stores on the change button; a tag not listed
		// here falls through and nothing is done.
		switch( (NovelInfoTag)v.getTag() ) {
		case STATUS_IS_PUBLIC:
			// The status page opens in a web dialog at a URL ending in the illustration id, and
			// params are handed to the dialog as built.
			url = Constants.URL_BASE + "manage/illust/setting-status/id/" + mNovel.id;
			params.put("frm=change_status", "公開設定を変更しました");
			FragmentWebDialog dialog = FragmentWebDialog.newInstance(this, url, params);
			dialog.show(getChildFragmentManager(), "dialog");
			break;
		case STATUS_IS_COMPLETE:
			//--------------------------
			Map<String, String> map = new HashMap<String, String>();
			// Sends the opposite of the current flag: is_completed 1 (or any positive value) sends
			// "0", and 0 sends "1".
			if (mNovel.is_completed > 0) {
				map.put("is_completed", "0");
			} else {
				map.put("is_completed", "1");
			}
			RequestQueue queue = TorneliaApplication.getRequestQueue();
			// PUT to the novel API with the flag map. A success reply is ignored, and only a
			// failure shows a toast.
			ApiRequest request = new ApiRequest(
					Request.Method.PUT,
					Constants.URL_BASE + "api/novel/"+mNovel.id, map,
					new Response.Listener<ApiResult>() {
						@Override
						public void onResponse(ApiResult result) {}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(getActivity(),
									"送信に失敗しました", Toast.LENGTH_SHORT).show();
						}
					}, ApiDataStructure.PublicNovel.class, getActivity());
			request.setPriority(Request.Priority.HIGH);
			queue.add(request);
			//--------------------------
			break;
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//--------------
		// クリックされた項目
		//--------------
		NovelInfo selectInfo = mAdapter.getItem(position);

		// Rows other than the view and change rows do nothing when clicked.
		switch( selectInfo.mTag ){
		case OPEN_ILLUST:
		{
			DialogFragment dialogFragment = FragmentImageDialogIllust.newInstance( mNovel.id, true );
			// Request code 12 with this fragment as target routes the dialog's result back here.
			dialogFragment.setTargetFragment( this, 12 );
			dialogFragment.show( getFragmentManager(), FragmentImageDialogManageIllust.class.getName() );
		}
			break;
		case EDIT_ILLUST:
		{
			// Any image type may be picked, and the result comes back to onActivityResult under
			// REQUEST_GALLEY.
			Intent intent = new Intent();
			intent.setType( "image/*" );
			intent.setAction( Intent.ACTION_GET_CONTENT );
			startActivityForResult( intent, REQUEST_GALLEY );
		}
			break;
		}
	}
	
	/**
	 * Request code 3 links the picker launched in onListItemClick to the matching case in
	 * onActivityResult.
	 */
	final int REQUEST_GALLEY = 3;
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_GALLEY:
			// A cancelled or failed pick ends here with no upload and no message.
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			try {
				InputStream imageStream;
				imageStream = getActivity().getContentResolver().openInputStream(
						data.getData());
				// Default options decode the image at full size, with no sampling.
				BitmapFactory.Options options = new BitmapFactory.Options();
				
				Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null,
						options);
				// A file the decoder cannot read ends like one that cannot be opened.
				if (bitmap == null) {
					return;
				}

				HttpEntity oMultipart = null;
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			    // The boundary string comes from MultipartApiRequest instead of being generated by
			    // the builder.
			    builder.setBoundary(MultipartApiRequest.getBounderString());

			    //ファイルの設定
			    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            // Whatever the picked format, the bitmap is re-encoded as JPEG at quality 100. The
	            // bytes are held in memory and wrapped in a new stream, so the upload does not
	            // read from imageStream.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	            InputStream is = new ByteArrayInputStream(bos.toByteArray());
			    // The server reads field "illustimg", labelled as the JPEG it now is. The file name
			    // is the picked URI's path.
			    builder.addBinaryBody("illustimg", is, ContentType.create("image/jpeg"), data.getData().getPath());

			    oMultipart = builder.build();
			    // Cancelable, so the user can hide the spinner; both response listeners dismiss
			    // it.
			    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			    progressDialog.setMessage( "画像をアップロードしています･･･" );
			    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    progressDialog.setCancelable(true);
			    progressDialog.show();
				MultipartApiRequest request = new MultipartApiRequest(
						getImageChangeUrl(),
						oMultipart, 
						new Response.Listener<ApiResult>() {
							@Override
							public void onResponse(ApiResult result) {
								progressDialog.dismiss();
								// The reply may arrive after the fragment has left its activity,
								// and in that case nothing more is shown.
								if (getActivity() != null) {
									// A Message reply reading "isInvalid" is taken as an oversized
									// image: a toast is shown and no refresh follows.
									if( result.getApiData() instanceof ApiDataStructure.Message && ((ApiDataStructure.Message)result.getApiData()).message.equals("isInvalid") ) {
										Toast.makeText( getActivity(), "画像のサイズが大きすぎます", Toast.LENGTH_SHORT ).show();
										return;
									}
									Toast toast = Toast.makeText(getActivity(),
											"画像のアップロードが完了しました", Toast.LENGTH_SHORT);
									// A text toast has no view of its own from Android 11 on (target
									// SDK 30+), so there is nothing to watch: the detail is refreshed
									// at once.
									if (toast.getView() == null) {
										toast.show();
										((IllustBaseActivity)getActivity()).refresh( "detail" );
										return;
									}
									// The wrapper's detach hook refreshes the host's "detail" view
									// once the toast disappears, if the fragment is still attached.
									// This requires the host to be an IllustBaseActivity.
									new FrameLayout(getActivity()){
										{
											// This initializer runs when the wrapper is created,
											// before show is called below, so the toast is
											// displayed inside the wrapper.
											addView( toast.getView() );
											toast.setView(this);
										}
										
										//--------------------------
										// トーストが消えたら画面を更新する
										//--------------------------
										@Override
										public void onDetachedFromWindow(){
											super.onDetachedFromWindow();
											if (getActivity() == null) return;
											((IllustBaseActivity)getActivity()).refresh( "detail" );
										}
									};
									toast.show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// The spinner is dismissed before the activity check, so it closes
								// even when the fragment is detached.
								progressDialog.dismiss();
								if (getActivity() == null) return;
								Toast.makeText(getActivity(), "画像のアップロードに失敗しました",
										Toast.LENGTH_SHORT).show();
							}
						}, null, getActivity());

				RequestQueue queue = TorneliaApplication.getRequestQueue();
				// Queued at IMMEDIATE priority, above the HIGH used for the completion toggle.
				request.setPriority(Request.Priority.IMMEDIATE);
				queue.add(request);
				// The upload reads from its own byte array, so the picked stream can be closed
				// once the request is queued.
				imageStream.close();
			} catch (IOException e) {
				// A failure to open or read the image ends silently, without a toast, as does an
				// undecodable one above.
				return;
			}
			break;
		}
	}

	
	private String getImageChangeUrl()
	{
		// Example: id 42 yields URL_BASE + "manage/illust/edit-illustimg/id/42".
		return Constants.URL_BASE + "manage/illust/edit-illustimg/id/" + mNovel.id;
	}
	
	/**
	 * Binds NovelInfo rows to the row layout, reusing views through convertView.
	 */
	public class NovelInfoAdapter extends BaseAdapter {

		private List<NovelInfo> mNovelInfoList;
		Context mContext;

		public NovelInfoAdapter(Context context, List<NovelInfo> novel_info_list) {
			mContext = context;
			mNovelInfoList = novel_info_list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is offered; recycled rows are fully rebound
			// below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.row_fragment_manage_novel_detail, parent,
						false);
			}

			NovelInfo info = getItem(position);

			Button buttonChange = (Button) convertView
					.findViewById(R.id.buttonChange);
			// Visibility is set in both branches because a recycled view may come from a row that
			// showed the button.
			switch (info.mTag) {
			case STATUS_IS_PUBLIC:
				buttonChange.setVisibility( View.VISIBLE );
				// The tag carries the row's NovelInfoTag to onClick, where it decides the action.
				buttonChange.setTag(info.mTag);
				buttonChange.setOnClickListener(FragmentManageIllustDetail.this);
				break;
			default:
				buttonChange.setVisibility( View.GONE );
				break;
			}

			TextView text_left = (TextView) convertView
					.findViewById(R.id.textViewLeft);
			text_left.setText(info.mLeftPart);

			TextView text_right = (TextView) convertView
					.findViewById(R.id.textViewRight);
			text_right.setText(info.mRightPart);

			return convertView;
		}

		@Override
		public int getCount() {
			return mNovelInfoList.size();
		}

		@Override
		public NovelInfo getItem(int position) {
			return mNovelInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since rows have no other key.
			return position;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

}
