/*
 * Builds the screen shown after a novel's last page: a back link and a horizontal strip of the
 * same author's other works. onCreateView reads the novel and author ids set by newInstance,
 * onActivityCreated requests the author's first page of works through the shared Volley queue, and
 * initView draws the response. Tapping a thumbnail closes the current activity and opens that
 * work's cover. The back link returns to the previous page through the host, which must be a
 * NovelSectionActivity.
 */
package jp.tornelia.module.novel;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentBase;

/**
 * 小説の最終ページ
 * 
 * 
 */
public class FragmentNovelPageLast extends FragmentBase implements View.OnClickListener {
	/**
	 * 作者の他作品リストのスクロールビュー
	 */
	HorizontalScrollView mHzScrollView;
	TextView mTextViewLastPageTitle;
	TextView mTextViewBack;

	/**
	 * この作品データ
	 */
	int mAuthorId;
	int mNovelId;

	/**
	 * Stores both ids in the arguments so they survive recreation; onCreateView reads them back.
	 */
	public static FragmentNovelPageLast newInstance(int novelId, int authorId) {
		FragmentNovelPageLast f = new FragmentNovelPageLast();
		Bundle args = new Bundle();
		args.putInt("authorId", authorId);
		args.putInt("novelId", novelId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAuthorId = getArguments().getInt("authorId");
		mNovelId = getArguments().getInt("novelId");
		View view = inflater.inflate(R.layout.fragment_novel_page_last, null, false);

		mHzScrollView = (HorizontalScrollView) view.findViewById(R.id.hzScrollViewWorks);
		mTextViewLastPageTitle = (TextView) view.findViewById(R.id.textViewLastPageTitle);
		mTextViewBack = (TextView) view.findViewById(R.id.textViewBack);
		mTextViewBack.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Get a RequestQueue
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		// Create Request
		ApiRequest jsObjRequest = new ApiRequest(Request.Method.GET, Constants.URL_BASE + "api/people/" + mAuthorId
				+ "/novel?p=1", null, new Response.Listener<ApiResult>() {
			@Override
			public void onResponse(ApiResult apiResult) {
				// Any failure, including the cast to ListPublicNovel or an error while building
				// the views, is swallowed, and nothing is added to the strip.
				try {
					ApiDataStructure.ListPublicNovel listpublicNovel = (ApiDataStructure.ListPublicNovel) apiResult
							.getApiData();
					initView(listpublicNovel);
				} catch (Exception e) {
					/* 表示できない場合は何もしない */
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				/* とりあえずなにもせず終了するだけ */
			}
		}, ApiDataStructure.ListPublicNovel.class, getActivity());

		// HIGH priority lets Volley serve this request before lower-priority requests still
		// waiting in the queue.
		jsObjRequest.setPriority(Request.Priority.HIGH);

		// Add the request to the RequestQueue.
		queue.add(jsObjRequest);
	}

	/**
	 * Viewを設定
	 */
	public void initView(ApiDataStructure.ListPublicNovel listPublicNovel) {
		// 余白をピクセルに換算
		int paddingSizePixel = 20;
		DisplayMetrics metrics = getActivity().getApplicationContext().getResources().getDisplayMetrics();
		// Converts 20 dp to pixels: at densityDpi 480 against the default of 160, 20 * 3 gives 60
		// pixels of left and right margin for each item.
		paddingSizePixel = (int) (paddingSizePixel * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));

		// LinearLayoutを作成
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setId(R.id.fs_layout_novel_works_wrapper);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One LayoutParams object is shared by every item, so all items get the same weight and
		// margins.
		layoutParams.weight = 1;
		layoutParams.setMargins(paddingSizePixel, 0, paddingSizePixel, 0);

		for (ApiDataStructure.PublicNovel publicNovel : listPublicNovel) {
			// Skips the novel being read, so the strip shows only the author's other works.
			if (mNovelId == publicNovel.id) {
				// 今読んでいる小説はいれない
				continue;
			}
			RelativeLayout relativeLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
					R.layout.part_author_work, null);

			// ImageView
			NetworkImageView networkImageView = (NetworkImageView) relativeLayout.findViewById(R.id.imageViewThumb);
			networkImageView.setImageUrl(publicNovel.novel_images.full.url, VolleyHelper.getImageLoader());
			// onClick reads back the id stored here as the tag, as an Integer.
			networkImageView.setTag(publicNovel.id);
			networkImageView.setOnClickListener(this);

			// Work Name
			TextView authorTextView = (TextView) relativeLayout.findViewById(R.id.textViewAuthor);
			authorTextView.setText(publicNovel.title);

			linearLayout.addView(relativeLayout, layoutParams);
		}
		// The test is on the list size, which also counts the current novel; a list holding only
		// that novel hides the strip and its heading.
		if (listPublicNovel.size() > 1) {
			mHzScrollView.addView(linearLayout);
			mHzScrollView.setVisibility(View.VISIBLE);
			mTextViewLastPageTitle.setVisibility(View.VISIBLE);

			// 再描画
			mHzScrollView.invalidate();
			mTextViewLastPageTitle.invalidate();
		} else {
			mHzScrollView.setVisibility(View.GONE);
			mHzScrollView.invalidate();
			mTextViewLastPageTitle.setVisibility(View.GONE);
			mTextViewLastPageTitle.invalidate();
		}

		/* フォントを整える */
		((NovelSectionActivity) getActivity()).setFontSize();
		((NovelSectionActivity) getActivity()).togglePageColor();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageViewThumb:
			/* 指定小説に飛ぶ */
			int novelId = (Integer) view.getTag();
			// finish() only schedules the close, so getActivity() still returns the activity for
			// the intent below.
			getActivity().finish();
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), NovelCoverActivity.class);
			intent.putExtra("novelId", novelId);
			((BaseActivity) getActivity()).myStartActivity(intent);
			break;
		case R.id.textViewBack:
			/* 一個前の画面に戻る */
			((NovelSectionActivity) getActivity()).gotoNovelLastPage();
			break;
		default:
			break;
		}
	}
}
