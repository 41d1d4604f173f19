/*
 * Builds and uploads a new illust. It takes an image Uri from the "extra_uri" extra, shows it as a
 * thumbnail, and collects a title, a summary and a tweet flag. If a "PublicNovel" extra is
 * present, its title, summary and enable_tweet are used to prefill the form. onResume fetches the
 * account's Twitter info, which toggleTwitter needs before it lets the flag change. Saving asks
 * for confirmation, then posts a multipart body to the illust API. HttpPostResponseListener closes
 * the screen with a refresh result on success, or keeps it open with an error toast.
 */
package jp.tornelia.module.illust.manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.MultipartApiRequest;
import jp.tornelia.common.BaseActivity;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ManageIllustAddActivity extends BaseActivity {

    private EditText mEditTextTitle;
    private EditText mEditTextSummary;
    /**
     * Stays null when no "PublicNovel" extra is given. In that case the form starts empty and the
     * tweet button starts dimmed.
     */
    ApiDataStructure.PublicNovel mNovel;
    private Boolean mIsEdit;
    private Uri mUri;
    /**
     * Last path segment of the Uri. It is sent as the file name of the uploaded image part.
     */
    private String mFileName;
    private ImageView mThumb;
    private ImageButton mButtonTwitter;
    /**
     * Decides whether the save sends enable_tweet "1" or "0".
     */
    private Boolean mTwitterEnable = false;
    private ApiDataStructure.TwitterInfo mTwitterInfo;

    /**
     * Background alpha levels for the tweet button on a 0–255 scale: hidden, dimmed and
     * highlighted.
     */
    final private int ALPHA_TWITTER_NONE = 0; 
    final private int ALPHA_TWITTER_DISABLED = 50; 
    final private int ALPHA_TWITTER_ENABLED = 250; 

    public ManageIllustAddActivity(){
    }

	@Override
	public Boolean isAdEnabled() {
		return false;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_common, menu);
        return true;
    }

	@Override
	protected void doOnResume() {
		promptLoginIfNologin();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_manage_illust_add);
        
        Intent intent = getIntent();
        // The caller must put the image Uri under "extra_uri". Its path is used only for the file
        // name; the image itself is read through the ContentResolver.
        mUri = (Uri) getIntent().getExtras().get("extra_uri");
        String filePath = mUri.getPath();
        File f = new File(filePath);
        mFileName = f.getName();
        
        mThumb = (ImageView) findViewById(R.id.imageViewThumbIllust);
        // The thumbnail is decoded with default options, so at full size. If the stream cannot be
        // opened, the stack trace is printed and the thumbnail stays empty.
        try {
            InputStream in = getContentResolver().openInputStream(mUri);
    		BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			mThumb.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // インテントからタイトルと説明文を入力
        mNovel = intent.getParcelableExtra("PublicNovel");
        
        mEditTextTitle = (EditText) findViewById(R.id.editTextTitle);
        mEditTextSummary = (EditText) findViewById(R.id.editTextSummary);

        mButtonTwitter = (ImageButton)findViewById(R.id.buttonTwitter);
        mTwitterEnable = false;
        mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_NONE);
        mButtonTwitter.invalidate();
        mButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTwitter();
            }
        });
        
        // Only the text fields are prefilled. The image always comes from the Uri.
        if( mNovel != null ){
            mIsEdit = true;
            mEditTextTitle.setText(mNovel.title);
            mEditTextSummary.setText(mNovel.summary);
        } else {
            mIsEdit = false;
        }
        
        // The shading and the flag sent on save follow the stored enable_tweet: 1 gives the enabled
        // alpha, any other value the dimmed one.
        if (mNovel!=null && mNovel.enable_tweet == 1) {
            mTwitterEnable = true;
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_ENABLED);
        } else {
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Cleared on every resume, so toggleTwitter refuses to change the flag until the new fetch
        // returns.
        mTwitterInfo = null;
        getTwitterInfo();
    }
    
    /**
     * Fetches the Twitter link of the logged-in account at high priority. Success stores the
     * parsed TwitterInfo; any error leaves mTwitterInfo null.
     */
    public void getTwitterInfo(){

        final RequestQueue queue = TorneliaApplication.getRequestQueue();
        final ApiRequest request = new ApiRequest(Request.Method.GET,
                Constants.URL_BASE + "api/account/@me/twitter",
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult response) {
                        mTwitterInfo = (ApiDataStructure.TwitterInfo)response.getApiData();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mTwitterInfo = null;
                    }
                }, ApiDataStructure.TwitterInfo.class, this);
        request.setPriority(Request.Priority.HIGH);
        queue.add(request);
    }
    
    public void toggleTwitter(){
        if(mButtonTwitter == null) return;
        
        // Changing the flag needs a fetched TwitterInfo with a non-empty twitter_id. Otherwise a
        // toast is shown and the flag keeps its value.
        if( mTwitterInfo == null || mTwitterInfo.twitter_id.length() < 1 ){
            Toast.makeText(getApplicationContext(),
                    "Twitter連携者のみ利用可能です", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Each accepted tap flips the flag and redraws the background: fully opaque when on,
        // ALPHA_TWITTER_DISABLED when off.
        mTwitterEnable = !mTwitterEnable;
        if( mTwitterEnable){
            mButtonTwitter.getBackground().setAlpha(255);
            mButtonTwitter.invalidate();
            Toast.makeText(getApplicationContext(),
                    "この小説の公開・ページ追加をツイートでお知らせします", Toast.LENGTH_SHORT).show();
        } else {
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
            mButtonTwitter.invalidate();
        }
    }
    
    /**
     * Handles both outcomes of the upload. It holds no state of its own, so separate instances
     * behave the same.
     */
    public class HttpPostResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener {

        @Override
        public void onResponse(ApiResult response) {
            Toast.makeText(getApplicationContext(), "保存しました", Toast.LENGTH_SHORT).show();
            hideProgressBar();
            // A caller that checks for this code, as ManageIllustActivity.onActivityResult does,
            // refreshes its tabs after the save.
            setResult(Constants.TORNELIA_RESULT_REFRESH);
            finish();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The activity stays open, so the user keeps the form and can save again.
            hideProgressBar();
            Toast.makeText(getApplicationContext(),
                    "送信に失敗しました\n時間を置いて再度お試しください",Toast.LENGTH_LONG).show();
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Leaving asks first. Only the positive button finishes; cancel just closes the
            // dialog.
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setMessage("編集内容は保存されません。終了してもよろしいですか？");
                builder2.setPositiveButton("保存せず終了",
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder2.setNegativeButton("キャンセル",
                    new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder2.create();
                builder2.show();
            break;
        // The keyboard is hidden before the confirm dialog appears. The upload is built only when
        // the positive button is pressed.
        case R.id.action_menu_save:
            hideKeyBoard();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("この内容で保存しますか？");
                builder.setPositiveButton("保存する",
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Shown before the body is built. It is hidden by
                            // HttpPostResponseListener, on success or error, also when the image
                            // cannot be read.
                            showProgressBar();
                            RequestQueue queue = TorneliaApplication.getRequestQueue();

                            // Read when the user confirms, so edits made up to that point are
                            // sent.
                            String title = mEditTextTitle.getText().toString();
                            String summary = mEditTextSummary.getText().toString();

                            // The image is decoded again from the Uri instead of reusing the
                            // thumbnail. A null bitmap becomes an IOException, which the catch
                            // below turns into the error toast.
                            InputStream in = getContentResolver().openInputStream(mUri);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                            if (bitmap == null) throw new IOException("cannot decode " + mUri);
                            
                            ContentType contentType = ContentType.create("text/plain", "UTF-8");
                            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                            // The boundary comes from MultipartApiRequest, so the body and the
                            // request that sends it agree on it.
                            multipartEntityBuilder.setBoundary(MultipartApiRequest.getBounderString());
                            
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                            // PNG sources are re-encoded as PNG and everything else as JPEG, at
                            // quality 100, and the part is labelled so. Android ignores quality for PNG.
                            bitmap.compress(options.outMimeType.equals("image/png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                                    100, baos);  

                            // The part name is "illustimg". For example, a GIF source reports
                            // outMimeType "image/gif", so it is re-encoded as JPEG and sent
                            // labelled image/jpeg.
                            multipartEntityBuilder.addBinaryBody("illustimg",
                                    new ByteArrayInputStream(baos.toByteArray()),
                                    ContentType.create(options.outMimeType.equals("image/png") ? "image/png" : "image/jpeg"),
                                    mFileName);
                            
                            multipartEntityBuilder.addTextBody("title", title, contentType);
                            multipartEntityBuilder.addTextBody("summary", summary, contentType);
                            // Always sent, so the server receives an explicit 0 when tweeting is
                            // off.
                            if(mTwitterEnable){
                                multipartEntityBuilder.addTextBody("enable_tweet", "1", contentType);
                            } else {
                                multipartEntityBuilder.addTextBody("enable_tweet", "0", contentType);
                            }

                            HttpEntity httpEntity = multipartEntityBuilder.build();
                            // Posts to the fixed path api/illust/1/illust. The request runs
                            // asynchronously, and its listeners hide the progress bar.
                            queue.add(new MultipartApiRequest(Constants.URL_BASE + "api/illust/1/illust", httpEntity,
                                    new HttpPostResponseListener(), new HttpPostResponseListener(),
                                    null, ManageIllustAddActivity.this));
                            // The stream is closed only once the body holds the encoded bytes, so
                            // the queued request no longer needs it.
                            in.close();
                        } catch (IOException e) {
                            // Read or decode failures go through the same error path as a failed
                            // request, which hides the progress bar and shows the retry toast.
                            new HttpPostResponseListener().onErrorResponse(new VolleyError(e));
                        }
                    }
                });
                builder.setNegativeButton("キャンセル",
                    new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.create();
                builder.show();
            break;
        default:
            break;
        }
        return true;
    }


}
