/*
 * Read-only preview of a manga page image, given either as a URL or path string or as a content
 * Uri. URL input goes through setImageAndButtonVisibility; Uri input is decoded locally, and
 * downsampled when large, then set as a bitmap. Both endpoint hooks return null, so no change or
 * rotation request has a target. The dialog window is transparent, and the host activity must
 * implement onFragmentCloseListener, which is called when the fragment is destroyed.
 */
package jp.tornelia.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

import jp.tornelia.module.manga.manage.ManageMangaSectionEditBaseActivity;

public class FragmentImageDialogMangaDraftEdit extends FragmentLargeImageDialogBase {

    /**
     * Image URL or path, set only when mIsUrl is true; mUri is set only otherwise.
     */
    protected String mPath;
    private Uri mUri;
    private Boolean mIsUrl;
    private String mFileName;
    private onFragmentCloseListener closeListener;

    /**
     * Stores the URL without an "editable" key, which reads as false.
     */
    public static FragmentImageDialogMangaDraftEdit newInstance(String url) {
        FragmentImageDialogMangaDraftEdit fragment = new FragmentImageDialogMangaDraftEdit();
        Bundle bundle = new Bundle();
        bundle.putString("path", url);
        bundle.putBoolean("isUrl", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores the path as a URL-type image with editing turned off.
     */
    public static FragmentImageDialogMangaDraftEdit newInstance(String path, Boolean isAsset) {

        FragmentImageDialogMangaDraftEdit fragment = new FragmentImageDialogMangaDraftEdit();

        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putBoolean("isUrl", true);
        bundle.putBoolean("editable", false);
        fragment.setArguments(bundle);

        return fragment;

    }

    /**
     * A local content Uri is decoded as a bitmap instead of being loaded by URL.
     */
    public static FragmentImageDialogMangaDraftEdit newInstance(Uri uri) {

        FragmentImageDialogMangaDraftEdit fragment = new FragmentImageDialogMangaDraftEdit();

        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        bundle.putBoolean("isUrl", false);
        bundle.putBoolean("editable", false);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = TYPE_NOVEL;
        mIsUrl = getArguments().getBoolean("isUrl");

        // Only the field matching the argument flag is filled; the other stays null.
        if (mIsUrl) {
            mPath = getArguments().getString("path");
        } else {
            mUri = getArguments().getParcelable("uri");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public String getImageRotateUrl() {
        // There is no rotate endpoint for a draft image.
        return null;
    }

    @Override
    public void requestAndSetImage() {
        // A URL goes through the shared path that also sets the button visibility.
        if (mIsUrl) {
            setImageAndButtonVisibility(mPath);
        } else {
            Uri drawUri = mUri;
            // Decoding is skipped while the image view does not exist yet.
            if (getImageViewMain() != null) {
                try {
                    // The host must be a ManageMangaSectionEditBaseActivity, or this cast fails.
                    ContentResolver cr = ((ManageMangaSectionEditBaseActivity)getActivity()).getContentResolver();
                    InputStream is = cr.openInputStream(drawUri);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The size is read first, then the stream is opened again for the sampled decode.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, opts);
                    is.close();
                    is = cr.openInputStream(drawUri);
                    opts.inJustDecodeBounds = false;
                    // Samples when both sides exceed 2048 or either side exceeds 4096: 3000x3000
                    // gives 2, a 1500-wide, 5000-tall page gives 4, and a 1000-wide, 5000-tall
                    // page gives 2 because it is not wider than 1400.
                    if ((2048 < opts.outHeight && 2048 < opts.outWidth) || 4096 < opts.outHeight || 4096 < opts.outWidth) {
                        if (4000 < opts.outHeight && 1400 < opts.outWidth) {
                            opts.inSampleSize = 4;
                        } else {
                            opts.inSampleSize = 2;
                        }
                    }
                    // RGB_565 stores 2 bytes per pixel, half of ARGB_8888, and drops the alpha
                    // channel.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inPurgeable = true;

                    Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
                    getImageViewMain().setImageBitmap(bm);
                } catch (IOException e) {
                    // An unreadable Uri only logs the stack trace and leaves the image unset.
                    e.printStackTrace();
                }
            }
        }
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
        // There is no upload endpoint for a draft image.
        return null;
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
