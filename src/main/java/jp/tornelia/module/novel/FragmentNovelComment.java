/*
 * Paged list of comments on one novel. The base list fetches pages through getUrl, parses them as
 * ListNovelComment via getApiRequestDataClass, and fills the adapter that initAdapter creates.
 * Each row's writer name, avatar, reply and delete buttons send clicks to this fragment's onClick,
 * with the row position as the view's tag. onClick uses that position to find the comment, then
 * opens a profile, opens the reply form, or confirms and sends a DELETE request before reloading
 * the list.
 */
package jp.tornelia.module.novel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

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
import jp.tornelia.module.person.ProfileActivity;

public class FragmentNovelComment extends FragmentDefaultListBase implements View.OnClickListener
{
	private static final String TAG = "FragmentNovelComment";
	ApiDataStructure.PublicNovel mNovel;
	/**
	 * Read from the "editable" argument, default false. When true, getView hides the reply and
	 * delete buttons on every row.
	 */
	Boolean mEditable;
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mNovel = args.getParcelable("PublicNovel");
		mEditable = args.getBoolean("editable", false);
	}
	
	@Override
	public String getUrl(int p)
	{
		StringBuilder requestUrlBuilder = new StringBuilder();
		requestUrlBuilder.append(Constants.URL_BASE + "api/novel/");
		// Example: novel id 3 and page 1 give base URL + "api/novel/3/comment?p=1".
		requestUrlBuilder.append(mNovel.id);
		requestUrlBuilder.append("/comment");
		requestUrlBuilder.append("?p=");
		requestUrlBuilder.append(String.valueOf(p));
		return requestUrlBuilder.toString();
	}
	@Override
	public Class<?> getApiRequestDataClass()
	{
		// Must agree with convertApiStructureToList, which casts the parsed structure to this
		// class.
		return ApiDataStructure.ListNovelComment.class;
	}
	@Override
	public void initAdapter(Activity a)
	{
		mAdapter = new NovelCommentListAdapter(a, this);
	}

	public static class NovelCommentListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.NovelComment>
	{
		FragmentNovelComment mFragmentNovelComment;
		public NovelCommentListAdapter(Context context, FragmentNovelComment f)
        {
            super(context);
            mFragmentNovelComment = f;
        }
		
        @Override
        public List<ApiDataStructure.NovelComment> convertApiStructureToList(ApiDataStructure.ApiStructure apiStructure)
        {
			// The cast result is returned as the list itself, so ListNovelComment is a List of
			// NovelComment. A structure of any other class would throw ClassCastException here.
			return (ApiDataStructure.ListNovelComment)apiStructure;
        }
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// View holder pattern: child views are looked up once per inflated row and cached in
			// its tag. Recycled rows reuse them, so each field set below carries over unless it is
			// set again for the new position.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.row_comment_list_common, parent, false);
				holder = new ViewHolder();
				holder.textViewWriterName = (TextView) convertView.findViewById(R.id.textViewWriterName);
				holder.textViewCreateTime = (TextView) convertView.findViewById(R.id.textViewCreateTime);
				holder.textViewCommentBody = (TextView) convertView.findViewById(R.id.textViewCommentBody);
				holder.textViewCommentMention = (TextView) convertView.findViewById(R.id.textViewCommentMention);
				holder.imageViewWriterThumb = (NetworkImageView) convertView.findViewById(R.id.imageViewWriterThumb);
				holder.imageButtonReply = (ImageButton) convertView.findViewById(R.id.imageButtonReply);
				holder.imageButtonDelete = (ImageButton) convertView.findViewById(R.id.imageButtonDelete);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			ApiDataStructure.NovelComment item = getItem(position);
			holder.textViewWriterName.setText(item.writer_name);
			// onClick reads this position tag to find the comment; each clickable view in the row
			// gets one.
			holder.textViewWriterName.setTag(Integer.valueOf(position));
			holder.textViewWriterName.setOnClickListener(mFragmentNovelComment);
			// Writers with a positive id are the ones onClick opens a profile for, and only they
			// get the accent color here.
			if(item.writer_id > 0)
			{
				holder.textViewWriterName.setTextColor(Color.argb(255, 244, 60, 113));
			}
			holder.textViewCreateTime.setText(item.create_time);
			holder.textViewCommentBody.setText(item.body);
			// An empty name hides the reply line. The name is dereferenced, so it must not be
			// null.
			if(item.mention_writer_name.length() > 0)
			{
				holder.textViewCommentMention.setText(">>" + item.mention_writer_name + "への返信");
				holder.textViewCommentMention.setTextColor(Color.argb(255, 244, 60, 113));
				holder.textViewCommentMention.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.textViewCommentMention.setVisibility(View.GONE);
			}
			// Without writer images, a recycled row's thumbnail, position tag and click listener are cleared.
			if(item.writer_images != null)
			{
				holder.imageViewWriterThumb.setImageUrl(item.writer_images.thumb.url, VolleyHelper.getImageLoader());
				holder.imageViewWriterThumb.setTag(Integer.valueOf(position));
				holder.imageViewWriterThumb.setOnClickListener(mFragmentNovelComment);
			}
			else
			{
				holder.imageViewWriterThumb.setImageUrl(null, VolleyHelper.getImageLoader());
				holder.imageViewWriterThumb.setTag(null);
				holder.imageViewWriterThumb.setOnClickListener(null);
			}
			// Tags and listeners are set for both buttons whatever the flags. Only visibility
			// depends on mEditable and is_deletable below.
			holder.imageButtonReply.setTag(Integer.valueOf(position));
			holder.imageButtonReply.setOnClickListener(mFragmentNovelComment);
			holder.imageButtonDelete.setTag(Integer.valueOf(position));
			holder.imageButtonDelete.setOnClickListener(mFragmentNovelComment);
			if(!mFragmentNovelComment.mEditable)
			{
				holder.imageButtonReply.setTag(Integer.valueOf(position));
				holder.imageButtonReply.setOnClickListener(mFragmentNovelComment);
				holder.imageButtonReply.setVisibility(View.VISIBLE);

			}
			else
			{
				holder.imageButtonReply.setVisibility(View.GONE);
			}
			// Delete shows only when the list is not editable and the server marked the comment as
			// deletable.
			if(!mFragmentNovelComment.mEditable && item.is_deletable)
			{
				holder.imageButtonDelete.setTag(Integer.valueOf(position));
				holder.imageButtonDelete.setOnClickListener(mFragmentNovelComment);
				holder.imageButtonDelete.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.imageButtonDelete.setVisibility(View.GONE);

			}
			return convertView;
		}


		/**
		 * Holds one row's child views, stored in the row's tag.
		 */
		static class ViewHolder
		{
			TextView textViewWriterName;
			TextView textViewCreateTime;
			TextView textViewCommentBody;
			TextView textViewCommentMention;
			NetworkImageView imageViewWriterThumb;
			ImageButton imageButtonReply;
			ImageButton imageButtonDelete;
		}
	}

	@Override
	protected String getEmptyMessage()
	{
		return "コメントがありません";
	}

	@Override
	public void onClick(View view)
    {
		// Each view routed here has an Integer tag from getView. The thumbnail loses its tag and
		// its listener together, so a cleared tag never reaches this cast.
		int pos =  (Integer) view.getTag();
		final ApiDataStructure.NovelComment novelComment =  ((NovelCommentListAdapter)mAdapter).getItem(pos);
		Intent intent;
		
		switch(view.getId())
		{

		case R.id.imageViewWriterThumb:
		case R.id.textViewWriterName:
			// Writers with an id of 0 or less have no profile, so the click is ignored.
			if(novelComment.writer_id <= 0) return;
			intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), ProfileActivity.class);
			intent.putExtra("person_id", novelComment.writer_id);
			((BaseActivity)getActivity()).myStartActivity(intent);
			break;
		case R.id.imageButtonReply:
			// A guest gets a toast and the reply form is not opened.
			if(!TorneliaApplication.isLogin())
			{
				Toast.makeText(getActivity(), "非会員の方はコメント投稿出来ません",Toast.LENGTH_SHORT).show(); 
				return;
			}
			intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), NovelCommentFormActivity.class);
			// The form receives both the novel and the comment being replied to.
			intent.putExtra("PublicNovel", (Parcelable) mNovel);
			intent.putExtra("NovelComment", novelComment);
			((BaseActivity)getActivity()).myStartActivityForResult(intent, 0);
			break;
		case R.id.imageButtonDelete:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("コメントを削除してもよろしいですか？");
			builder.setPositiveButton("削除", new DialogInterface.OnClickListener()    {
				public void onClick(DialogInterface dialog, int which)
				{
					StringBuilder requestUrlBuilder = new StringBuilder();
					requestUrlBuilder.append(Constants.URL_BASE + "api/novel/");
					requestUrlBuilder.append(mNovel.id);
					requestUrlBuilder.append("/comment/");
					requestUrlBuilder.append(novelComment.id);
					// Example: novel 3 and comment 42 give base URL + "api/novel/3/comment/42",
					// sent as a DELETE with no body.
					ApiRequest jsObjRequest = new ApiRequest(Request.Method.DELETE, requestUrlBuilder.toString(), null,
						new Response.Listener<ApiResult>()
						{
							@Override
							public void onResponse(ApiResult response)
							{
								// The response can arrive after the fragment is detached.
								// getActivity is then null, and the callback returns without a
								// toast or a reload.
								if (getActivity() == null) return;
								Toast.makeText(getActivity(), "削除しました", Toast.LENGTH_SHORT).show(); 
								// Refetches the list so the deleted row disappears; getView sets
								// the position tags again on the new rows.
								reloadListViewData();
								
							}
						}, 
						new Response.ErrorListener()
						{

							@Override
							public void onErrorResponse(VolleyError error)
							{
								if (getActivity() == null) return;
								Toast.makeText(getActivity(), "削除に失敗しました", Toast.LENGTH_SHORT).show(); 
							}

						}, null,getActivity());
					TorneliaApplication.getRequestQueue().add(jsObjRequest);
					
					
				}
			});
			// Cancel only closes the dialog; no request is sent.
			builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()    {
				public void onClick(DialogInterface dialog, int which)
				{


				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}

    }

}
