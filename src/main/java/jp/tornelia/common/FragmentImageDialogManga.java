/*
 * Image dialog for a manga cover, keyed by a novel id. It reuses the novel API fetch and
 * placeholder rule of the illustration dialog, but sends rotation and uploads to the manage/manga
 * endpoints. There is no onCreateDialog override, so the dialog window stays at its default, with
 * the novel image view chosen by TYPE_NOVEL.
 */
package jp.tornelia.common;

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

public class FragmentImageDialogManga extends FragmentImageDialogBase {

    /**
     * Id of the manga's novel record, read from the "novelId" argument.
     */
    protected int mNovelId;

    public static FragmentImageDialogManga newInstance(int novelId, Boolean editable) {

        FragmentImageDialogManga fragment = new FragmentImageDialogManga();

        Bundle bundle = new Bundle();
        bundle.putInt("novelId", novelId);
        bundle.putBoolean("editable", editable);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, which selects the image view by type.
        mType = TYPE_NOVEL;
        mNovelId = getArguments().getInt("novelId");
    }


    @Override
    public String getImageRotateUrl() {
        // For id 9 this gives URL_BASE + "manage/manga/edit-novelimg/id/9/rotate/clockwise".
        return Constants.URL_BASE + "manage/manga/edit-novelimg/id/" + String.valueOf(mNovelId) + "/rotate/clockwise";
    }

    @Override
    public void requestAndSetImage() {

        RequestQueue queue = TorneliaApplication.getRequestQueue();

        // Reads the manga through the novel API and parses it as PublicNovel.
        ApiRequest request = new ApiRequest(Request.Method.GET,
                Constants.URL_BASE + "api/novel/" + String.valueOf(mNovelId),
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult result) {
                        ApiDataStructure.PublicNovel novel = (ApiDataStructure.PublicNovel)result.getApiData();
                        // The image is only set when the novel and its image set are present.
                        if (novel != null && novel.novel_images != null) {
                            setImageAndButtonVisibility(novel.novel_images.full.url);
                        }
                    }
                },
                new Response.ErrorListener() {

                    // Load errors are ignored, leaving the image view empty.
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

        // A URL containing "images/novel_" counts as the placeholder, which offers only Change.
        if (url.indexOf("images/novel_") == -1) {
            return false;
        }
        return true;
    }

    @Override
    public String getImageChangeUrl() {
        // Uploads use the same manga path as rotation, without the rotate suffix.
        return Constants.URL_BASE + "manage/manga/edit-novelimg/id/" + mNovelId;
    }
}
