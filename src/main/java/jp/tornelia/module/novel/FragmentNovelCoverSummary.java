/*
 * Adds two actions to the shared cover summary screen: start reading the novel, and unlock a
 * password-protected novel. One click handler serves both buttons. The password button posts the
 * typed password to the novel's password endpoint, and a success reloads the novel model. When
 * newly delivered novel data has a different require_password value, the cover activity is closed
 * and reopened with that data so the screen is rebuilt in its unlocked state. mModelPublicNovel,
 * mNovel and mTextPassword are shared state from the base class.
 */
package jp.tornelia.module.novel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentCoverSummary;
import jp.tornelia.models.TmpListNovelSectionHolder;

public class FragmentNovelCoverSummary extends FragmentCoverSummary {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Button01 becomes the read button. This fragment is its listener and its label is
        // replaced with the novel-specific text.
        Button playButton = (Button)view.findViewById(R.id.Button01);
        playButton.setOnClickListener(this);
        playButton.setText(R.string.cover_summary_novel);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Any click other than the password submit button is treated as "start reading".
        if(v.getId() != R.id.buttonSubmitPassword) {
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), NovelSectionActivity.class);
            intent.putExtra("PublicNovel", (Parcelable) mModelPublicNovel.getNovelData());

            List<ApiDataStructure.NovelSection> sections = ((NovelBaseActivity) getActivity()).getNovelSectionList();
            // Sections are cached in TmpListNovelSectionHolder only if the host has already loaded
            // them. When they are null the holder is left unchanged.
            if(sections != null){
                TmpListNovelSectionHolder.setData((ArrayList)sections);
            }

            ((BaseActivity) getActivity()).myStartActivity(intent, Constants.ANIMATION_TYPE_UPDOWN);
        }else {

            ((BaseActivity)getActivity()).hideKeyBoard();
            RequestQueue queue = TorneliaApplication.getRequestQueue();
            // The password is sent as typed, including an empty string, as the form field
            // "password".
            String inputPassword = mTextPassword.getText().toString();

            Map<String,String> params = new HashMap<>();
            params.put("password",inputPassword);

            String url = Constants.URL_BASE + "api/novel/" + mNovel.id + "/password";
            // Each role gets its own HttpPostResponseListener instance. onResponse handles success
            // and onErrorResponse handles failure.
            ApiRequest request = new ApiRequest(
                    Request.Method.POST,
                    url,
                    params,
                    new HttpPostResponseListener(),
                    new HttpPostResponseListener(),
                    null, // class
                    getActivity()
            );
            queue.add(request);
        }
    }

    @Override
    public void onSetData(ApiDataStructure.PublicNovel novel) {
        // パスワード認証が成功した場合、ステータスが異なる
        if(novel != null && mNovel.require_password != novel.require_password){
            // Reached only when the reloaded novel's require_password differs from the current
            // one, for example true before unlocking and false after. The new data replaces mNovel
            // before it is put into the intent.
            mNovel = novel;
            // The current cover activity is finished and a new NovelCoverActivity is started with
            // the updated novel, rather than updating views in place.
            getActivity().finish();
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), NovelCoverActivity.class);
            intent.putExtra("PublicNovel",(Parcelable)mNovel);
            ((BaseActivity)getActivity()).myStartActivity(intent);
        }
    }

    /**
     * Load errors are ignored here, and the screen stays as it was.
     */
    @Override
    public void onSetDataError() {

    }

    public class HttpPostResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener {
        @Override
        public void onResponse(ApiResult response){
            // The response can arrive after the fragment has left its activity. Without this check
            // the Toast and reload would run with no context.
            if (getActivity() == null) return;
            Toast.makeText(FragmentNovelCoverSummary.this.getActivity(),"パスワード認証に成功しました",Toast.LENGTH_SHORT).show();
            // The model is reloaded so the novel's data reflects the accepted password.
            mModelPublicNovel.reloadData();
        }

        @Override
        public void onErrorResponse(VolleyError error){
            if (getActivity() == null) return;
            Toast.makeText(FragmentNovelCoverSummary.this.getActivity(),"認証に失敗しました",Toast.LENGTH_SHORT).show();
        }
    }
}
