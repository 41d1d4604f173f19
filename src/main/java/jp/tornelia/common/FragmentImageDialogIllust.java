/*
 * Full-size image dialog for the illustration belonging to a novel id. Its hooks fetch the novel
 * from the API and show its full image URL, rotate through the manage/novel endpoint and upload
 * replacements through the manage/illust endpoint. The dialog window has a transparent background.
 * The host activity must implement onFragmentCloseListener, which is called when the fragment is
 * destroyed.
 */
package jp.tornelia.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;

public class FragmentImageDialogIllust extends FragmentLargeImageDialogBase {

    /**
     * Id of the novel, read from the "novelId" argument.
     */
    protected int mNovelId;

    /**
     * Host activity, captured in onAttach and called from onDestroy.
     */
    private onFragmentCloseListener closeListener;

    /**
     * Stores the id and the edit flag as arguments so they survive fragment re-creation.
     */
    public static FragmentImageDialogIllust newInstance(int novelId, Boolean editable) {

        FragmentImageDialogIllust fragment = new FragmentImageDialogIllust();

        Bundle bundle = new Bundle();
        bundle.putInt("novelId", novelId);
        bundle.putBoolean("editable", editable);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type is set before the view is created, so the novel image view is used.
        mType = TYPE_NOVEL;
        mNovelId = getArguments().getInt("novelId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // A transparent window background leaves only the image and buttons visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public String getImageRotateUrl() {
        // For id 7 this gives URL_BASE + "manage/novel/edit-novelimg/id/7/rotate/clockwise".
        return Constants.URL_BASE + "manage/novel/edit-novelimg/id/" + String.valueOf(mNovelId) + "/rotate/clockwise";
    }

    @Override
    public void requestAndSetImage() {

        RequestQueue queue = TorneliaApplication.getRequestQueue();

        // Fetches the novel record and parses it as PublicNovel to reach its image URLs.
        ApiRequest request = new ApiRequest(Request.Method.GET,
                Constants.URL_BASE + "api/novel/" + String.valueOf(mNovelId),
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult result) {
                        ApiDataStructure.PublicNovel novel = (ApiDataStructure.PublicNovel)result.getApiData();
                        // Nothing is shown when the novel or its image set is absent; the full
                        // entry itself is not checked.
                        if (novel != null && novel.novel_images != null) {
                            setImageAndButtonVisibility(novel.novel_images.full.url);
                        }
                    }
                },
                new Response.ErrorListener() {

                    // Load errors are ignored, so the image view stays empty and the buttons keep
                    // their layout state.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                ApiDataStructure.PublicNovel.class,
                getActivity());

        queue.add(request);
    }

    @Override
    public Boolean isDummyImage(String url) {

        // A URL containing "images/novel_" counts as the placeholder image.
        if (url.indexOf("images/novel_") == -1) {
            return false;
        }
        return true;
    }

    @Override
    public String getImageChangeUrl() {
        // Uploads go to the illustration manage path, while rotation goes to the novel manage
        // path.
        return Constants.URL_BASE + "manage/illust/edit-illustimg/id/" + mNovelId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // closeListener is set in onAttach, which runs before this.
        closeListener.onFragmentClose();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement onFragmentCloseListener fails here with
        // ClassCastException.
        closeListener = (onFragmentCloseListener) activity;
    }

    public interface onFragmentCloseListener {
        public void onFragmentClose();
    }
}
