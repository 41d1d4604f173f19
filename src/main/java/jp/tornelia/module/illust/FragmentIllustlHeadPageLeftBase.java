/*
 * Builds the left header panel of an illustration page from the "PublicNovel" and "manageSelfFlg"
 * fragment arguments: the title, the thumbnail, and the favorite and like toggles. In
 * onCreateView, the favorite and like models are created only outside manage mode. Each gets a
 * change listener that sets its icon's background alpha, and each starts fetching its current
 * state. A ModelPublicNovel is then given the novel, and its onSetData callback loads the
 * full-size image into the thumbnail. Clicks go through onClick, which leaves the thumbnail action
 * to subclasses. The image dialog callbacks either reload the novel data, or send a delete request
 * and reload once it succeeds.
 */
package jp.tornelia.module.illust;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.FragmentBase;
import jp.tornelia.common.FragmentImageDialogBase;
import jp.tornelia.common.IllustHeaderImageView;
import jp.tornelia.models.FavoriteBase;
import jp.tornelia.models.FavoriteNovel;
import jp.tornelia.models.ModelPublicNovel;
import jp.tornelia.models.NovelLike;
import jp.tornelia.util.FsHttpImageLoader;

/**
 * 作品ヘッダー部分(左上部分)<br>
 * サムネイルクリック時の処理はサブクラスで実装する。
 */
public abstract class FragmentIllustlHeadPageLeftBase extends FragmentBase implements
                                                                           View.OnClickListener,
                                                                           FragmentImageDialogBase.OnImageChangeListener,
                                                                           ModelPublicNovel.ModelPublicNovelListener {

    /**
     * Background alpha for the favorite and like icons, on the 0–255 scale: 255 draws the
     * background fully opaque, and 50 leaves it faint.
     */
    private static final int ALPHA_ACTIVE = 255;
    private static final int ALPHA_INACTIVE = 50;

    protected static final int REQUEST_CODE = 11;

    RelativeLayout mLinearLayoutNovelHead;
    TextView mTextViewTitle;
    ImageView mImageViewFavorite;
    ImageView mImageViewLike;
    IllustHeaderImageView mImageViewThumb;
    /**
     * Holds the novel shown in the header. It is the source of the thumbnail through onSetData,
     * and it also supplies the id used by onImageDelete.
     */
    protected ModelPublicNovel mModelPublicNovel;
    protected Boolean mManageSelfFlg = false;

    /**
     * Both models stay null in manage mode, because onCreateView only creates them in the other
     * branch; onClick checks for null before using them.
     */
    private FavoriteNovel mNovelFavorite;
    private NovelLike     mNovelLike;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment must be created with arguments that carry a "PublicNovel" parcelable,
        // because novel.title and novel.id are dereferenced below. A missing "manageSelfFlg" reads
        // as false, which gives the non-manage layout.
        Bundle args = getArguments();
        mManageSelfFlg = args.getBoolean("manageSelfFlg");
        ApiDataStructure.PublicNovel novel = args.getParcelable("PublicNovel");

        View view = inflater.inflate(R.layout.fragment_illust_head_left, container, false);
        mLinearLayoutNovelHead = (RelativeLayout)view.findViewById(R.id.linear_layout_novel_head);
        // The header layout is registered as a click target, but its id matches no case in
        // onClick, so its clicks fall to the default branch.
        mLinearLayoutNovelHead.setOnClickListener(this);
        mTextViewTitle = (TextView)view.findViewById(R.id.novel_title);
        mImageViewThumb = (IllustHeaderImageView)view.findViewById(R.id.novel_thumb_url);
        mTextViewTitle.setText(novel.title);
        mImageViewFavorite = (ImageView)view.findViewById(R.id.imageviewFavorite);
        mImageViewLike = (ImageView)view.findViewById(R.id.imageviewLike);

        mImageViewThumb.setOnClickListener(this);
        mImageViewThumb.setColorFilter(0x666666FF, PorterDuff.Mode.DST_OUT);

        // In manage mode the favorite and like rows are removed from the layout, and the models
        // behind them are never created.
        if (mManageSelfFlg) {
            // 自分の管理画面
            // TODO 「お気に入り」とか「いいね」は自分の所有作品は使用出来なくする？現状は非表示
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.linerLayoutFavorite);
            layout.setVisibility(View.GONE);
            layout = (LinearLayout) view.findViewById(R.id.linerLayoutLike);
            layout.setVisibility(View.GONE);
        } else {
            // 自分の管理画面以外
            mImageViewFavorite.setOnClickListener(this);
            mImageViewLike.setOnClickListener(this);
            mNovelFavorite = new FavoriteNovel(getActivity(), novel.id);
            mNovelFavorite.setOnChangeListener(new FavoriteBase.onChageFavoriteStateListener() {
                @Override
                public void onChangeState(Boolean currentStatus) {
                    // A true status from the favorite model draws the favorite background at full
                    // alpha, and a false status draws it faint. invalidate makes the icon redraw
                    // with the new alpha.
                    if (currentStatus) {
                        mImageViewFavorite.getBackground().setAlpha(ALPHA_ACTIVE);
                        mImageViewFavorite.invalidate();
                    } else {
                        mImageViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
                        mImageViewFavorite.invalidate();
                    }

                }
            });

            mNovelLike = new NovelLike(getActivity(), novel.id);

            mNovelLike.setOnChangeListener(new NovelLike.onChageLikeStateListener() {
                @Override
                public void onChangeState(Boolean currentLikeStatus) {
                    if (currentLikeStatus) {
                        mImageViewLike.getBackground().setAlpha(ALPHA_INACTIVE);
                        mImageViewLike.invalidate();
                    } else {
                        mImageViewLike.getBackground().setAlpha(ALPHA_ACTIVE);
                        mImageViewLike.invalidate();
                    }
                }
            });

            // Both icons start faint until setCurrentStatus reports the real state through the
            // listeners registered above. The listeners are set before those calls, so a quick
            // reply still reaches them.
            mImageViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
            mImageViewLike.getBackground().setAlpha(ALPHA_INACTIVE);
            mImageViewFavorite.invalidate();
            mImageViewLike.invalidate();

            // お気に入り・いいねの初期状態を受け取る処理開始。結果が受け取れたらバックグランドの色変え
            mNovelFavorite.setCurrentStatus();
            mNovelLike.setCurrentStatus();
        }

        // The listener is registered before setData, so any onSetData callback that setData
        // triggers reaches this fragment.
        mModelPublicNovel = new ModelPublicNovel(getActivity());
        mModelPublicNovel.setListener(this);
        mModelPublicNovel.setData(novel);
        return view;
    }

    @Override
    public void onSetData(ApiDataStructure.PublicNovel novel) {
        // Nothing is drawn when the novel or its novel_images is null. The full image URL's
        // hashCode is passed as the load tag, and the callback replaces the bitmap only when it is
        // non-null, so a failed load keeps whatever the thumbnail already shows.
        if (novel != null) {
            if (novel.novel_images != null) {
                mImageViewThumb.setUrlImage(
                       novel.novel_images.full.url,
                       novel.novel_images.full.url.hashCode(),
                       false, true, new FsHttpImageLoader.ImageCallback() {
                            @Override
                            public void call(Object callbackTag, Bitmap bitmap) {
                                if (bitmap != null) {
                                    mImageViewThumb.setImageBitmap(bitmap);
                                }
                            }
                        });
            }
        }
    }

    /**
     * A load error is ignored, and the thumbnail keeps its current image.
     */
    @Override
    public void onSetDataError() {
    }

    /**
     * Each subclass decides what a thumbnail tap does.
     */
    public abstract void onClickThumb();

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.novel_thumb_url:
                onClickThumb();
                break;
            case R.id.imageviewFavorite:
                // Favorite and like need a logged-in member. Guests only get a short toast, and no
                // request is made.
                if (!TorneliaApplication.isLogin()) {
                    Toast.makeText(getActivity(), "会員のみが利用できます", Toast.LENGTH_SHORT).show();
                } else {
                    if (mNovelFavorite != null) {
                        mNovelFavorite.toggleFavoriteStatus();
                    }
                }
                break;
            case R.id.imageviewLike:
                if (!TorneliaApplication.isLogin()) {
                    Toast.makeText(getActivity(), "会員のみが利用できます", Toast.LENGTH_SHORT).show();
                } else {
                    if (mNovelLike != null) {
                        mNovelLike.doLike();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the thumbnail's bitmap when the fragment leaves its activity.
        mImageViewThumb.setImageBitmap(null);
    }


    @Override
    public void onImageChange() {
        // Called after the image dialog changes the image. Reloading the model is what leads
        // onSetData to load the new image into the thumbnail.
        mModelPublicNovel.reloadData();
    }

    @Override
    public void onImageDelete() {
        // 画像を削除
        ApiDataStructure.PublicNovel novelData = mModelPublicNovel.getNovelData();

        RequestQueue queue = TorneliaApplication.getRequestQueue();
        // The delete endpoint is addressed by the id of the novel currently held in
        // mModelPublicNovel. For example, id 42 produces a GET to URL_BASE +
        // "manage/illust/delete/id/42".
        final String url = Constants.URL_BASE + "manage/illust/delete/id/" + novelData.id;

        ApiRequest req = new ApiRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult response) {
                        // The reply can arrive after the fragment has left its activity; returning
                        // early then avoids a toast with a null context.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(),"画像を削除しました", Toast.LENGTH_LONG).show();
                        // After a successful delete, the model is reloaded so the header shows the
                        // image state from the server.
                        mModelPublicNovel.reloadData();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(),"画像の削除に失敗しました", Toast.LENGTH_LONG).show();
                    }
                },null,
                getActivity());

        // IMMEDIATE priority puts this request ahead of lower-priority requests waiting in the
        // shared queue.
        req.setPriority(Request.Priority.IMMEDIATE);
        queue.add(req);
    }
}
