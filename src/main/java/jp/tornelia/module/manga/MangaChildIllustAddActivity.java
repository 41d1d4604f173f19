/*
 * Lets the user add an image, passed in as extra_uri, as a child illustration under the manga
 * whose id arrives in novel_id, together with a title, a summary and a tweet flag. onCreate shows
 * a thumbnail and fills the form. Each resume refetches the account's Twitter link, which gates
 * the tweet toggle. Confirming Save decodes the image again, re-encodes it and posts a multipart
 * form to the illustration endpoint. HttpPostResponseListener ends the flow: on success it sets
 * the refresh result and closes the screen, and on failure it keeps the form open.
 */
package jp.tornelia.module.manga;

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

public class MangaChildIllustAddActivity extends BaseActivity{
	ApiDataStructure.PublicNovel mNovel;
	private EditText mEditTextTitle;
	private EditText mEditTextSummary;
	private ImageButton mButtonTwitter;
	private ApiDataStructure.TwitterInfo mTwitterInfo;
	private Boolean mIsEdit;
	private Boolean mTwitterEnable = false;
	private Uri mUri;
	private String mFileName;
	private ImageView mThumb;
	private int mParentId;
	
	/**
	 * Background alpha levels for the tweet button: 0 hides it, 50 shows the off state and 250
	 * shows the on state set from the stored flag. toggleTwitter uses 255 for on.
	 */
	private final int ALPHA_TWITTER_NONE = 0;  
    private final int ALPHA_TWITTER_DISABLED = 50;  
    private final int ALPHA_TWITTER_ENABLED = 250;
    
	@Override
	public Boolean isAdEnabled(){
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.form_common, menu);
		return true;
	}	
	
	@Override
	protected void doOnResume(){
		this.promptLoginIfNologin();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		this.setBaseView(R.layout.activity_manage_illust_add);
		Intent intent = getIntent();
		
		Bundle args = getIntent().getExtras();
		// Both extras are read without checks; novel_id later becomes the parent_id field of the
		// upload.
		this.mParentId = args.getInt("novel_id");
		mUri = (Uri)args.get("extra_uri");
		
		String path = mUri.getPath();
		File file = new File(path);
		// The last segment of the URI's path is kept as the file name sent with the uploaded image
		// part.
		mFileName = file.getName();
		
		// サムネイルの生成
		mThumb = (ImageView)findViewById(R.id.imageViewThumbIllust);
		try {
			InputStream is = this.getContentResolver().openInputStream(mUri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes the whole image for the thumbnail. If the stream cannot be opened, the error
			// is only logged and the thumbnail stays empty.
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
			mThumb.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mNovel = intent.getParcelableExtra("PublicNovel");
		mEditTextTitle = (EditText)findViewById(R.id.editTextTitle);
		mEditTextSummary = (EditText)findViewById(R.id.editTextSummary);
		mButtonTwitter = (ImageButton)findViewById(R.id.buttonTwitter);
		// The tweet flag starts off; below, the stored enable_tweet sets it and the button's look
		// alike, and toggleTwitter changes it afterwards.
		this.mTwitterEnable = false;
		mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_NONE);
		mButtonTwitter.invalidate();
		mButtonTwitter.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	MangaChildIllustAddActivity.this.toggleTwitter();
	        }
	    });
		// A PublicNovel extra switches the form to edit mode and fills in its title and summary.
		if(mNovel != null){
			this.mIsEdit = true;
			mEditTextTitle.setText(mNovel.title);
			mEditTextSummary.setText(mNovel.summary);
		}else{
			this.mIsEdit = false;
		}

		if(mNovel != null && mNovel.enable_tweet == 1){			
			this.mTwitterEnable = true;
			mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_ENABLED);  			
		}else{
			mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);  
		}

	}
	@Override
	protected void onResume(){
		super.onResume();
		// Cleared first so that toggleTwitter refuses until the fresh response arrives. An error
		// response leaves it null.
		this.mTwitterInfo = null;
		this.getTwitterInfo();
	}
	public void getTwitterInfo(){
		RequestQueue requestQueue = TorneliaApplication.getRequestQueue(); 		
		ApiRequest request =new ApiRequest(Request.Method.GET, Constants.URL_BASE + "api/account/@me/twitter", null, new Response.Listener<ApiResult>(){
			@Override
			public void onResponse(ApiResult response) {					
				mTwitterInfo = (ApiDataStructure.TwitterInfo)response.getApiData();
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				mTwitterInfo = null;
			}			
		},ApiDataStructure.TwitterInfo.class, this);
		request.setPriority(Request.Priority.HIGH);
		requestQueue.add(request);		
	}

	
	/**
	 * Twitterチェック済みかトグルする 
	 */
	public void toggleTwitter(){
		if(this.mButtonTwitter == null)
			return;
		// Toggling needs a linked account with a non-empty twitter_id. Otherwise the flag is left
		// unchanged and a toast explains why.
		if(this.mTwitterInfo == null ||  this.mTwitterInfo.twitter_id.length() < 1 ){
			Toast.makeText(this.getApplicationContext(), "Twitter連携者のみ利用可能です", Toast.LENGTH_SHORT).show();
			return;
		}else{
			this.mTwitterEnable = !this.mTwitterEnable;
			if(this.mTwitterEnable == true){
				this.mButtonTwitter.getBackground().setAlpha(255);
				this.mButtonTwitter.invalidate();
				Toast.makeText(this.getApplicationContext(), "この小説の公開・ページ追加をツイートでお知らせします", Toast.LENGTH_SHORT).show();
			}else{
				this.mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
				this.mButtonTwitter.invalidate();
			}
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The action bar's home button asks before closing, because the form is not saved.
				// Choosing Cancel just dismisses the dialog.
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage("編集内容は保存されません。終了してもよろしいですか？");	
				dialog.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MangaChildIllustAddActivity.this.finish();
					}
				});
				dialog.setNegativeButton("キャンセル",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				dialog.create();
				dialog.show();
				break;
			case R.id.action_menu_save:
				// The keyboard is hidden before the confirmation dialog appears.
				this.hideKeyBoard();
				AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
				dialog2.setMessage("この内容で保存しますか？");
				dialog2.setPositiveButton("保存する", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/*
						 * イラストを保存
						 */
						try{
							// HttpPostResponseListener hides this progress bar on both success and
							// failure, including the IOException path below.
							MangaChildIllustAddActivity.this.showProgressBar();
							RequestQueue requestQueue = TorneliaApplication.getRequestQueue();
							String title = mEditTextTitle.getText().toString();
							String content =  mEditTextSummary.getText().toString();   
							// Reopens the URI instead of reusing the thumbnail. An image that
							// cannot be decoded is turned into an IOException and reported like a
							// failed send.
							InputStream is = MangaChildIllustAddActivity.this.getContentResolver().openInputStream(mUri);
							BitmapFactory.Options opts = new BitmapFactory.Options();
							Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
							if(bitmap == null)
								throw new IOException("cannot decode " + mUri);
							ContentType contentType = ContentType.create("text/plain", "UTF-8");
							MultipartEntityBuilder builder = MultipartEntityBuilder.create();
							builder.setBoundary(MultipartApiRequest.getBounderString());
							ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
							Bitmap.CompressFormat compressFormat;
							// PNG stays PNG; any other type is re-encoded as JPEG at quality 100,
							// and the part declares the format it was encoded to.
							if(opts.outMimeType.equals("image/png"))
								compressFormat = Bitmap.CompressFormat.PNG;
							else
								compressFormat = Bitmap.CompressFormat.JPEG;
							
							bitmap.compress(compressFormat, 100, dataOutputStream);
							
							ByteArrayInputStream bais = new ByteArrayInputStream(dataOutputStream.toByteArray());
							// Sent under the part name illustimg with the original file name but
							// the re-encoded bytes.
							builder.addBinaryBody("illustimg",bais,ContentType.create(compressFormat == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg"),mFileName);
							
							builder.addTextBody("title",title,contentType);
							builder.addTextBody("summary",content,contentType);
							
							// The tweet flag is sent as the text 1 or 0.
							if(MangaChildIllustAddActivity.this.mTwitterEnable == true)
								builder.addTextBody("enable_tweet","1",contentType);
							else
								builder.addTextBody("enable_tweet","0",contentType);

							builder.addTextBody("parent_id",String.valueOf(mParentId),contentType);
							
							
							HttpEntity entity = builder.build();	
							// One listener class handles both the response and the error.
							requestQueue.add(new MultipartApiRequest(Constants.URL_BASE + "api/illust/1/illust", entity,new HttpPostResponseListener(),new HttpPostResponseListener(),null,MangaChildIllustAddActivity.this));
							is.close();
						}
						catch(IOException e){
							// Failures to open or decode the image reuse the send-failure
							// handling, so the progress bar is hidden and the form stays open.
							new HttpPostResponseListener().onErrorResponse(new VolleyError(e));
						}
						
					}
					
				});
				dialog2.setNegativeButton("キャンセル",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				dialog2.create();
				dialog2.show();				
			default:
				break;
		
		}
		// Returns true for every item, including items not handled above.
		return true;
	}

	public class HttpPostResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener{
		@Override
		public void onResponse(ApiResult response) {
			Toast.makeText(MangaChildIllustAddActivity.this.getApplicationContext(), "保存しました", Toast.LENGTH_SHORT).show();
			MangaChildIllustAddActivity.this.hideProgressBar();
			// Sets TORNELIA_RESULT_REFRESH before finishing, so the calling screen receives it.
			MangaChildIllustAddActivity.this.setResult(Constants.TORNELIA_RESULT_REFRESH);
			MangaChildIllustAddActivity.this.finish();
		}
		@Override
		public void onErrorResponse(VolleyError error){
			MangaChildIllustAddActivity.this.hideProgressBar();
			// Only hides the progress bar and shows a long toast; the screen stays open with its
			// input for another try.
			Toast.makeText(MangaChildIllustAddActivity.this.getApplicationContext(), "送信に失敗しました\n時間を置いて再度お試しください", Toast.LENGTH_LONG).show();
		}
	}		
	
}
