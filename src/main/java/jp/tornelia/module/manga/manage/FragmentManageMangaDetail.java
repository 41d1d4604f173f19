/*
 * Shows one manga's management details as a ten-row list and lets the author change two of its
 * settings. onCreate reads the PublicNovel from the fragment arguments. onActivityCreated turns
 * its fields into label/value NovelInfo rows, and NovelInfoAdapter renders them with a change
 * button only on the two status rows. A button tap reaches onClick with the row's NovelInfoTag
 * stored on the button. For public status it opens a web settings dialog; for completion it sends
 * a PUT that flips the flag and asks the host activity to refresh.
 */
package jp.tornelia.module.manga.manage;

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

public class FragmentManageMangaDetail extends ListFragment implements
        View.OnClickListener, DialogInterface.OnDismissListener {

    private static final String TAG = "FragmentManageNovelDetail";

    /**
     * The work being managed. It is set once in onCreate and read by the row builder and by both
     * change actions for its id and current flags.
     */
    ApiDataStructure.PublicNovel mNovel;
    NovelInfoAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: the fragment must be created with an arguments bundle holding a
        // PublicNovel under "PublicNovel". onActivityCreated dereferences this value, so it has to
        // be set here first.
        mNovel = getArguments().getParcelable("PublicNovel");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        lv.setDividerHeight(2);
        lv.setBackgroundResource(R.color.basic_bg);

        // Rows are added in a fixed order, exactly one per NovelInfoTag value, and this order is
        // the order shown on screen.
        List<NovelInfo> novelInfoList = new ArrayList<NovelInfo>();
        novelInfoList.add(new NovelInfo(NovelInfoTag.STATUS_IS_PUBLIC, "公開設定", mNovel.status_label));
        // A positive is_completed shows the completed label, and zero or below shows the ongoing
        // label; for example, is_completed = 1 yields "完結".
        if(mNovel.is_completed > 0)
            novelInfoList.add(new NovelInfo(NovelInfoTag.STATUS_IS_COMPLETE, "完結設定", "完結"));
        else
            novelInfoList.add(new NovelInfo(NovelInfoTag.STATUS_IS_COMPLETE, "完結設定", "連載中"));
        String totalString = "";
        String monthlyString = "";
        String yesterdayString = "";
        // When the access statistics are absent, the three access rows still appear, but with
        // empty values instead of numbers.
        if(mNovel.access != null) {
            totalString = String.valueOf(mNovel.access.total);
            monthlyString = String.valueOf(mNovel.access.last_month);
            yesterdayString = String.valueOf(mNovel.access.yesterday);
        }
        novelInfoList.add(new NovelInfo(NovelInfoTag.ACCESS_TOTAL, "アクセス数(累計)", totalString));
        novelInfoList.add(new NovelInfo(NovelInfoTag.ACCESS_MONTHLY, "アクセス数(先月)", monthlyString));
        novelInfoList.add(new NovelInfo(NovelInfoTag.ACCESS_YESTERDAY, "アクセス数(前日)", yesterdayString));
        novelInfoList.add(new NovelInfo(NovelInfoTag.COUNT_SECTION, "ページ数", String.valueOf(mNovel.count_section)));
        novelInfoList.add(new NovelInfo(NovelInfoTag.COUNT_FAVORITES, "お気に入り数", String.valueOf(mNovel.count_favorite)));
        novelInfoList.add(new NovelInfo(NovelInfoTag.COUNT_LIKE, "イイネ数", String.valueOf(mNovel.count_like)));
        // A null release_time is shown as the unpublished label instead of being passed to
        // String.valueOf.
        if(mNovel.release_time != null)
            novelInfoList.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", String.valueOf(mNovel.release_time)));
        else
            novelInfoList.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", "未公開"));
        novelInfoList.add(new NovelInfo(NovelInfoTag.UPDATE_DATE, "更新日", String.valueOf(mNovel.update_time)));

        mAdapter = new NovelInfoAdapter(getActivity(), novelInfoList);
        setListAdapter(mAdapter);
    }


    @Override
    public void onClick(View view) {

        // getView puts the tag on the button, and only the two status rows get a listener, so only
        // those two tags arrive here.
        NovelInfoTag tag = (NovelInfoTag)view.getTag();

        switch(tag) {
            case STATUS_IS_PUBLIC:{
                // Opens the server's status-setting page for this work in a web dialog hosted by
                // the child fragment manager. It passes a one-entry map from the
                // "frm=change_status" marker to a notice text.
                String url = Constants.URL_BASE + "manage/manga/setting-status/id/" + mNovel.id;
                HashMap<String, String> torneliaFilter = new HashMap<String, String>();
                torneliaFilter.put("frm=change_status", "公開設定を変更しました");
                FragmentWebDialog fragment = FragmentWebDialog.newInstance(this, url, torneliaFilter);
                fragment.show(getChildFragmentManager(), "dialog");
            }
            break;

            case STATUS_IS_COMPLETE: {
                // Toggle the completion flag
                Map<String, String> params = new HashMap<String, String>();
                // Sends the opposite of the current flag: is_completed 1 sends "0", and 0 sends
                // "1". mNovel is not changed here, so the screen shows the new state only through
                // the host's refresh("detail") after success.
                if(mNovel.is_completed > 0)
                    params.put("is_completed", "0");
                else
                    params.put("is_completed", "1");

                RequestQueue queue = TorneliaApplication.getRequestQueue();
                // PUTs the flag to the work's API resource by id. Success shows a toast and
                // refreshes the host, which must be a NovelBaseActivity because of the cast.
                // Failure only shows a toast.
                ApiRequest request = new ApiRequest<ApiResult>(Request.Method.PUT, Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id),
                        params,
                        new Response.Listener<ApiResult>() {
                            @Override
                            public void onResponse(ApiResult response) {
                                // Volley can answer after the fragment has detached, when
                                // getActivity() returns null, so both callbacks return early
                                // instead of touching a missing activity.
                                if (getActivity() == null) return;
                                Toast.makeText(getActivity(), "完結設定を変更しました", Toast.LENGTH_SHORT).show();
                                ((NovelBaseActivity) getActivity()).refresh("detail");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) return;
                                Toast.makeText(getActivity(), "送信に失敗しました", Toast.LENGTH_SHORT).show();
                            }
                        },
                        ApiDataStructure.PublicNovel.class, getActivity());
                // High priority lets Volley serve this change ahead of normal-priority requests
                // waiting in the shared queue.
                request.setPriority(Request.Priority.HIGH);
                queue.add(request);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Names each row's meaning. getView uses it to decide which rows get a change button, and
     * onClick uses it to pick the action.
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

    private class NovelInfo {
        NovelInfoTag mTag;
        String mLeftPart, mRightPart;
        public NovelInfo(NovelInfoTag tag, String leftpart, String rightpart) {
            mTag = tag;
            mLeftPart = leftpart;
            mRightPart = rightpart;
        }
    }

    /**
     * Adapts the prebuilt row list to the ListView. The list is kept by reference and never
     * modified here.
     */
    public class NovelInfoAdapter extends BaseAdapter {
        Context mContext;
        private List<NovelInfo> mNovelInfoList;
        public NovelInfoAdapter(Context context, List<NovelInfo> novelInfoList) {
            this.mContext = context;
            this.mNovelInfoList = novelInfoList;
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
            // A recycled row view is reused as it is, so every widget below is reset for each
            // position, not only after a fresh inflate.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_fragment_manage_novel_detail, parent,false);
            }

            NovelInfo novelInfo = getItem(position);

            Button changeButton = (Button)convertView.findViewById(R.id.buttonChange);

            switch(novelInfo.mTag) {
                case STATUS_IS_PUBLIC: {
                    changeButton.setVisibility(View.VISIBLE);
                    changeButton.setTag(NovelInfoTag.STATUS_IS_PUBLIC);
                    changeButton.setOnClickListener(FragmentManageMangaDetail.this);
                }
                break;

                case STATUS_IS_COMPLETE: {
                    changeButton.setVisibility(View.VISIBLE);
                    changeButton.setTag(NovelInfoTag.STATUS_IS_COMPLETE);
                    changeButton.setOnClickListener(FragmentManageMangaDetail.this);
                }
                break;

                // Hiding the button here matters because a recycled view may come from a status
                // row whose button was visible.
                default: {
                    changeButton.setVisibility(View.GONE);
                }
                break;
            }


            TextView leftPart = (TextView)convertView.findViewById(R.id.textViewLeft);
            leftPart.setText(novelInfo.mLeftPart);
            TextView rightPart = (TextView)convertView.findViewById(R.id.textViewRight);
            rightPart.setText(novelInfo.mRightPart);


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
            // The position doubles as the id because the rows are built once in a fixed order.
            return position;
        }
    }
}
