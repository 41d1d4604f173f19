/*
 * Shows a novel's summary as HTML with tappable links. For a password-protected novel, the
 * Button01 button is swapped for a password field and a submit button. Before Html.fromHtml, the
 * summary has newlines turned into <br>, carriage returns into spaces, and relative topic paths
 * made absolute. A ModelPublicNovel is created with this fragment as its listener and given the
 * novel; both listener callbacks are empty here.
 */
package jp.tornelia.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.models.ModelPublicNovel;
import jp.tornelia.models.TmpListNovelSectionHolder;
import jp.tornelia.module.novel.NovelBaseActivity;
import jp.tornelia.module.novel.NovelSectionActivity;

public class FragmentCoverSummary extends FragmentBase implements
        View.OnClickListener, ModelPublicNovel.ModelPublicNovelListener {
    protected ApiDataStructure.PublicNovel mNovel;
    protected ModelPublicNovel mModelPublicNovel;
    protected EditText mTextPassword;
    TextView mTextViewSummary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        // The arguments must carry a "PublicNovel" novel; onCreateView reads it before anything
        // else.
        mNovel = (ApiDataStructure.PublicNovel) bundle.getParcelable("PublicNovel");

        View rootView = inflater.inflate(R.layout.fragment_novel_cover_summary,
                container, false);

        // Only a require_password value of exactly 1 shows the password form and hides Button01.
        if (mNovel.require_password == 1) {
            Button button;
            TextView textMsg;
            button = (Button) rootView.findViewById(R.id.Button01);
            button.setVisibility(View.GONE);
            textMsg = (TextView) rootView.findViewById(R.id.textMsg);
            textMsg.setVisibility(View.VISIBLE);
            mTextPassword = (EditText) rootView
                    .findViewById(R.id.editTextPassword);
            mTextPassword.setVisibility(View.VISIBLE);
            button = (Button) rootView.findViewById(R.id.buttonSubmitPassword);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }
        mTextViewSummary = (TextView) rootView.findViewById(R.id.novel_cover_summary);
        String summary = mNovel.summary;
        // Newlines are replaced first, so "a\r\nb" becomes "a\r<br>b" and then "a <br>b".
        Pattern p = Pattern.compile("\n");
        Matcher m = p.matcher(summary);
        summary = m.replaceAll("<br>");
        p = Pattern.compile("\r");
        m = p.matcher(summary);
        summary = m.replaceAll(" ");
        
        // Relative topic paths become absolute, so "/topic/detail/id/7" turns into URL_BASE +
        // "topic/detail/id/7" and the link opens against the service.
        p = Pattern.compile("/topic/detail/id/");
        m = p.matcher(summary);
        summary = m.replaceAll(Constants.URL_BASE + "topic/detail/id/");
        Spanned result = Html.fromHtml(summary);
        MovementMethod method = LinkMovementMethod.getInstance();
        mTextViewSummary.setText(result);
        // LinkMovementMethod makes the links in the HTML summary respond to taps.
        mTextViewSummary.setMovementMethod(method);
        mModelPublicNovel = new ModelPublicNovel(getActivity());
        mModelPublicNovel.setListener(this);
        mModelPublicNovel.setData(mNovel);
        return rootView;
    }

    /**
     * パスワード送信ボタンのクリックイベント
     */
    @Override
    public void onClick(View v) {
        // The entered password is posted to the service. Only once it is accepted does the section
        // screen open, with request code 2; a refusal shows a toast. The section list travels
        // through TmpListNovelSectionHolder rather than the intent, and only when the host has one.
        Map<String, String> params = new HashMap<String, String>();
        // The password is sent as the "password" parameter of a POST to api/novel/<id>/password.
        params.put("password", mTextPassword.getText().toString());
        TorneliaApplication.getRequestQueue().add(new ApiRequest<ApiResult>(Request.Method.POST,
                Constants.URL_BASE + "api/novel/" + mNovel.id + "/password", params,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult response) {
                        if (getActivity() == null) return;
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(),
                                NovelSectionActivity.class);
                        // The novel passed on is the model's copy, not mNovel itself.
                        intent.putExtra("PublicNovel", (Parcelable) mModelPublicNovel.getNovelData());
                        // The host must be a NovelBaseActivity or this cast throws.
                        NovelBaseActivity ac = (NovelBaseActivity)getActivity();
                        List<ApiDataStructure.NovelSection> list = ac.getNovelSectionList();
                        if (list != null) {
                            TmpListNovelSectionHolder.setData((ArrayList) list);
                        }
                        ((BaseActivity)getActivity()).myStartActivity(intent, Constants.ANIMATION_TYPE_UPDOWN);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "認証に失敗しました", Toast.LENGTH_SHORT).show();
                    }
                }, null, getActivity()));
    }

    @Override
    public void onSetData(ApiDataStructure.PublicNovel novel) {
    }

    @Override
    public void onSetDataError() {
    }

}
