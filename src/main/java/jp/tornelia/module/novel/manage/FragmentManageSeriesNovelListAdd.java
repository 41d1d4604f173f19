/*
 * Lists, page by page, the novels that can be added to a series, and adds a tapped novel to the
 * series given in the arguments by POSTing the novel's id. The series comes in under "NovelSeries"
 * through createBundle and is read in onCreate. The candidate URL does not contain the series;
 * only the POST uses it. After a successful add the list reloads, so it shows the server's current
 * candidates.
 */
package jp.tornelia.module.novel.manage;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.FragmentNovelListBase;

/** シリーズ運用：追加できる小説一覧
 *
 * 1呼び出し時：
 * バンドルからシリーズを取得
 *
 * 2データ選択時：
 * 選択した小説をシリーズに追加
 *
 */
public class FragmentManageSeriesNovelListAdd extends FragmentNovelListBase {
    private static final String TAG = "FragmentNovelListAccess";
	ApiDataStructure.NovelSeries mNovelSeries;
	TextView mTextViewDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNovelSeries = getArguments().getParcelable("NovelSeries");
    }

    @Override
    public String getUrl(int page) {
        // The path does not depend on mNovelSeries, so the same candidate pages are requested
        // whichever series is open; page 1 gives ".../api/series/@any/candidates?p=1".
        return Constants.URL_BASE + "api/series/@any/candidates?p=" + String.valueOf(page);
    }

	/* バンドルにデータを保存 */
	public static Bundle createBundle(ApiDataStructure.NovelSeries novelSeries){
		Bundle args = new Bundle();
		args.putParcelable("NovelSeries", novelSeries);
		return args;
	}

	@Override
	protected String getEmptyMessage() {
		return "追加できる小説がありません";
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final ApiDataStructure.PublicNovel publicNovel = ((NovelListAdapter) mAdapter).getItem(position);
		RequestQueue rq = TorneliaApplication.getRequestQueue();
        Map<String,String> params = new HashMap<String,String>();
        // For example, adding novel 34 to series 12 POSTs novel_id=34 and before_novel=0 to
        // URL_BASE + "api/series/12/novel".
        params.put("novel_id", String.valueOf(publicNovel.id));
        params.put("before_novel", "0");
		rq.add(new ApiRequest<ApiResult>(
				Request.Method.POST,
				Constants.URL_BASE + "api/series/"+String.valueOf(mNovelSeries.id)+"/novel" ,
				params,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult response) {
                        // The reply can outlive the fragment's attachment; with no activity there
                        // is nothing to show or reload, so it returns early.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "追加しました", Toast.LENGTH_SHORT).show();
                        // The Toast is shown before the reload, and both happen only on success; a
                        // failure leaves the list unchanged.
                        reloadListViewData();
					}}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "送信に失敗しました\n時間を置いて再度お試しください", Toast.LENGTH_SHORT).show();
					}
				},
				ApiDataStructure.NovelSection.class,
				this.getActivity()));
	}
}
