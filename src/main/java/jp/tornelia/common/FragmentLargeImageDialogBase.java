/*
 * Provides a full-screen image dialog that subclasses specialise through the four abstract
 * methods, which give the fetch, the placeholder test and the server URLs. onCreate reads the
 * editable flag, and onCreateView inflates the layout, sizes the image view to the display and
 * then calls requestAndSetImage, whose response path is expected to call
 * setImageAndButtonVisibility to load the bitmap. Rotation and gallery upload each send a request
 * and, on success, tell the target fragment through OnIllustChangeListener; rotation also
 * refetches the image. mType decides what the upload body contains, and tapping closes the dialog
 * when the image view reports a click.
 */
package jp.tornelia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.MultipartApiRequest;
import jp.tornelia.util.FsHttpImageLoader;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 画面全体に画像を表示するダイアログのベースFragment。
 */
public abstract class FragmentLargeImageDialogBase extends DialogFragment
        implements View.OnClickListener
{
    private static final String TAG = "FragmentImageDialogBase";

    // 各ウィジェット

    protected IllustImageView mImageViewMain;
    protected Button mButtonChange;
    protected Button mButtonDelete;
    protected Button mButtonRotate;

    // データ
    protected Boolean mEditable; // このイラストを表示する人が編集できる人か
    protected String mCurrentImageUrl; // イラスト表示用URL

    // リスナー
    OnIllustChangeListener mImageChangeListener;

    // Request code
    public static final int REQUEST_GALLEY = 3;

    // Type
    protected final int TYPE_NOVEL = 1;
    protected final int TYPE_PROFILE = 2;
    protected final int TYPE_ILLUST = 3;
    /**
     * Stays 0 unless a subclass assigns it; in onActivityResult only TYPE_NOVEL adds the image
     * part to the upload body.
     */
    protected int mType;

    // リスナー
    public interface OnIllustChangeListener
    {
        /**
         * Called from notifyImageChange after a rotate or an upload succeeds.
         */
        public void onImageChange();

        public void onImageDelete();
    }

    // イラストなどの画像をウィジェットに設定する他、変更・削除ボタンを表示しないようにする
    public void setImageAndButtonVisibility(String url)
    {
        // Runs from network callbacks, so mEditable must already be set by onCreate and the
        // buttons found by onCreateView. Both the editable and non-editable paths end with the
        // change and delete buttons hidden; in the editable case the image view's fix() is also
        // called.
        if (!mEditable)
        {
            mButtonChange.setVisibility(View.GONE);
            mButtonDelete.setVisibility(View.GONE);
        }
        else
        {
            if (isDummyImage(url))
            {
                // ダミー画像の場合も、変更・削除ボタンは表示しない
                mButtonDelete.setVisibility(View.GONE);
                mButtonChange.setVisibility(View.GONE);
                mImageViewMain.fix();
            }
            else
            {
                // そうでなくても、変更・削除ボタンは表示しない
                mButtonDelete.setVisibility(View.GONE);
                mButtonChange.setVisibility(View.GONE);
                mImageViewMain.fix();
            }
        }

        // 画像を設定する
        mCurrentImageUrl = url;
        // The callback casts obj to IllustImageView, which matches the view passed as the second
        // argument; a null bitmap leaves whatever the view already shows.
        mImageViewMain.setUrlImage(url, mImageViewMain, false, true, new FsHttpImageLoader.ImageCallback()
        {
            @Override
            public void call(Object obj, Bitmap bitmap)
            {
                if (bitmap != null) {
                    IllustImageView imageViewMainIllust = (IllustImageView) obj;
                    imageViewMainIllust.setImageBitmap(bitmap);
                }
            }
        });
    }

    // 抽象メソッド
    abstract public Boolean isDummyImage(String url);
    abstract public void requestAndSetImage();
    abstract public String getImageChangeUrl();
    abstract public String getImageRotateUrl();

    // 回転リクエストをサーバに送り、そのレスポンスで画像設定をする処理
    public void requestImageRotate()
    {
        // The activity is captured once for the request, while the error callback re-reads
        // getActivity() because the dialog may have been detached by the time the response
        // arrives.
        Activity activity =  getActivity();
        RequestQueue requestQueue = TorneliaApplication.getRequestQueue();

        // サーバに回転をリクエスト
        ApiRequest request = new ApiRequest(Request.Method.GET, getImageRotateUrl() ,null, new Response.Listener<ApiResult>() {
            @Override
            public void onResponse(ApiResult response) {
                // 画像を取り直し、親に画像の変化を伝える
                requestAndSetImage();
                notifyImageChange();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "画像の回転に失敗しました", Toast.LENGTH_SHORT).show();
            }
        },null, activity);

        // IMMEDIATE is Volley's highest priority, so this request is dispatched ahead of
        // lower-priority requests still waiting in the queue.
        request.setPriority(Request.Priority.IMMEDIATE);
        requestQueue.add(request);
    }


    // クラス初期化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // An absent key yields false, which hides the change and delete buttons.
        mEditable = args.getBoolean("editable");

        // STYLE_NO_TITLE with theme 0 removes the dialog's title bar and keeps the default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    // ビューを生成する
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_large_image_dialog, container, false);
        mImageViewMain = (IllustImageView) view.findViewById(R.id.imageViewMainIllust);
        view.setOnClickListener(this);

        // ディスプレイサイズを取得する
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // getActivity() must be non-null here, which holds while the view is created for an
        // attached fragment.
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // The display size becomes the image's layout width and height.
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        // 各ウィジェットの取出し
        mButtonChange = (Button) view.findViewById(R.id.buttonChange);
        mButtonDelete = (Button) view.findViewById(R.id.buttonDelete);

        // イラストを設定して、ディスプレイサイズ考慮
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(displayWidth, displayHeight);
        view.findViewById(R.id.imageViewMainIllust).setLayoutParams(param);

        // イラストをクリックでクローズ
        view.findViewById(R.id.imageViewMainIllust).setOnClickListener(this);

        // Called last, after the buttons are found, because the response path reaches
        // setImageAndButtonVisibility, which touches both buttons and the image view.
        requestAndSetImage();	// イラストを表示する。

        return view;
    }

    @Override
    public void onClick(View v) {
        // Both the root view and the image view route here; the dialog closes only when
        // mImageViewMain.isClick() returns true, so other taps keep it open.
        if (mImageViewMain.isClick()) {
            dismiss();	// ダイアログを閉じる
            return;
        }
    }

    // 画像が変わったことを通知する
    public void notifyImageChange() {
        // Only a target fragment that implements the listener hears about the change; with no
        // target set, nothing is notified.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof OnIllustChangeListener) {
            ((OnIllustChangeListener) targetFragment).onImageChange();
        }

    }

    // 親クラスの処理のみ行う
    public void onActivityResultSimple(int requestCode, int resultCode, Intent data) {
        // Lets a caller run only DialogFragment's own result handling, bypassing the upload logic
        // below.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_GALLEY :
                // Cancelled picks do nothing, and data is only dereferenced after RESULT_OK.
                if (resultCode != Activity.RESULT_OK) break;
                try {
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Decoding also fills opts.outMimeType, which labels the upload part; a stream
                    // that is not a decodable image gives null and a failure toast.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                    if (bitmap == null) {
                        Toast.makeText(getActivity(), "画像のアップロードに失敗しました", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String mimeType = opts.outMimeType;

                    // bitmapをInputStreamへ変換
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.setBoundary(MultipartApiRequest.getBounderString());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The picked image is re-encoded in memory as JPEG at quality 100 before being
                    // sent.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

                    if (mType == TYPE_NOVEL) {
                        // For the novel type the image goes into the part named illustimg, with
                        // the picked URI's path as its file name.
                        builder.addBinaryBody("illustimg", byteArrayInputStream, ContentType.create(mimeType), data.getData().getPath());
                    }

                    HttpEntity httpEntity = builder.build();

                    // プログレスダイアログを表示する
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setMessage("画像をアップロードしています･･･");
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // The user can cancel the progress dialog, but that does not cancel the upload
                    // request.
                    dialog.setCancelable(true);
                    dialog.show();

                    // 画像のアップロードが終わったときにリスナーが呼ばれる
                    MultipartApiRequest request = new MultipartApiRequest(getImageChangeUrl(), httpEntity, new Response.Listener<ApiResult>() {
                        @Override
                        public void onResponse(ApiResult response) {
                            // The progress dialog is dismissed before the activity check, so it
                            // does not stay on screen once the request has ended.
                            dialog.dismiss();

                            if (getActivity() == null) return;

                            // サイズエラーの確認
                            if (response.getApiData() instanceof ApiDataStructure.Message) {
                                ApiDataStructure.Message message = (ApiDataStructure.Message) response.getApiData();
                                if (message.message.equals("isInvalid")) {
                                    Toast.makeText(getActivity(), "画像のサイズが大きすぎます", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // 親に画像の変化を伝える
                            notifyImageChange();
                            // トーストが消えたときにダイアログを閉じる
                            Toast toast = Toast.makeText(getActivity(), "画像のアップロードが完了しました", Toast.LENGTH_SHORT);
                            // The toast's own view is reparented into this frame, so the frame is
                            // detached when the toast is removed, and that detach calls dismiss()
                            // on this dialog.
                            FrameLayout fl = new FrameLayout(getActivity()) {
                                @Override
                                protected void onDetachedFromWindow() {
                                    super.onDetachedFromWindow();
                                    dismiss();
                                }
                            };
                            fl.addView(toast.getView());
                            toast.setView(fl);
                            toast.show();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), "画像のアップロードに失敗しました", Toast.LENGTH_SHORT).show();
                        }
                    }, null, getActivity());
                    RequestQueue requestQueue = TorneliaApplication.getRequestQueue();
                    request.setPriority(Request.Priority.IMMEDIATE);
                    requestQueue.add(request);
                    // Closing here is possible because the picked image was already fully decoded
                    // into the bitmap and copied into the byte array.
                    inputStream.close();
                } catch (IOException e) {
                }
                break;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null until onCreateView has run.
     */
    public IllustImageView getImageViewMain() {
        return mImageViewMain;
    }
}
