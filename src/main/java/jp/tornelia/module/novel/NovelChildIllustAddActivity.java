/*
 * Uploads one picked image as a child illustration of a novel. onCreate reads the image URI and
 * parent novel id from the launching intent and shows the image as a thumbnail. When a PublicNovel
 * extra is given, it also fills in the title and summary. onResume fetches the account's Twitter
 * link again, and toggleTwitter needs that result before the tweet flag can change. Saving asks
 * for confirmation, re-encodes the image and posts it with the form fields as one multipart
 * request; HttpPostResponseListener then closes the screen with a refresh result, or shows a
 * failure toast.
 */
package jp.tornelia.module.novel;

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

public class NovelChildIllustAddActivity extends BaseActivity 
{
    /**
     * The novel from the PublicNovel extra, or null. It only pre-fills the form and the tweet
     * flag, and the upload goes to the same endpoint either way.
     */
    ApiDataStructure.PublicNovel mNovel;
    private EditText mEditTextTitle; 
    private EditText mEditTextSummary;
    private Boolean mIsEdit;
    private ImageButton mButtonTwitter;
    /**
     * Result of the last Twitter-info request. onResume and a failed request both set it to null,
     * so toggling is refused until a fresh response has arrived.
     */
    private ApiDataStructure.TwitterInfo mTwitterInfo;
    private ImageView mThumb;
    /**
     * Source of the image. It is opened twice, once for the thumbnail in onCreate and again at
     * save time, so the content must still be readable when the user saves.
     */
    private Uri mUri; 
    /**
     * Last segment of the URI path, sent as the filename of the image part; a path ending in
     * /media/42 gives "42".
     */
    private String mFileName;
    /**
     * Decides whether enable_tweet is sent as "1". It starts from the passed novel's stored flag
     * (false without one), and toggleTwitter only flips it once a Twitter id is known.
     */
    private Boolean mTwitterEnable = false; 
    /**
     * Background alpha levels on the 0–255 scale. 0 hides the background until onCreate picks 50
     * (off) or 250 (on), while toggleTwitter uses a literal 255 when switching on.
     */
    final private  int ALPHA_TWITTER_NONE = 0;
    final private  int ALPHA_TWITTER_DISABLED = 50;
    final private  int ALPHA_TWITTER_ENABLED = 250;
    /**
     * Bundle.getInt yields 0 when "novel_id" is absent, and this value is later sent as parent_id.
     */
    private int mParentId;
    
    @Override 
    public Boolean isAdEnabled() 
    {
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_common, menu);
        return true;
    }
    
    @Override 
    protected void doOnResume() 
    {
        promptLoginIfNologin(); 
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_manage_illust_add);
        
        Intent intent = getIntent();
        Bundle extras = getIntent().getExtras();
        // "extra_uri" must be present, because its path is read straight away to derive the upload
        // filename.
        mParentId = extras.getInt("novel_id");
        mUri = (Uri)extras.get("extra_uri");
        String filePath = mUri.getPath();
        File mFile = new File(filePath);
        mFileName = mFile.getName();
        
        mThumb = (ImageView) findViewById(R.id.imageViewThumbIllust);
        // An unreadable URI only logs a stack trace here and the thumbnail stays empty; the same
        // URI is opened again at save time, where a failure shows the error toast.
        try {
            InputStream is= getContentResolver().openInputStream(mUri);
            
            // The full image is decoded once for the thumbnail. The uploaded part is labelled by
            // the format it is re-encoded to.
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            
            // setup thumbnail
            mThumb.setImageBitmap(bitmap);
        }
        catch (IOException e) {
            e.printStackTrace(); 
        }
        
        // template or edit
        mNovel = intent.getParcelableExtra("PublicNovel");
        
        // setup each view. 
        mEditTextTitle = (EditText) findViewById(R.id.editTextTitle);
        mEditTextSummary = (EditText) findViewById(R.id.editTextSummary);
        
        // twitter button
        mButtonTwitter = (ImageButton) findViewById(R.id.buttonTwitter);

        // twitter button
        mTwitterEnable = false;
        // Start with the flag off and no visible background; the branch after the edit check then
        // sets the real starting look.
        mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_NONE);
        mButtonTwitter.invalidate();
        mButtonTwitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTwitter();
            }
        }); 
        
        if (mNovel != null) {
            mIsEdit = true;
            mEditTextTitle.setText(mNovel.title);
            mEditTextSummary.setText(mNovel.summary);
        } else {
            mIsEdit = false;
        }
        
        // twitter button type
        if (mNovel != null && mNovel.enable_tweet == 1) {
            // twitter enable
            mTwitterEnable = true;
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_ENABLED);
        } else {
            // twitter diabled
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
        }

    }
    
    /**
     * Clearing the cached info before each refetch means information from before a pause is never
     * used to allow toggling.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        mTwitterInfo = null;
        getTwitterInfo();
    }
    
    /**
     * Queues a high-priority GET for the current account's Twitter link and stores the response
     * cast to TwitterInfo. It runs asynchronously, so button taps before the reply arrives are
     * refused by toggleTwitter.
     */
    public void getTwitterInfo() 
    {        

        RequestQueue queue = TorneliaApplication.getRequestQueue();
        ApiRequest request = new ApiRequest(
                Request.Method.GET, 
                Constants.URL_BASE + "api/account/@me/twitter", 
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult response) {
                        mTwitterInfo = (ApiDataStructure.TwitterInfo) response.getApiData();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mTwitterInfo = null;
                    }
                }, 
                ApiDataStructure.TwitterInfo.class, 
                NovelChildIllustAddActivity.this
        );
        
        request.setPriority(Request.Priority.HIGH);
        queue.add(request);
    }
    
    /**
     * Refuses with a toast when no Twitter info has arrived or its twitter_id is empty. Otherwise
     * it flips mTwitterEnable and shows the button at alpha 255 with a notice, or back at 50 when
     * turned off. The flag is only read when the save builds its enable_tweet part.
     */
    public void toggleTwitter()
    {
        // twitter button
        if (mButtonTwitter == null) {
            return;
        }

        // twitter button type
        if (mTwitterInfo == null || mTwitterInfo.twitter_id.length() < 1) {
            // twitter disabled
            Toast.makeText(
                getApplicationContext(), "Twitter連携者のみ利用可能です", 
                Toast.LENGTH_SHORT).show();
            return;
        }
        
        mTwitterEnable = !mTwitterEnable;
        if (mTwitterEnable) {
            mButtonTwitter.getBackground().setAlpha(255);
            mButtonTwitter.invalidate();
            Toast.makeText(
                getApplicationContext(), "この小説の公開・ページ追加をツイートでお知らせします", 
                Toast.LENGTH_SHORT).show();
        } else {
            // twitter disabled
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
            mButtonTwitter.invalidate();
        }
        return;
    }
    
    /**
     * Save opens a confirmation dialog whose positive button performs the upload, and home opens a
     * discard dialog. true is returned for every item, including ones not listed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
        case R.id.action_menu_save:

            hideKeyBoard();

            // 保存してよいかどうか確認する
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);  
            builder2.setMessage(                 
                "この内容で保存しますか？");

            builder2.setPositiveButton("保存する", new DialogInterface.OnClickListener () {  
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try 
                    {
                        // Only HttpPostResponseListener hides this progress bar, on success, on a
                        // refused request and on the direct error calls below.
                        showProgressBar();
                        
                        RequestQueue queue = TorneliaApplication.getRequestQueue();
                        
                        String title = mEditTextTitle.getText().toString();
                        String summary = mEditTextSummary.getText().toString();
                        
                        // A fresh stream is needed because decodeStream consumed the one read in
                        // onCreate; options.outMimeType from this decode chooses the upload
                        // format.
                        InputStream is= getContentResolver().openInputStream(mUri);
                        
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                        // A file that is no image fails as a refused save does.
                        if (bitmap == null) {
                            new HttpPostResponseListener().onErrorResponse(null);
                            return;
                        }
 
                        

                        // 以下のように各データをbody部へ追加していく
                        ContentType ct = ContentType.create("text/plain", "UTF-8");
                        // Text parts are declared UTF-8 plain text so non-ASCII titles and
                        // summaries keep their characters. The boundary comes from
                        // MultipartApiRequest.getBounderString() rather than a generated one.
                        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
                        multipartEntity.setBoundary(MultipartApiRequest.getBounderString());

                        // make upload structure
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Re-encoded at quality 100. PNG input stays PNG and every other type is
                        // written as JPEG, and the part declares the format it was written in.
                        if (options.outMimeType.equals("image/png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        }
                        
                        // Example: a picked GIF reports outMimeType image/gif, so it was written
                        // as JPEG above and this part is typed image/jpeg.
                        multipartEntity.addBinaryBody(
                            "illustimg", 
                            new ByteArrayInputStream(bos.toByteArray()),
                            ContentType.create(options.outMimeType.equals("image/png") ? "image/png" : "image/jpeg"),
                            mFileName
                        );

                        multipartEntity.addTextBody(
                            "title", 
                            title, 
                            ct
                        );
                        
                        multipartEntity.addTextBody(
                            "summary", 
                            summary, 
                            ct
                        );                        

                        // enable_tweet is always sent, "1" or "0", taken from the flag as it
                        // stands when the save is confirmed.
                        if (mTwitterEnable) {
                            multipartEntity.addTextBody(
                                    "enable_tweet", 
                                    "1", 
                                   ct
                            );                                   
                        } else {
                            multipartEntity.addTextBody(
                                    "enable_tweet", 
                                    "0", 
                                    ct
                            );                                   
                        }
                        
                        multipartEntity.addTextBody(
                            "parent_id", 
                            String.valueOf(mParentId), 
                            ct
                        );
                        
                        // The whole entity, image bytes included, is built in memory before
                        // MultipartApiRequest is queued to the illust endpoint.
                        HttpEntity entity = multipartEntity.build();
                        
                        // create new illust
                        queue.add(new MultipartApiRequest(
                            Constants.URL_BASE + "api/illust/1/illust",
                            entity,
                            new HttpPostResponseListener(),
                            new HttpPostResponseListener(),
                            null,
                            NovelChildIllustAddActivity.this
                        ));
                        // Closing after queuing is harmless, because the image was already copied
                        // into the byte array.
                        is.close();
                    } 
                    catch (IOException e) 
                    {
                        // Any IOException, such as a URI that can no longer be opened, takes the
                        // same failure path as a refused request.
                        new HttpPostResponseListener().onErrorResponse(new VolleyError(e));
                    }
                    return;
                }
            });
            
            // ダイアログのCANCELボタンを生成しCANCELボタンが押された際の処理内容（OnClickListener）を登録
            builder2.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 何もしない
                }
            });
            
            builder2.create();
            builder2.show();
            
            break;
            
        // Leaving always asks first. Confirming finishes without setting a result, so the grid
        // screen sees RESULT_CANCELED and does not reload.
        case android.R.id.home:
            // 編集内容が確定されていない事を警告
            AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
            dialog.setMessage(
                "編集内容は保存されません。終了してもよろしいですか？"
            );
            dialog.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {                    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish(); 
                }
            });
            
            // ダイアログのCANCELボタンを生成しCANCELボタンが押された際の処理内容（OnClickListener）を登録
            dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 何もしない
                }
            });
            
            AlertDialog ad = dialog.create();
            ad.show();
            break;
        }

        return true;
    }
    
    /**
     * データ登録のリクエストの完了を受けるリスナクラスです。
     * APIの実行結果でToastを表示します。
     */
    public class HttpPostResponseListener implements Response.Listener<ApiResult>,Response.ErrorListener 
    {
        @Override
        public void onResponse(ApiResult response) 
        {
            Toast.makeText(
                    getApplicationContext(),
                    "保存しました",
                    Toast.LENGTH_SHORT
            ).show();     
            hideProgressBar();
            // TORNELIA_RESULT_REFRESH is one of the two codes the grid screen's onActivityResult
            // accepts before it reloads the list.
            setResult(Constants.TORNELIA_RESULT_REFRESH);
            finish();
        }
        
        /**
         * The argument is never read, which is why the save code can call this directly with null.
         */
        @Override
        public void onErrorResponse(VolleyError error) 
        {
            hideProgressBar();
            Toast.makeText(
                    getApplicationContext(),
                    "送信に失敗しました\n時間を置いて再度お試しください",
                    Toast.LENGTH_LONG
            ).show();            
        }
    }    
}
