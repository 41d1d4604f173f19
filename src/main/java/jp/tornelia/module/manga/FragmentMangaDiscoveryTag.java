/*
 * Tag browser: fetches the tag list, filtered by the search box when it is not empty, and lays the
 * tags out as buttons that wrap into rows inside a RelativeLayout. Tapping a tag opens
 * NovelDiscoveryTagSearchActivity with the tag's name. onCreateView must run before getTagList,
 * because the request reads the search box. The first fetch is in onActivityCreated, and the
 * search button fetches again. Every request carries this fragment's UUID tag, and onDestroyView
 * cancels whatever is still pending.
 */
package jp.tornelia.module.manga;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentBase;
import jp.tornelia.module.novel.NovelDiscoveryTagSearchActivity;

public class FragmentMangaDiscoveryTag extends FragmentBase implements View.OnClickListener{

	private static final String	TAG	= "FragmentNovelTag";
	
	RelativeLayout mTagContainer;
	EditText mEditTextSearchWord;
	ImageButton mImageButtonDeleteSearchWord;
	Button mButtonSearch;
	ApiDataStructure.PublicNovel mNovel;
	/**
	 * A random UUID per fragment instance, so cancelling by this tag touches only this fragment's
	 * requests.
	 */
	protected String mVolleyTag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVolleyTag = UUID.randomUUID().toString();
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getTagList();
	}

	public void getTagList(){
		// Volley向 リクエストにセットするタグ
		Object tag = VolleyHelper.getTag(mVolleyTag);

		String url = Constants.URL_BASE + "api/tag";
		// Surrounding spaces are trimmed; a blank box sends no q parameter and lists tags
		// unfiltered.
		String searchWord = mEditTextSearchWord.getText().toString().trim();
		if(searchWord.length() > 0){
			try{
				// URL-encoded as UTF-8: "a b" becomes "a+b", giving "api/tag?q=a+b".
				searchWord = URLEncoder.encode(searchWord, "UTF-8");
				url += "?q=" +  searchWord;
			}catch(UnsupportedEncodingException e){
				// search without the query
			}
		}
				
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		ApiRequest request = new ApiRequest(Request.Method.GET, url, null, new HttpResponseListener(), new HttpResponseListener(), ApiDataStructure.ListTag.class, getActivity());
		request.setTag(tag);
		queue.add(request);
	}
	
	public class HttpResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener {

		@Override
		public void onResponse(ApiResult response) {
			// The reply was parsed as ListTag, the class passed with the request.
			ApiDataStructure.ListTag listTag = (ApiDataStructure.ListTag) response.getApiData();
			setView(listTag);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Must not be null, since "searchWord" is read from it below.
		Bundle args = getArguments();
		 
		// Inflate the layout for this fragment
		View layout = inflater.inflate(R.layout.fragment_novel_tag, container, false);

		mTagContainer = (RelativeLayout)layout.findViewById(R.id.tag_container); 
		
		mEditTextSearchWord = (EditText) layout.findViewById(R.id.editTextSearchWord);
		mImageButtonDeleteSearchWord = (ImageButton) layout.findViewById(R.id.buttonDeleteSearchWord);
		mImageButtonDeleteSearchWord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditTextSearchWord.setText("");
			}
		});

		mButtonSearch = (Button) layout.findViewById(R.id.buttonSearch); 
		mButtonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTagList();
			}
		});
		
		String searchWord = args.getString("searchWord");
		
		// The box is filled before onActivityCreated, so the first fetch already uses this word.
		if(searchWord != null && searchWord.length() > 0){
			mEditTextSearchWord.setText(searchWord);
		}
		
		return layout;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		displayTitle("小説を探す - タグ");
	}
	
	public void setView(ApiDataStructure.ListTag listTag){
		
		// The old buttons are cleared before the activity check, so a detached fragment ends with
		// an empty container.
		mTagContainer.removeAllViews();
		
		if(getActivity() == null){
			return;
		}
		Display disp = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Screen width in pixels, used as the row limit.
		int dispWidth = disp.getWidth();
		
		Boolean needUpperMargin = false;
		int lineWidth = 0;
		// Ids start at 1 because now_id is raised before use, so 0 in pre_id means no button yet.
		int now_id = 0;
		// Id of the first button in the current row. A new row is placed below it.
		int wrap_now_id = 0;
		int pre_id = 0;
		for(ApiDataStructure.Tag tag : listTag){
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 2, 0);//left, top, right, bottom
			
			now_id++;

			Button btn = new Button(getActivity());
			btn.setId(now_id);
			btn.setLayoutParams(params);
			btn.setText(tag.name);
			btn.setTextSize(12);
			btn.setBackgroundResource(R.drawable.tag_button);
			btn.setOnClickListener(this);				
			// measure(0, 0) uses UNSPECIFIED, which gives the button's natural width for the wrap
			// test.
			btn.measure(0, 0);
			int measuredWidth = btn.getMeasuredWidth();
			
			needUpperMargin = false;
			
			// Each button adds its width plus the 10 and 2 pixel margins. The test leaves out the
			// new button's margins. For a width of 720 and buttons 300, 300 and 200 wide: 312
			// after the first; 312+300=612<720 puts the second to its right and gives 624;
			// 624+200=824 does not fit, so the third starts a row below button 1 and gives 212.
			if(pre_id == 0){
				lineWidth += measuredWidth + 10 + 2;
				needUpperMargin = true;
			}else if(lineWidth + measuredWidth < dispWidth){
				params.setMargins(10, 0, 2, 0); //左,上,右,下の余白
				lineWidth += measuredWidth + 10 + 2;
				// Aligning tops with the previous button keeps the whole row on one line.
				params.addRule(RelativeLayout.ALIGN_TOP, pre_id);	//前のViewの上割り合わせ 
				params.addRule(RelativeLayout.RIGHT_OF, pre_id);	//前のViewの右割り合わせ
			}
			else
			{
				lineWidth = measuredWidth + 10 + 2;
				needUpperMargin = true;
				params.setMargins(10, 10, 2, 0);//左,上,右,下の余白
				// Rows stack under each other's first button, with a 10-pixel top margin between
				// rows.
				params.addRule(RelativeLayout.BELOW, wrap_now_id);		//1つ上のViewの下に配置
			}
			
			// remember the first button of the current row
			if(needUpperMargin){
				wrap_now_id = now_id;
			}
			
			mTagContainer.addView(btn,params);			
			pre_id = now_id;

		}
	}
	

	@Override
	public void onClick(View v) {//タグボタンが押されたとき
		// Only the tag buttons use this fragment as their listener; the delete and search buttons
		// have their own. The cast therefore always gets a Button.
		Button btn = (Button)v;
		Intent intent = new Intent();
		intent.setClass(getActivity().getApplicationContext(), NovelDiscoveryTagSearchActivity.class);
		intent.putExtra("tag", btn.getText().toString());
		((BaseActivity)getActivity()).myStartActivity(intent);
	}
	
	@Override
    public void onDestroyView() {
        Object tag = VolleyHelper.getTag(mVolleyTag);
    	// Drops pending tag requests, so no reply arrives for a view that is gone.
    	TorneliaApplication.getRequestQueue().cancelAll(tag);
    	super.onDestroyView();
    }
}
