/*
 * Shows one novel's settings and statistics as a two-column list, built from the PublicNovel
 * passed in the fragment arguments. onCreate reads that novel, and onActivityCreated turns it into
 * an ordered list of NovelInfo rows for NovelInfoAdapter. The adapter wires a change button only
 * on the public-status and completion rows. Button taps come back to onClick through the
 * NovelInfoTag stored on the button. The status row opens a web dialog, and the completion row
 * sends a PUT to the novel API and asks the host activity to refresh.
 */
package jp.tornelia.module.novel.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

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
import jp.tornelia.common.FragmentWebDialog;
import jp.tornelia.module.novel.NovelBaseActivity;

public class FragmentManageNovelDetail extends ListFragment
        implements View.OnClickListener, DialogInterface.OnDismissListener {
    private static final String TAG = FragmentManageNovelDetail.class.getSimpleName();
    /**
     * Novel being shown; set once in onCreate and read both when building rows and in onClick for
     * its id and current flags.
     */
    ApiDataStructure.PublicNovel mNovel;
    NovelInfoAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Arguments must carry a PublicNovel under the key "PublicNovel"; there is no fallback
        // when they are absent.
        mNovel = b.getParcelable("PublicNovel");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView only works once the fragment's view exists, which is why the list is styled
        // and filled here rather than in onCreate.
        ListView list = getListView();
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        // Divider height is given in pixels, so the line is 2 px thick at any screen density.
        list.setDividerHeight(2);
        list.setBackgroundResource(R.color.basic_bg);

        // Rows appear in the order they are added. The list is built once per activity creation;
        // a change made through onClick restarts the activity.
        List<NovelInfo> novelInfoList = new ArrayList<>();
        novelInfoList.add(new NovelInfo(NovelInfoTag.STATUS_IS_PUBLIC, "公開設定", mNovel.status_label));
        // Any positive is_completed counts as complete, and zero or below shows as ongoing;
        // onClick uses the same test when choosing which value to send.
        if( mNovel.is_completed > 0 ){
            novelInfoList.add(new NovelInfo(NovelInfoTag.STATUS_IS_COMPLETE, "完結設定", "完結"));
        }
        else{
            novelInfoList.add(new NovelInfo(NovelInfoTag.STATUS_IS_COMPLETE, "完結設定", "連載中"));
        }
        // Access counts default to empty strings, so when the novel has no access data the three
        // access rows show a blank value rather than 0.
        String access_total = "";
        String access_monthly = "";
        String access_yesterday = "";
        if( null != mNovel.access ){
            access_total = String.valueOf(mNovel.access.total);
            access_monthly = String.valueOf(mNovel.access.last_month);
            access_yesterday = String.valueOf(mNovel.access.yesterday);
        }
        novelInfoList.add(new NovelInfo(NovelInfoTag.ACCESS_TOTAL, "アクセス数(累計)", access_total));
        novelInfoList.add(new NovelInfo(NovelInfoTag.ACCESS_MONTHLY, "アクセス数(先月)", access_monthly));
        novelInfoList.add(new NovelInfo(NovelInfoTag.ACCESS_YESTERDAY, "アクセス数(前日)", access_yesterday));
        novelInfoList.add(new NovelInfo(NovelInfoTag.COUNT_SECTION, "ページ数", String.valueOf(mNovel.count_section)));
        novelInfoList.add(new NovelInfo(NovelInfoTag.COUNT_FAVORITES, "お気に入り数", String.valueOf(mNovel.count_favorite)));
        novelInfoList.add(new NovelInfo(NovelInfoTag.COUNT_LIKE, "イイネ数", String.valueOf(mNovel.count_like)));
        // With no release_time the row shows the fixed 未公開 text in place of a date.
        if( null != mNovel.release_time){
            novelInfoList.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", String.valueOf(mNovel.release_time)));
        }
        else{
            novelInfoList.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", "未公開"));
        }
        novelInfoList.add(new NovelInfo(NovelInfoTag.UPDATE_DATE, "更新日", String.valueOf(mNovel.update_time)));
        // The adapter keeps this list itself and nothing edits it afterwards, so each row keeps
        // its position.
        mAdapter = new NovelInfoAdapter(getActivity(), novelInfoList);
        setListAdapter(mAdapter);
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons wired in NovelInfoAdapter.getView reach here, each carrying its
        // row's NovelInfoTag, so the switch has just those two cases.
        NovelInfoTag tag = (NovelInfoTag)view.getTag();
        switch ( tag ){
            case STATUS_IS_PUBLIC:{
                // Opens a web page under URL_BASE rather than calling the JSON API that the
                // completion toggle uses.
                String url = Constants.URL_BASE + "manage/novel/setting-status/id/" + mNovel.id;
                HashMap<String,String> successUrl = new HashMap<>();
                // Pairs the query fragment frm=change_status with the message to show; the map
                // goes to FragmentWebDialog together with the page URL.
                successUrl.put("frm=change_status", "公開設定を変更しました");
                // This fragment is passed as the first argument and implements OnDismissListener;
                // its onDismiss is empty, so nothing here rebuilds the rows after the dialog
                // closes.
                FragmentWebDialog dialogFragment = FragmentWebDialog.newInstance(this, url, successUrl);
                // The child fragment manager ties the dialog to this fragment's lifecycle instead
                // of the activity's.
                dialogFragment.show(getChildFragmentManager(), "dialog");
                break;
            }
            case STATUS_IS_COMPLETE: {
                Map<String, String> params = new HashMap<>();
                // Sends the opposite of the current flag. On success the screen is restarted on this
                // tab with the novel fetched again, so the row and the next tap follow the change.
                if( mNovel.is_completed > 0 ){
                    params.put("is_completed", "0");
                }
                else{
                    params.put("is_completed", "1");
                }

                RequestQueue requestQueue = TorneliaApplication.getRequestQueue();
                // PUT to api/novel/{id} with is_completed as the only field; PublicNovel.class is
                // given as the response type, whereas the delete requests in the list fragments
                // pass null.
                ApiRequest request = new ApiRequest(
                        Request.Method.PUT, Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id),
                        params,
                        new Response.Listener<ApiResult>() {
                            @Override
                            public void onResponse(ApiResult response) {
                                // The reply can arrive after the fragment has left its activity;
                                // without this check getActivity() would be null in the toast and
                                // in the NovelBaseActivity cast, which requires that host type.
                                if (getActivity() == null) return;
                                // 送信完了
                                Toast.makeText(getActivity(), "完結設定を変更しました", Toast.LENGTH_SHORT).show();
                                ((NovelBaseActivity) getActivity()).refresh("detail");
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same detached-fragment guard as the success path; on failure mNovel and
                        // the row are left as they were, so another tap sends the same value
                        // again.
                        if (getActivity() == null) return;
                        // 送信失敗
                        Toast.makeText(getActivity(), "送信に失敗しました", Toast.LENGTH_SHORT).show();
                    }
                }, ApiDataStructure.PublicNovel.class, getActivity());
                // HIGH priority lets Volley dispatch this ahead of queued requests of normal
                // priority.
                request.setPriority(Request.Priority.HIGH);
                requestQueue.add(request);
                break;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Backs the detail list with one row per NovelInfo: label on the left, value on the right, and
     * a change button shown only for the two editable settings.
     */
    public class NovelInfoAdapter extends BaseAdapter {
        Context mContext;
        private List<NovelInfo> mNovelInfoList;

        public NovelInfoAdapter(Context context, List<NovelInfo> novelInfoList) {
            mContext = context;
            mNovelInfoList = novelInfoList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused as it is; only when none is offered is a new one inflated.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_fragment_manage_novel_detail, parent, false);
            }

            final NovelInfo entry = getItem(position);
            Button button = (Button)rowView.findViewById(R.id.buttonChange);
            // Rows are recycled, so the button state is set on every call; the default branch
            // hides the button so a reused row that had one doesn't keep it on a statistics row.
            switch (entry.mTag){
                case STATUS_IS_PUBLIC:
                    button.setVisibility(View.VISIBLE);
                    // This tag is what onClick switches on to tell which setting was tapped.
                    button.setTag(NovelInfoTag.STATUS_IS_PUBLIC);
                    button.setOnClickListener(FragmentManageNovelDetail.this);
                    break;
                case STATUS_IS_COMPLETE:
                    button.setVisibility(View.VISIBLE);
                    button.setTag(NovelInfoTag.STATUS_IS_COMPLETE);
                    button.setOnClickListener(FragmentManageNovelDetail.this);
                    break;
                default:
                    button.setVisibility(View.GONE);
                    break;
            }
            ((TextView) rowView.findViewById(R.id.textViewLeft)).setText(entry.mLeftPart);
            ((TextView) rowView.findViewById(R.id.textViewRight)).setText(entry.mRightPart);
            return rowView;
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
            // The row position serves as the item id.
            return position;
        }
    }

    /**
     * One detail row: the tag that identifies it, the label text and the value text.
     */
    private class NovelInfo {
        NovelInfoTag mTag;
        String mLeftPart;
        String mRightPart;
        public NovelInfo(NovelInfoTag tag, String left, String right){
            mTag = tag;
            mLeftPart = left;
            mRightPart = right;
        }
    }

    /**
     * Identifies each detail row; only STATUS_IS_PUBLIC and STATUS_IS_COMPLETE get a button. The
     * order rows appear in comes from the add calls, not from this enum.
     */
    enum NovelInfoTag {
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
}
