/*
 * Shows the tag list of an illustration and lets the user edit, add or lock its tags, reusing the
 * novel tag fragment's fields (mNovel, mAdapter, mIsSelf, mSelfManageFlg). A tapped tag row or add
 * row opens a FragmentWebDialog on the matching edit page. The lock-all row sends a PUT to the
 * novel API instead and hands the returned novel to the IllustBaseActivity. Closing the dialog
 * also makes that activity reload its "tag" section, so the host activity must be an
 * IllustBaseActivity.
 */
package jp.tornelia.common;

import android.content.DialogInterface;
import android.view.View;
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
import jp.tornelia.module.illust.IllustBaseActivity;

public class FragmentIllustTag extends FragmentNovelTag {

    /**
     * Runs when a dialog reporting to this fragment closes, so the host reloads its tag section
     * after any web edit; the cast fails with ClassCastException on any other host activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        ((IllustBaseActivity) getActivity()).refresh("tag");
    }

    /**
     * Row click handler that chooses between editing, adding and lock toggling from the row type
     * of the adapter item at the clicked position.
     */
    class ImageviewActionClickLister implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A viewer who is neither the owner nor in manage mode can change nothing while all
            // tags are locked (flag value 1).
            if (!mIsSelf && !mSelfManageFlg && mNovel.is_all_tags_locked == 1) {
                return;
            }

            // The row position must have been stored as an Integer tag on the clicked view; any
            // other tag type fails this cast.
            Integer position = (Integer) v.getTag();
            FragmentNovelTag.TagInfo tagInfo = mAdapter.getItem(position);

            switch (tagInfo.mRowType) {
                case TAG:
                    // The same viewers also cannot edit a single tag whose own lock flag is 1.
                    if (!mIsSelf && !mSelfManageFlg && tagInfo.mTag.is_locked == 1) {
                        return;
                    }
                    // Manage mode uses the manage path; for novel 12 and tag 5 this gives URL_BASE
                    // + "manage/novel/tag-update/id/12/tagid/5", otherwise URL_BASE +
                    // "novel/12/tag/update/id/5".
                    String tagUpdataUrl = mSelfManageFlg ?
                            Constants.URL_BASE + "manage/novel/tag-update/id/" + mNovel.id + "/tagid/" + tagInfo.mTag.id : Constants.URL_BASE + "novel/" + mNovel.id + "/tag/update/id/" + tagInfo.mTag.id;
                    // Pairs page query suffixes with the completion messages handed to the web
                    // dialog, one entry for an update and one for a delete.
                    HashMap<String, String> updateTabMap = new HashMap<>();
                    updateTabMap.put("?frm=update-tag", "タグを更新しました");
                    updateTabMap.put("?frm=delete-tag", "タグを削除しました");
                    FragmentWebDialog.newInstance(FragmentIllustTag.this, tagUpdataUrl, updateTabMap).show(getChildFragmentManager(), "dialog");
                    break;

                case ADD:
                    // Adding uses the same edit page with "new" in place of a tag id.
                    String tagAddUrl = mSelfManageFlg ?
                            Constants.URL_BASE + "manage/novel/tag-update/id/" + mNovel.id + "/tagid/new" : Constants.URL_BASE + "novel/" + mNovel.id + "/tag/update/id/new";
                    // Only the update suffix is given, since the add page does not offer a delete.
                    HashMap<String, String> addTabMap = new HashMap<>();
                    addTabMap.put("?frm=update-tag", "タグを追加しました");
                    FragmentWebDialog.newInstance(FragmentIllustTag.this, tagAddUrl, addTabMap).show(getChildFragmentManager(), "dialog");
                    break;

                case LOCK_ALL:
                    // Toggles the flag: 1 becomes 0, and any other value becomes 1.
                    int nextValue = mNovel.is_all_tags_locked == 1 ? 0 : 1;
                    RequestQueue queue = TorneliaApplication.getRequestQueue();
                    Map<String, String> params = new HashMap<>();
                    params.put("is_all_tags_locked", String.valueOf(nextValue));
                    // The PUT goes to the novel API resource and carries only the new lock value.
                    String url = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id);
                    queue.add(new ApiRequest(Request.Method.PUT,
                            url,
                            params,
                            new Response.Listener<ApiResult>() {
                                @Override
                                public void onResponse(ApiResult result) {
                                    // The response is parsed as the PublicNovel class passed
                                    // below, and the updated novel replaces the activity's copy so
                                    // the lock state redraws.
                                    ApiDataStructure.PublicNovel novel = (ApiDataStructure.PublicNovel)result.getApiData();
                                    ((IllustBaseActivity) getActivity()).refresh(novel, "tag");
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On failure the lock flag in mNovel is left as it was, so the
                                    // next tap tries the same change again.
                                    Toast.makeText(getActivity(), "タグの設定に失敗しました。時間を置いてお試しください", Toast.LENGTH_SHORT).show();
                                }
                            },
                            ApiDataStructure.PublicNovel.class,
                            getActivity()));
                    break;
                default:
                    break;
            }
        }
    }

}
