/*
 * Shows a manga's sections in a FragmentMangaSectionList and overlays a menu for bookmark,
 * favorite, like, share and close. The section index list comes from TmpListNovelIndexHolder or,
 * if that returns null, from a server request; bookmarks and access counts do nothing until it is
 * present. List taps call onListSelectedListener, which toggles the menu and sets the current
 * position that bookmarking uses. Per-section view counts build up in onAccessCount and are posted
 * to the server in each onPause, then reset.
 */
package jp.tornelia.module.manga;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.TorneliaListener;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.models.Bookmark;
import jp.tornelia.models.FavoriteBase;
import jp.tornelia.models.FavoriteNovel;
import jp.tornelia.models.NovelLike;
import jp.tornelia.models.TmpListNovelIndexHolder;
import jp.tornelia.module.novel.FragmentDialogNovelSectionMenuShare;
import jp.tornelia.util.FsImageCache;

public class MangaSectionActivity extends BaseActivity  implements View.OnClickListener, FragmentMangaSectionList.OnListSelectedListener{

	private static String FRAGMENT_MANGA_SECTION_LIST = "FragmentMangaSectionList";

	private NovelLike mNovelLike;
	
	private FavoriteNovel mNovelFavorite;
	
	private ApiDataStructure.PublicNovel mNovel;

    /**
     * Position of the section the menu acts on; -1 means no section is selected, and addBookmark
     * then returns without doing anything.
     */
    private int mCurrentPostion = -1;
    
    /**
     * Maps section id to the number of views since the last onPause; each entry is sent as an
     * "id_<sectionId>" parameter.
     */
    SparseIntArray mAccessCntForStats = new SparseIntArray();
    
    private int mSelectedPosition;

	private boolean mShowMenu = false;

	private ImageView mActionViewLike;

	private ImageView mActionViewFavorite;
	
	private ImageView mActionViewBookmarkImageView;
    
    private ArrayList<ApiDataStructure.MangaSection> mMangaSectionList;
    private ArrayList<ApiDataStructure.NovelIndex> mMangaIndexList;
	
	public int getCurrentPostion() {
		return mCurrentPostion;
	}

	public void setCurrentPostion(int position) {
		this.mCurrentPostion = position;
	}

	public RelativeLayout getLayoutMenuLayer() {
		return mLayoutMenuLayer;
	}

	public void setLayoutMenuLayer(RelativeLayout mLayoutMenuLayer) {
		this.mLayoutMenuLayer = mLayoutMenuLayer;
	}

	public boolean isShowMenu() {
		return mShowMenu;
	}

	public void setShowMenu(boolean mShowMenu) {
		this.mShowMenu = mShowMenu;
	}

	private RelativeLayout mLayoutMenuLayer;

    private TextView mTextViewBtnClose;

    private TextView mTextViewBtnShare;

    /**
     * Button background alphas: full opacity marks an active state, 50 out of 255 a dimmed one.
     */
    private static final int ALPHA_ACTIVE  = 255;
    
    private static final int ALPHA_INACTIVE  = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_manga_section);
        
        mLayoutMenuLayer  = (RelativeLayout)findViewById(R.id.layoutMenuLayer);
        
        mTextViewBtnClose = (TextView)findViewById(R.id.textViewBtnClose);
        mTextViewBtnClose.setOnClickListener(this);

        mTextViewBtnShare = (TextView)findViewById(R.id.textViewBtnShare);
        mTextViewBtnShare.setOnClickListener(this);
        
        mActionViewFavorite = (ImageView)findViewById(R.id.actionViewFavorite);
        mActionViewFavorite.setOnClickListener(this);
        
        mActionViewLike = (ImageView)findViewById(R.id.actionViewLike);
        mActionViewLike.setOnClickListener(this);
        
        mActionViewBookmarkImageView = (ImageView)findViewById(R.id.actionViewBookmark);
        mActionViewBookmarkImageView.setOnClickListener(this);
        // The bookmark icon starts dimmed and is only turned active by a successful addBookmark.
        mActionViewBookmarkImageView.getBackground().setAlpha(ALPHA_INACTIVE);
        
        // The menu starts hidden to match mShowMenu being false.
        mLayoutMenuLayer.setVisibility(View.INVISIBLE);
        mLayoutMenuLayer.invalidate();
        
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_black));
        // The action bar is hidden; the menu layer provides the screen's controls instead.
        ab.hide();
        
		//1枚目のコンテンツ表示
        Intent intent = getIntent();
		mNovel = intent.getParcelableExtra("PublicNovel");
		
		mMangaIndexList = TmpListNovelIndexHolder.getAndUnsetData(mNovel.id);
        
		// Defaults to the first section when the intent carries no position.
		mSelectedPosition = intent.getIntExtra("position", 0);

		Bundle bundle = new Bundle();
		bundle.putParcelable("PublicNovel", mNovel);
		// The fragment receives the novel and the starting position through its arguments.
		bundle.putInt("postion", mSelectedPosition);
		
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
        Fragment sectionFragment = new FragmentMangaSectionList();
        sectionFragment.setArguments(bundle);
        ft.replace(R.id.layoutContainer, sectionFragment, FRAGMENT_MANGA_SECTION_LIST);
		ft.commit();
		
		// Until this request returns, mMangaIndexList stays null, so addBookmark and onAccessCount
		// return early.
		if(mMangaIndexList == null) {
			requestNovelSectionData(mNovel.id);
		}
		
		mNovelFavorite = new FavoriteNovel(this, mNovel.id);
		// Listeners are attached before setCurrentStatus so that any state those calls report
		// updates the icons.
		mNovelFavorite.setOnChangeListener(new FavoriteBase.onChageFavoriteStateListener() {
			@Override
			public void onChangeState(Boolean favorite) {
		    	if(favorite == true) {
		            mActionViewFavorite.getBackground().setAlpha(ALPHA_ACTIVE);
		            mActionViewFavorite.invalidate();
		    	} else {
		            mActionViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
		            mActionViewFavorite.invalidate();
		    	}
			}
		});
		
		mNovelLike = new NovelLike(this, mNovel.id);
		mNovelLike.setOnChangeListener(new NovelLike.onChageLikeStateListener() {
			@Override
			public void onChangeState(Boolean liked) {
		    	if(liked == true) {
		            mActionViewLike.getBackground().setAlpha(ALPHA_INACTIVE);
		            mActionViewLike.invalidate();
		    	} else {
		            mActionViewLike.getBackground().setAlpha(ALPHA_ACTIVE);
		            mActionViewLike.invalidate();
		    	}
			}
		});
		
		mNovelFavorite.setCurrentStatus();
		mNovelLike.setCurrentStatus();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Fetches the section index with a GET to api/novel/<id>/index, using the id of mNovel. On
     * success the response is cast to ListNovelIndex and becomes mMangaIndexList; on failure a
     * toast is shown and the progress bar is hidden.
     */
    public void requestNovelSectionData(int novelId) {
		String url = Constants.URL_BASE + "api/novel/" + mNovel.id +  "/index";
    	
    	RequestQueue queue = TorneliaApplication.getRequestQueue();
        ApiRequest request = new ApiRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult response) {
                    	ApiDataStructure.ListNovelIndex data = (ApiDataStructure.ListNovelIndex)response.getApiData();
                    	
                    	mMangaIndexList = data;
                    	data.size();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                		Toast.makeText(getApplicationContext(), "エラーが発生しました", Toast.LENGTH_SHORT).show();
                        hideProgressBar();
                    }
                },
    	        ApiDataStructure.ListNovelIndex.class,
    	        this);
        // Allows a 10-second timeout, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
        		10000,
        	    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        	    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
	}
	
    /**
     * Posts the access counts collected since the last pause, together with os=android and
     * content_type=manga. For example, section id 12 viewed 3 times adds id_12=3. The post is sent
     * even when no counts exist, and its response and errors are ignored.
     */
    @Override
	protected void onPause() {
	    super.onPause();
	

	    RequestQueue queue = TorneliaApplication.getRequestQueue();
	    
	    Map<String, String> params = new HashMap<String, String>();
	    
	    params.put("os", "android");
	    for(int i = 0; i < mAccessCntForStats.size();i++) {
	    	int index = mAccessCntForStats.keyAt(i);
	    	params.put("id_"+index, String.valueOf(mAccessCntForStats.get(index)));
	    }
	    String api = "novel/" + String.valueOf(mNovel.id) +"/access"; 
				      
	    String url = Constants.URL_BASE + "api/" + api;

	    params.put("content_type", "manga");
	    
	    ApiRequest request = new ApiRequest (          
	    		Request.Method.POST,
				url,
				params,
				new Response.Listener<ApiResult>() {
				    @Override
				    public void onResponse(ApiResult response) {
		            	//nop
				    }
				},
				new Response.ErrorListener() {
				    @Override
				    public void onErrorResponse(VolleyError error) {
		            	//nop
				    }
				},
				null,
				this);
	
		queue.add(request);
		// The counter is replaced after the request is queued, so the same views are not sent
		// again on the next pause.
		mAccessCntForStats = new SparseIntArray();
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Clears the shared image cache when the activity is destroyed.
    	FsImageCache.clear();
    	System.gc();
    }

    /**
     * Bookmarks the section at the given list position. Positions outside the list, and calls made
     * before the index list exists, are ignored. A logged-in user's bookmark goes to the server by
     * novel id and section id; otherwise it is saved locally. Both success paths turn the bookmark
     * icon active and show a toast.
     */
    public void addBookmark(int position){
    	if(mMangaIndexList == null || position < 0 || mMangaIndexList.size() <= position) {
    		return;
    	}
    	
        ApiDataStructure.NovelIndex section = mMangaIndexList.get(position);
        
        Bookmark b  = new Bookmark(this);
        if(TorneliaApplication.isLogin()) {
			b.addBookmarkToServer(mNovel.id, section.id ,new TorneliaListener.TorneliaSuccessListener<ApiResult>() {
				@Override
				public void onSuccess(ApiResult result) {
		        	mActionViewBookmarkImageView.getBackground().setAlpha(ALPHA_ACTIVE);
		        	mActionViewBookmarkImageView.invalidate();
		            Toast.makeText(getApplicationContext(),
		                    "しおりを挟みました", Toast.LENGTH_SHORT).show();
				}
			}, new TorneliaListener.TorneliaErrorListener() {

				@Override
				public void onError(String msg, int errorCode, Object object) {
					Toast.makeText(getApplicationContext(),
							"しおりを挟みませんでした", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// For local bookmarks the section's seq is overwritten with its list position before
			// saving, and the total section count is passed along.
			section.seq = position;
			b.addBookmarkToLocal(mNovel, section, mMangaIndexList.size(), new TorneliaListener.TorneliaSuccessListener<ApiResult>() {

				@Override
				public void onSuccess(ApiResult result) {
		        	mActionViewBookmarkImageView.getBackground().setAlpha(ALPHA_ACTIVE);
		        	mActionViewBookmarkImageView.invalidate();
		            Toast.makeText(getApplicationContext(),
		                    "しおりを挟みました", Toast.LENGTH_SHORT).show();
				}
			},  new TorneliaListener.TorneliaErrorListener() {
				@Override
				public void onError(String msg, int errorCode, Object object) {
					Toast.makeText(getApplicationContext(),
							"しおりを挟みませんでした", Toast.LENGTH_SHORT).show();
				}
			});
		}
    }
    
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.actionViewBookmark: {
			// When the menu is hidden the current position is -1, so this call does nothing.
			addBookmark(getCurrentPostion());
			break;
		}
			
		case R.id.actionViewFavorite:
			// Favorite and like are for logged-in users only; guests get a toast instead.
			if(!TorneliaApplication.isLogin()) {
				Toast.makeText(this, "会員のみが利用できます", Toast.LENGTH_SHORT).show();
			} else {
				mNovelFavorite.toggleFavoriteStatus();
			}
			break;
		case R.id.actionViewLike:
			if(!TorneliaApplication.isLogin()) {
				Toast.makeText(this, "会員のみが利用できます", Toast.LENGTH_SHORT).show();
			} else {
				mNovelLike.doLike();
			}
			break;
		case R.id.textViewBtnClose:
			finish();
			break;
		case R.id.textViewBtnShare:
			FragmentDialogNovelSectionMenuShare dialog = FragmentDialogNovelSectionMenuShare.newInstance(mNovel);
			dialog.show(getSupportFragmentManager(), "shareDialog");
			break;
		}
	}

	@Override
	public void onListSelectedListener(int position) {
		if(isShowMenu() == true) {
			setCurrentPostion(-1);
			getLayoutMenuLayer().setVisibility(View.INVISIBLE);
			setShowMenu(false);
		} else {
			setCurrentPostion(position);
			getLayoutMenuLayer().setVisibility(View.VISIBLE);
			setShowMenu(true);
		}
    }

    /**
     * Counts are keyed by section id, not position. For example, two calls for position 0 whose
     * section id is 7 leave 7→2. A position at or beyond the list size is ignored.
     */
    public void onAccessCount(int position){
    	//統計用に章ごとの閲覧数を数える（onPauseでサーバへ送信）
    	if(mMangaIndexList == null) return;
    	if(position < mMangaIndexList.size()) {
			int counter = mAccessCntForStats.get(mMangaIndexList.get(position).id,0);
			mAccessCntForStats.put(mMangaIndexList.get(position).id, ++counter);
    	}
	}

	/**
	 * While the menu is visible, the bookmark target follows the section reported here, so
	 * scrolling with the menu open retargets the bookmark.
	 */
	public void setListFirstPostion(int position) {
		if(isShowMenu() == true) {
			setCurrentPostion(position);
		}
	}
	

}
