/*
 * Form for creating a novel or editing an existing one's title and summary. onCreateView picks the
 * mode: a PublicNovel in the arguments fills the fields and sets mIsEdit, otherwise the form
 * starts empty for a new novel. The save menu item hides the keyboard, then POSTs a new novel or
 * PUTs to that novel's id, and HttpPostResponseListener reports the outcome with a toast.
 */
package jp.tornelia.module.novel.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentBase;

public class FragmentManageNovelEdit extends FragmentBase {
    private static final String TAG = "FragmentManageNovelAdd";
    /**
     * Set in onCreateView and read on save to pick POST or PUT; a successful create leaves it
     * false, so saving again sends another POST.
     */
    private Boolean mIsEdit;
    private EditText mEditTextTitle;
    private EditText mEditTextSummary;
    ApiDataStructure.PublicNovel mNovel;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle b = getArguments();
        if( b != null) {
            // Arguments are optional here; no arguments, or no PublicNovel in them, means create
            // mode.
            mNovel = b.getParcelable("PublicNovel");
        }
        View view = inflater.inflate(R.layout.activity_manage_novel_edit, container, false);
        mEditTextTitle = (EditText)view.findViewById(R.id.editTextTitle);
        mEditTextSummary = (EditText)view.findViewById(R.id.editTextSummary);

        if( mNovel != null ){
            mIsEdit = true;
            mEditTextTitle.setText(mNovel.title);
            mEditTextSummary.setText(mNovel.summary);
        }
        else{
            mIsEdit = false;
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.novel_section_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_save) {
            // キーボード閉じる
            BaseActivity parent = (BaseActivity)getActivity();
            // The cast requires the host activity to be a BaseActivity.
            parent.hideKeyBoard();

            RequestQueue requestQueue = TorneliaApplication.getRequestQueue();
            String title = mEditTextTitle.getText().toString();
            String summary = mEditTextSummary.getText().toString();
            Map<String, String> params = new HashMap<>();
            params.put("title", title);
            params.put("summary", summary);
            // Tweeting on save is always switched off from this screen.
            params.put("enable_tweet", "0");

            String url = Constants.URL_BASE + "api/novel/";
            int method = Request.Method.POST;
            if( mIsEdit ){
                method = Request.Method.PUT;
                // Edit mode targets the novel's own id, e.g. id 42 gives api/novel/42, while
                // create mode posts to the collection URL with its trailing slash.
                url = Constants.URL_BASE + "api/novel/" + mNovel.id;
            }
            // One listener class serves as both the success and the error callback, with a
            // separate instance for each role.
            ApiRequest request = new ApiRequest(method, url, params,
                    new HttpPostResponseListener(), new HttpPostResponseListener(), null, getActivity());
            requestQueue.add(request);
        }
        // Returns false in every case, even after a save is queued, so Android goes on with its
        // normal handling of the item.
        return false;
    }

    /**
     * Only shows a toast; the form stays open with its text. Each callback first checks that the
     * fragment is still attached, since the reply can come after it has left its activity.
     */
    public class HttpPostResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener{
        public void onResponse(ApiResult response) {
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), "保存しました", Toast.LENGTH_LONG).show();
        }

        public void onErrorResponse(VolleyError error) {
            if (getActivity() == null) return;
            // ここに返信失敗時の処理を記述
            Toast.makeText(getActivity(), "送信に失敗しました\n時間を置いて再度お試しください", Toast.LENGTH_LONG).show();
        }
    }
}
