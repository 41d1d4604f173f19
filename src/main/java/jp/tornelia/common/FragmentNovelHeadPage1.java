/*
 * Shows the header page of a work: its title, its thumbnail and, outside manage mode, favorite and
 * like toggles. onCreateView reads the work and the flag from arguments, wires the click handlers,
 * and hands the work to a ModelPublicNovel whose onSetData callback fills mNovel and the
 * thumbnail. Clicks open the novel or manga section screen, or an image dialog targeted back at
 * this fragment. That dialog's onImageChange and onImageDelete callbacks lead to a model reload,
 * and each button's on or off state is drawn as the alpha of its background.
 */
package jp.tornelia.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.models.FavoriteBase;
import jp.tornelia.models.FavoriteNovel;
import jp.tornelia.models.ModelPublicNovel;
import jp.tornelia.models.NovelLike;
import jp.tornelia.models.TmpListNovelIndexHolder;
import jp.tornelia.models.TmpListNovelSectionHolder;
import jp.tornelia.module.manga.MangaSectionActivity;
import jp.tornelia.module.novel.NovelBaseActivity;
import jp.tornelia.module.novel.NovelSectionActivity;

public class FragmentNovelHeadPage1 extends FragmentBase implements View.OnClickListener,
									FragmentImageDialogBase.OnImageChangeListener, ModelPublicNovel.ModelPublicNovelListener{

	TextView mTextViewTitle;
	ImageView mImageViewLike;
	ImageView mImageViewFavorite;
	NetworkImageView mImageViewThumb;
	RelativeLayout mLinearLayoutNovelHead;
	public ApiDataStructure.PublicNovel mNovel;

	private static final int REQUEST_CODE = 0;
	private FavoriteNovel mNovelFavorite;
	private NovelLike mNovelLike;
	private Boolean mManageSelfFlg = false;
	/**
	 * Background alpha on the 0 to 255 scale: 255 is fully opaque, and 50 shows the icon dimmed.
	 */
	private static final int ALPHA_ACTIVE = 255;
	private static final int ALPHA_INACTIVE = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		Bundle args = getArguments();

		// A missing "manageSelfFlg" reads as false, so the favorite and like controls appear by
		// default.
		mManageSelfFlg = args.getBoolean("manageSelfFlg");
		ApiDataStructure.PublicNovel novel = (ApiDataStructure.PublicNovel) args.getParcelable("PublicNovel");
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_novel_head_page1, container, false);


		mLinearLayoutNovelHead = (RelativeLayout) v.findViewById(R.id.linear_layout_novel_head);
		mLinearLayoutNovelHead.setOnClickListener(this);
		mTextViewTitle = (TextView) v.findViewById(R.id.novel_title);
		mImageViewThumb = (NetworkImageView) v.findViewById(R.id.novel_thumb_url);
		mTextViewTitle.setText(novel.title);
		mImageViewFavorite = (ImageView) v.findViewById(R.id.imageviewFavorite);
		mImageViewLike = (ImageView) v.findViewById(R.id.imageviewLike);

		mImageViewThumb.setOnClickListener(this);
		// In manage mode the favorite and like controls are hidden and their models are never
		// created, which is why onClick checks both for null.
		if(mManageSelfFlg){
			LinearLayout linerLayoutFavorite = (LinearLayout) v.findViewById(R.id.linerLayoutFavorite);
			linerLayoutFavorite.setVisibility(View.GONE);
			LinearLayout linerLayoutLike = (LinearLayout) v.findViewById(R.id.linerLayoutLike);
			linerLayoutLike.setVisibility(View.GONE);
		}else {
			mImageViewFavorite.setOnClickListener(this);
			mImageViewLike.setOnClickListener(this);

			mNovelFavorite = new FavoriteNovel(getActivity(), novel.id);
			// Favorite state maps to alpha: full when the work is a favorite, dimmed otherwise.
			mNovelFavorite.setOnChangeListener(new FavoriteBase.onChageFavoriteStateListener() {

				@Override
				public void onChangeState(Boolean isFavorite) {
					if (isFavorite) {
						mImageViewFavorite.getBackground().setAlpha(ALPHA_ACTIVE);
						mImageViewFavorite.invalidate();
					} else {
						mImageViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
						mImageViewFavorite.invalidate();
					}
				}
			});

			mNovelLike = new NovelLike(getActivity(), novel.id);
			mNovelLike.setOnChangeListener(new NovelLike.onChageLikeStateListener() {
				@Override
				public void onChangeState(Boolean isLiked) {
					if (isLiked) {
						mImageViewLike.getBackground().setAlpha(ALPHA_INACTIVE);
						mImageViewLike.invalidate();
					} else {

						mImageViewLike.getBackground().setAlpha(ALPHA_ACTIVE);
						mImageViewLike.invalidate();

					}
				}
			});

			// とりあえず下げておく
			mImageViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
			mImageViewLike.getBackground().setAlpha(ALPHA_INACTIVE);
			mImageViewFavorite.invalidate();
			mImageViewLike.invalidate();

			// These calls come after the listeners are attached and the icons are dimmed, so the
			// state they report is what updates the icons.
			mNovelFavorite.setCurrentStatus();
			mNovelLike.setCurrentStatus();
		}


		// mNovel stays null until onSetData delivers data with images. The thumbnail click reads
		// the content type from the model, which has the novel at once.
		mModelPublicNovel = new ModelPublicNovel(getActivity());
		// The listener is set before setData so that an onSetData callback from the model is not
		// missed.
		mModelPublicNovel.setListener(this);
		mModelPublicNovel.setData(novel);


		return v;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.imageviewFavorite:
				// Favorites and likes need a login; guests only see a toast and no model is
				// touched.
				if(!TorneliaApplication.isLogin()){
					Toast.makeText(getActivity(), "会員のみが利用できます", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mNovelFavorite != null){
					mNovelFavorite.toggleFavoriteStatus();
				}
				break;
			case R.id.imageviewLike:
				if(!TorneliaApplication.isLogin()){
					Toast.makeText(getActivity(), "会員のみが利用できます", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mNovelLike != null){
					mNovelLike.doLike();
				}
				break;
			case R.id.linear_layout_novel_head:
				// "novel" opens NovelSectionActivity and "manga" opens MangaSectionActivity. The
				// host's loaded section or index list goes into a static holder rather than into
				// the intent.
				String content_type = mModelPublicNovel.getNovelData().content_type;
				Intent intent = new Intent();
				if (content_type.equals("novel")) {
					intent.setClass(getActivity().getApplicationContext(), NovelSectionActivity.class);
					intent.putExtra("PublicNovel", (Parcelable) mModelPublicNovel.getNovelData());
					List<ApiDataStructure.NovelSection> list = ((NovelBaseActivity)getActivity()).getNovelSectionList();
					if(list != null){
						// The cast requires the host to have returned an ArrayList.
						TmpListNovelSectionHolder.setData((ArrayList<ApiDataStructure.NovelSection>) list);
					}
				}else if(content_type.equals("manga")) {
					intent.setClass(getActivity().getApplicationContext(), MangaSectionActivity.class);
					intent.putExtra("PublicNovel", (Parcelable) mModelPublicNovel.getNovelData());
					List<ApiDataStructure.NovelIndex> list = ((NovelBaseActivity)getActivity()).getNovelIndexList();
					if(list != null) {
						// The index holder is keyed by the work id, alongside the list.
						TmpListNovelIndexHolder.setData(mModelPublicNovel.getNovelData().id, (ArrayList<ApiDataStructure.NovelIndex>) list);
					}
				}

				((BaseActivity)getActivity()).myStartActivity(intent, Constants.ANIMATION_TYPE_UPDOWN);

				break;
			case R.id.novel_thumb_url:
				DialogFragment dialog = null;
			    // Any content type other than "novel" gets the manga image dialog.
			    if (mModelPublicNovel.getNovelData().content_type.equals("novel")) {
			    	dialog = FragmentImageDialogNovel.newInstance(mModelPublicNovel.getNovelData().id, mManageSelfFlg);
			    } else {
			    	dialog = FragmentImageDialogManga.newInstance(mModelPublicNovel.getNovelData().id, mManageSelfFlg);
			    }
			    // The target fragment is how the dialog reaches back to this fragment's image
			    // callbacks.
			    dialog.setTargetFragment(this, REQUEST_CODE);
			    dialog.show(getFragmentManager(), FragmentImageDialogNovel.class.getName());
				break;
		}

	}
	@Override
	public void onImageChange() {
	    // Reloading the model ends in onSetData, which sets the new thumbnail.
	    mModelPublicNovel.reloadData();
	}

	@Override
	public void onImageDelete() {
	    ApiDataStructure.PublicNovel reqNovel = mModelPublicNovel.getNovelData();
	    RequestQueue queue = TorneliaApplication.getRequestQueue();

	    String url;
	    // The delete URL is chosen by content type, and the request is sent as a GET with no
	    // parameters.
	    if (reqNovel.content_type.equals("novel")) {
	        url = Constants.URL_BASE + "manage/novel/edit-novelimg-delete/id/" + reqNovel.id;
	    } else {
	        url = Constants.URL_BASE + "manage/manga/edit-novelimg-delete/id/" + reqNovel.id;
	    }
	    ApiRequest<ApiResult> req = new ApiRequest<ApiResult>(
	            Request.Method.GET,
	            url,
	            null,
	            new Response.Listener<ApiResult>() {
	                @Override
	                public void onResponse(ApiResult null_data) {
	                    // A null activity means the fragment has been detached, so no toast is
	                    // shown and nothing is reloaded.
	                    if (getActivity() == null) return;
	                    Toast.makeText(getActivity(), "画像を削除しました", Toast.LENGTH_LONG).show();
						mModelPublicNovel.reloadData();
	                }
	            },
	            new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError e) {
	                    if (getActivity() == null) return;
	                    Toast.makeText(getActivity(), "画像の削除に失敗しました", Toast.LENGTH_LONG).show();
	                }
	            },
				null,
	            getActivity()
	        );
	    // IMMEDIATE is Volley's highest priority, so this request is served ahead of queued
	    // lower-priority ones.
	    req.setPriority(Request.Priority.IMMEDIATE);
	    queue.add(req);
	}

	/**
	 * Pairs with isEmpty, which restores the title and thumbnail from mNovel once the title has
	 * been blanked here.
	 */
	public void setEmpty(){
		mTextViewTitle.setText("");
		mImageViewThumb.setImageUrl(null, null);
	}

	public boolean isEmpty(){
	if(mTextViewTitle.getText().toString().equals("")){

		reloadThumb();
	}
	return false;
	}

	public void reloadThumb(){
	// Before onSetData has delivered image data, mNovel is null and nothing is restored.
	if(mNovel==null || mNovel.novel_images==null){
		return;
	}
		mImageViewThumb.setImageUrl(mNovel.novel_images.thumb.url, VolleyHelper.getImageLoader());
		mTextViewTitle.setText(mNovel.title);
	}



	@Override
	public void onSetDataError() {
	}

	ModelPublicNovel mModelPublicNovel;

	@Override
	public void onSetData(ApiDataStructure.PublicNovel data) {
		// Data without novel_images is ignored, so mNovel keeps its earlier value and the
		// thumbnail is left as it was.
		if(data == null || data.novel_images == null){ return ;}
		mNovel = data;
		mImageViewThumb.setImageUrl(mNovel.novel_images.thumb.url, VolleyHelper.getImageLoader());
		mNovel.novel_images.thumb.url = mNovel.novel_images.thumb.url;
		mNovel.novel_images.full.url = mNovel.novel_images.full.url;
	}

}
