/*
 * Paged comment list for one item, with reply, profile and delete actions on each row. The
 * fragment reads the item and an "editable" flag from its arguments and supplies the base list
 * class with page URLs and the ListNovelComment type. It then hands the rows to
 * NovelCommentListAdapter. The adapter stores each row's position as the tag of its clickable
 * views and routes their clicks to the fragment's onClick, which maps the tag back to a comment.
 * Delete asks for confirmation, sends a DELETE and reloads the list when it succeeds.
 */
package jp.tornelia.module.manga;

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
import com.android.volley.RequestQueue;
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
import jp.tornelia.module.novel.NovelCommentFormActivity;
import jp.tornelia.module.person.ProfileActivity;

public class FragmentMangaComment extends FragmentDefaultListBase implements View.OnClickListener {

    private static final String TAG = "FragmentNovelComment";
    ApiDataStructure.PublicNovel mNovel;
    /**
     * When true, the adapter hides both the reply and the delete button on every row.
     */
    Boolean mEditable;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle args;
        args = getArguments();
        // getArguments must be set when the fragment is created; getBoolean falls back to false
        // when "editable" is missing.
        mNovel = args.getParcelable("PublicNovel");
        mEditable = args.getBoolean("editable", false);
    }

    @Override
    public String getUrl(int page){
        // Example: item id 12 and page 1 give URL_BASE + "api/novel/12/comment?p=1".
        return Constants.URL_BASE + "api/novel/" + mNovel.id + "/comment?p=" + String.valueOf(page);
    }

    @Override
    public Class<?> getApiRequestDataClass(){
        // Type the base class parses each page into; it has to match the cast in the adapter's
        // convertApiStructureToList.
        return ApiDataStructure.ListNovelComment.class;
    }

    @Override
    public void initAdapter(Activity activity){
        // The adapter gets this fragment as the click listener for its row views.
        mAdapter = new NovelCommentListAdapter(activity, this);
    }

    @Override
    public void onClick(View v) {

        // Each view with this listener has its row position as its tag, set in getView; the
        // thumbnail gets the listener only together with a tag.
        int listViewPosition = (Integer)v.getTag();
        final NovelCommentListAdapter adapter = (NovelCommentListAdapter)mAdapter;
        final ApiDataStructure.NovelComment clickedComment = adapter.getItem(listViewPosition);

        switch(v.getId()){
            case R.id.imageButtonReply:

                // Guests only see a toast, and the comment form is opened only for signed-in
                // users.
                if(!TorneliaApplication.isLogin()){
                    Toast.makeText(getActivity(),"非会員の方はコメント投稿出来ません",Toast.LENGTH_SHORT).show();
                }
                else{
                    Intent intent = new Intent();
                    intent.setClass(getActivity().getApplicationContext(), NovelCommentFormActivity.class);
                    intent.putExtra("PublicNovel", (Parcelable) mNovel);
                    // The clicked comment goes to the form as the one being replied to.
                    intent.putExtra("NovelComment", clickedComment);
                    ((BaseActivity)getActivity()).myStartActivityForResult(intent, 0);
                }

                break;
            case R.id.imageViewWriterThumb:
            case R.id.textViewWriterName:
                // A writer id of zero or below has no profile, so the click does nothing; the
                // adapter also leaves such names in the default color.
                if(clickedComment.writer_id <= 0){
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(), ProfileActivity.class);
                intent.putExtra("person_id", clickedComment.writer_id);
                ((BaseActivity)getActivity()).myStartActivity(intent);
                break;

            case R.id.imageButtonDelete:

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("コメントを削除してもよろしいですか？");
                builder.setPositiveButton("削除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RequestQueue rq = TorneliaApplication.getRequestQueue();
                        // The URL names both the item and the comment, e.g. item 12 and comment 5
                        // give "api/novel/12/comment/5".
                        ApiRequest request = new ApiRequest(Request.Method.DELETE
                                , Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id) + "/comment/" +
                                String.valueOf(clickedComment.id), null,
                                new Response.Listener<ApiResult>() {
                                    @Override
                                    public void onResponse(ApiResult result) {
                                        // The reply can arrive after the fragment has detached;
                                        // the null check then skips the toast and the reload.
                                        if (getActivity() == null) return;
                                        Toast.makeText(getActivity(), "削除しました", Toast.LENGTH_SHORT).show();
                                        // Fetches the list again so the deleted comment drops out.
                                        reloadListViewData();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null) return;
                                        Toast.makeText(getActivity(), "削除に失敗しました", Toast.LENGTH_SHORT).show();
                                    }
                                }, null, getActivity());
                        rq.add(request);
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create();
                builder.show();

                break;
        }
    }

    @Override
    protected String getEmptyMessage(){
        return "コメントがありません";
    }


    /**
     * Binds comments to recycled row views through a ViewHolder and points every clickable part at
     * the fragment.
     */
    public static class NovelCommentListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.NovelComment> {

        FragmentMangaComment mFragmentNovelComment;

        public NovelCommentListAdapter(Context context, FragmentMangaComment fragmentNovelComment){
            super(context);
            mFragmentNovelComment = fragmentNovelComment;
        }

        @Override
        public List<ApiDataStructure.NovelComment> convertApiStructureToList(ApiDataStructure.ApiStructure apiStructure) {
            // ListNovelComment can be returned directly, since it is itself the List the base
            // adapter expects.
            return ((ApiDataStructure.ListNovelComment) apiStructure);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            ViewHolder holder;
            View v;

            if(convertView == null){
                // Views are looked up once per inflated row and cached in the holder; recycled
                // rows take the holder back from the view's tag.
                v = mInflater.inflate(R.layout.row_comment_list_common, parent, false);
                holder = new ViewHolder();
                holder.textViewWriterName = (TextView)v.findViewById(R.id.textViewWriterName);
                holder.textViewCreateTime = (TextView)v.findViewById(R.id.textViewCreateTime);
                holder.textViewCommentBody = (TextView)v.findViewById(R.id.textViewCommentBody);
                holder.textViewCommentMention = (TextView)v.findViewById(R.id.textViewCommentMention);
                holder.imageViewWriterThumb = (NetworkImageView)v.findViewById(R.id.imageViewWriterThumb);
                holder.imageButtonReply = (ImageButton)v.findViewById(R.id.imageButtonReply);
                holder.imageButtonDelete = (ImageButton)v.findViewById(R.id.imageButtonDelete);

                v.setTag(holder);
            }
            else{
                v = convertView;
                holder = (ViewHolder)v.getTag();
            }

            ApiDataStructure.NovelComment item = this.getItem(position);

            // 作成者名
            holder.textViewWriterName.setText(item.writer_name);
            holder.textViewWriterName.setTag(position);
            holder.textViewWriterName.setOnClickListener(mFragmentNovelComment);
            if(item.writer_id > 0 ){
                // Writers with a positive id, the ones whose name opens a profile, get the accent
                // color.
                holder.textViewWriterName.setTextColor(Color.argb(255,244,60,113));
            }

            // 作成日時
            holder.textViewCreateTime.setText(item.create_time);

            // コメント
            holder.textViewCommentBody.setText(item.body);

            // メンションコメント
            if(item.mention_writer_name.length()>0){
                // Example: a mention name of "X" shows ">>Xへの返信".
                holder.textViewCommentMention.setText(">>" +  item.mention_writer_name + "への返信");
                holder.textViewCommentMention.setTextColor(Color.argb(255,244,60,113));
                holder.textViewCommentMention.setVisibility(View.VISIBLE);
            }
            else{
                // GONE takes the line out of the layout when the comment is not a reply.
                holder.textViewCommentMention.setVisibility(View.GONE);
            }

            // 作成者サムネ
            if(item.writer_images != null){
                // The thumbnail gets a tag and listener only when the writer has images; a
                // recycled row loses those of its earlier comment otherwise.
                holder.imageViewWriterThumb.setImageUrl(item.writer_images.thumb.url, VolleyHelper.getImageLoader());
                holder.imageViewWriterThumb.setTag(position);
                holder.imageViewWriterThumb.setOnClickListener(mFragmentNovelComment);
            }
            else{
                // A null URL clears any thumbnail a recycled row was still showing.
                holder.imageViewWriterThumb.setImageUrl(null, null);
                holder.imageViewWriterThumb.setTag(null);
                holder.imageViewWriterThumb.setOnClickListener(null);
            }

            // 返信ボタン
            holder.imageButtonReply.setTag(position);
            // Position tags and the listener are set on both buttons for every row; the mode
            // checks below only decide visibility.
            holder.imageButtonReply.setOnClickListener(mFragmentNovelComment);

            // 削除ボタン
            holder.imageButtonDelete.setTag(position);
            holder.imageButtonDelete.setOnClickListener(mFragmentNovelComment);

            // 非編集者モード時
            if(!mFragmentNovelComment.mEditable){
                // 返信ボタン
                holder.imageButtonReply.setTag(position);
                holder.imageButtonReply.setOnClickListener(mFragmentNovelComment);
                // The reply button is visible only outside editable mode.
                holder.imageButtonReply.setVisibility(View.VISIBLE);
            }
            else{
                holder.imageButtonReply.setVisibility(View.GONE);
            }

            // 編集者モード時
            if(mFragmentNovelComment.mEditable || !item.is_deletable){
                // The delete button is hidden in editable mode or when the server marks the
                // comment as not deletable; e.g. editable false with is_deletable true shows it.
                holder.imageButtonDelete.setVisibility(View.GONE);
            }
            else{
                // 削除ボタン
                holder.imageButtonDelete.setTag(position);
                holder.imageButtonDelete.setOnClickListener(mFragmentNovelComment);
                holder.imageButtonDelete.setVisibility(View.VISIBLE);

            }

            return v;
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        static class ViewHolder{
            TextView textViewWriterName;
            TextView textViewCreateTime;
            TextView textViewCommentBody;
            TextView textViewCommentMention;
            ImageButton imageButtonReply;
            ImageButton imageButtonDelete;
            NetworkImageView imageViewWriterThumb;
        }
    }



}
