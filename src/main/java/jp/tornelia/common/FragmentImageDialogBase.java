/*
 * Base dialog for viewing one image and, when editable, changing, rotating or deleting it.
 * Subclasses set mType in onCreate and supply the fetch logic and the change and rotate endpoints.
 * onCreate reads the "editable" argument. onCreateView picks the image view by type, wires the
 * buttons and calls requestAndSetImage, which must end by calling setImageAndButtonVisibility with
 * the image URL. A change opens the system image picker; onActivityResult decodes the picked
 * image, re-encodes it as JPEG and uploads it as multipart. A successful upload or rotation
 * re-fetches the image and notifies the target fragment.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.MultipartApiRequest;
import jp.tornelia.api.VolleyHelper;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class FragmentImageDialogBase extends DialogFragment {
    private static final String TAG = "FragmentImageDialogBase";

    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    public static final int REQUEST_GALLEY = 3;
    /**
     * Type values decide which image view is used and which multipart field name the upload gets.
     */
    final protected int TYPE_NOVEL = 1;
    final protected int TYPE_PROFILE = 2;

    /**
     * Set by subclasses in onCreate, which runs before onCreateView reads it.
     */
    protected int mType;
    protected Boolean mEditable;
    protected NetworkImageView mImageViewMain;
    protected Button mButtonChange;
    protected Button mButtonRotate;
    protected Button mButtonDelete;
    /**
     * The last URL passed to setImageAndButtonVisibility.
     */
    protected String mCurrentImageUrl;
    OnImageChangeListener mImageChangeListener;

    /**
     * Must load or resolve the current image and pass its URL to setImageAndButtonVisibility.
     */
    public abstract void requestAndSetImage();
    public abstract Boolean isDummyImage(String url);

    public abstract String getImageChangeUrl();
    public abstract String getImageRotateUrl();

    /**
     * Implemented by the target fragment to hear about image changes and deletion requests.
     */
    public interface OnImageChangeListener {
        void onImageChange();
        void onImageDelete();
    }

    /**
     * A read-only dialog hides every button, a placeholder image offers only Change, and a real
     * image offers all three.
     */
    public void setImageAndButtonVisibility(String url) {

        if (!mEditable) {
            mButtonChange.setVisibility(View.GONE);
            mButtonRotate.setVisibility(View.GONE);
            mButtonDelete.setVisibility(View.GONE);
        } else if (isDummyImage(url)) {
            mButtonRotate.setVisibility(View.GONE);
            mButtonDelete.setVisibility(View.GONE);
            mButtonChange.setVisibility(View.VISIBLE);
        } else {
            mButtonRotate.setVisibility(View.VISIBLE);
            mButtonDelete.setVisibility(View.VISIBLE);
            mButtonChange.setVisibility(View.VISIBLE);
        }

        mCurrentImageUrl = url;
        // The shared ImageLoader fetches and caches the URL for the NetworkImageView.
        mImageViewMain.setImageUrl(
                url,
                VolleyHelper.getImageLoader());
    }

    /**
     * Sends a GET with no parameters and no response class to the subclass rotate URL; on success
     * it re-fetches the image and notifies the target fragment.
     */
    public void requestImageRotate() {
        RequestQueue queue = TorneliaApplication.getRequestQueue();
        ApiRequest cwRequest = new ApiRequest(Request.Method.GET,
                getImageRotateUrl(),
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult result) {
                        requestAndSetImage();
                        notifyImageChange();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog may already be detached when the response arrives, and a
                        // toast needs a context.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "画像の回転に失敗しました", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                null,
                this.getActivity());

        // IMMEDIATE priority puts this ahead of queued image or list requests.
        cwRequest.setPriority(Request.Priority.IMMEDIATE);
        queue.add(cwRequest);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, as every factory does; a missing "editable" key reads as false.
        mEditable = getArguments().getBoolean("editable");
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image_dialog, container, false);

        // Any type other than TYPE_NOVEL falls back to the profile image view.
        if (mType == TYPE_NOVEL) {
            mImageViewMain = (NetworkImageView)view.findViewById(R.id.imageViewMainNovel);
        } else {
            mImageViewMain = (NetworkImageView)view.findViewById(R.id.imageViewMainProfile);
        }
        mImageViewMain.setVisibility(View.VISIBLE);

        mButtonChange = (Button)view.findViewById(R.id.buttonChange);
        mButtonRotate = (Button)view.findViewById(R.id.buttonRotate);
        mButtonDelete = (Button)view.findViewById(R.id.buttonDelete);

        // In a read-only dialog the buttons get no listeners and setImageAndButtonVisibility hides
        // them.
        if (mEditable) {
            mButtonChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    intent = new Intent();
                    // Asks for any image type; the pick returns to onActivityResult with
                    // REQUEST_GALLEY.
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_GALLEY);
                }
            });

            mButtonRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestImageRotate();
                }
            });

            mButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnImageChangeListener)getTargetFragment()).onImageDelete();
                    dismiss();
                }
            });
        }

        // Starts the first load; the buttons stay in their layout state until the image URL
        // arrives.
        requestAndSetImage();

        return view;
    }

    /**
     * Does nothing when no target fragment is set or the target does not implement the listener.
     */
    public void notifyImageChange() {

        Fragment targetFragment = getTargetFragment();

        if (targetFragment instanceof OnImageChangeListener) {
            ((OnImageChangeListener) targetFragment).onImageChange();
        }
    }

    /**
     * Passes the result straight to the Fragment implementation, so the upload handling below does
     * not run.
     */
    public void onActivityResultSimple(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_GALLEY:
                // A cancelled pick returns without uploading.
                if (Activity.RESULT_OK != resultCode) {
                    break;
                }
                InputStream inputStream;
                try {
                    // data is only read after RESULT_OK, so a picked content Uri is expected here.
                    inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // A full decode both checks that the pick is a readable image and provides the
                    // bitmap to upload; null means it is not.
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                    if (bitmap == null) {
                        Toast.makeText(getActivity(), "画像のアップロードに失敗しました", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The part's content type is the MIME type found while decoding the picked
                    // file.
                    String content_type  = opts.outMimeType;

                    MultipartEntityBuilder mpEntityBuilder = MultipartEntityBuilder.create();
                    // Uses the boundary string that MultipartApiRequest provides.
                    mpEntityBuilder.setBoundary(MultipartApiRequest.getBounderString());

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Re-encodes the whole decoded bitmap as JPEG at quality 100 into memory, so
                    // the upload is sent from this byte array rather than the original stream.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    InputStream bis = new ByteArrayInputStream(bos.toByteArray());
                    // The field name is "novelimg" for novel images and "profimg" for profile
                    // images.
                    if (mType == TYPE_NOVEL) {
                        mpEntityBuilder.addBinaryBody("novelimg", bis, ContentType.create(content_type), data.getData().getPath());
                    } else {
                        mpEntityBuilder.addBinaryBody("profimg", bis, ContentType.create(content_type), data.getData().getPath());
                    }

                    final HttpEntity httpEntity = mpEntityBuilder.build();

                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setMessage("画像をアップロードしています･･･");
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Cancelling only closes the spinner; the queued upload still runs.
                    dialog.setCancelable(true);
                    dialog.show();

                    MultipartApiRequest multiRequest = new MultipartApiRequest(
                            getImageChangeUrl(),
                            httpEntity,
                            new Response.Listener<ApiResult>() {
                                @Override
                                public void onResponse(ApiResult result) {
                                    // After the upload the stored image is fetched again, and the
                                    // local bitmap is shown at once so the view is not blank in
                                    // the meantime.
                                    dialog.dismiss();
                                    requestAndSetImage();
                                    notifyImageChange();
                                    mImageViewMain.setImageBitmap(bitmap);
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "画像のアップロードが完了しました", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    dialog.dismiss();
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "画像のアップロードに失敗しました", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            null,
                            getActivity());

                    final RequestQueue queue = TorneliaApplication.getRequestQueue();
                    multiRequest.setPriority(Request.Priority.IMMEDIATE);
                    queue.add(multiRequest);
                    // The picked stream is closed only after queuing, since the upload body
                    // already holds the encoded bytes.
                    inputStream.close();

                } catch (IOException e) {
                }
                break;
            default:
                break;
        }
    }
}
