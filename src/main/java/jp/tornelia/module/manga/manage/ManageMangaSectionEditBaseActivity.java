/*
 * A form screen that uploads a manga page image with a title to a novel's manga draft or manga
 * section endpoints, either to create one or to edit one. onCreate reads the novel and an optional
 * existing section from the intent, and that section's presence selects the add or edit layout.
 * Picking an image goes through onClick, the system content picker, onActivityResult and
 * onSetImage, which stores the Uri that later uploads re-read. Each save method disables the save
 * menu item and shows progress, then posts a Volley request. Its listener either finishes with a
 * refresh result or re-enables saving after a failure toast.
 */
package jp.tornelia.module.manga.manage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure.MangaSection;
import jp.tornelia.api.ApiDataStructure.PublicNovel;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.MultipartApiRequest;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.EditMangaThumbnailImageView;
import jp.tornelia.common.FragmentImageDialogMangaDraftEdit;
import jp.tornelia.util.FsHttpImageLoader;
import jp.tornelia.util.FsRetryPolicy;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Being abstract, this class is only used through a subclass, which chooses among the public save
 * methods and can check the form first with isInputComplete.
 */
public abstract class ManageMangaSectionEditBaseActivity extends
		BaseActivity implements View.OnClickListener, FragmentImageDialogMangaDraftEdit.onFragmentCloseListener {
	@SuppressWarnings("unused")
	private static final String TAG = "ManageMangaSectionEditBaseActivity";
	/**
	 * Request code passed to startActivityForResult for the picker; onActivityResult only acts on
	 * results carrying this code.
	 */
	private final int FROM_GALLEY = 3;
	private EditText mEditTextTitle;
	private EditMangaThumbnailImageView mThumbnailImageView;
	private PublicNovel mNovel;
	/**
	 * Null in add mode; when set, its url supplies the existing page image and its title prefills
	 * the form.
	 */
	private MangaSection mMangaSection;
	/**
	 * Stays null until a picked image arrives; a non-null value is what makes uploads attach an
	 * image part and lets the page count as filled.
	 */
	private Uri mUri = null;
	private Button mButtonMangaPage;
	/**
	 * Last segment of the picked Uri's path, sent as the file name of the uploaded image part.
	 */
	private String mFileName;


    /**
     * Set only in onCreateOptionsMenu, and every save path calls setEnabled on it, so saves must
     * not start before the options menu exists.
     */
    private MenuItem mMenuSave;

	@Override
	public Boolean isAdEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// セクション情報を取得する。
		Intent intent = this.getIntent();
		// リストでセクション情報を取得する。
		@SuppressWarnings("unused")
		ArrayList<MangaSection> listmangasection = intent
				.getParcelableArrayListExtra("ListNovelSection");
		// The novel's id is put into every request URL built below.
		mNovel = intent.getParcelableExtra("PublicNovel");
		// セクションを取得する。
		mMangaSection = intent.getParcelableExtra("PublicNovelSection");
		// The section extra alone chooses between the edit and add layouts, and the same test is
		// repeated below for the title and the button.
		if(mMangaSection!=null){
			this.setBaseView(R.layout.activity_manage_manga_draft_edit);
		}else{
			this.setBaseView(R.layout.activity_manage_manga_draft_add);
		}
		mEditTextTitle = (EditText)findViewById(R.id.editTextTitle);
		if(mMangaSection!=null){
			mEditTextTitle.setText(mMangaSection.title);
		}
		mThumbnailImageView = (EditMangaThumbnailImageView)findViewById(R.id.imageViewThumbMangaPage);
		mThumbnailImageView.setOnClickListener(this);
		if(mMangaSection!=null){
			mButtonMangaPage = (Button)findViewById(R.id.ButtonMangaPage);
			mButtonMangaPage.setOnClickListener(this);
			mButtonMangaPage.setText(R.string.mang_replace_image);
			mButtonMangaPage.setEnabled(false);
			// The replace button stays disabled and progress stays visible until the existing
			// image's load callback runs. The callback hides progress and enables the button even
			// when the bitmap is null.
			showProgressBar();
			
			mThumbnailImageView.setUrlImage(mMangaSection.url, mMangaSection.url.hashCode(), false, true
					, new FsHttpImageLoader.ImageCallback() {

				@Override
				public void call(Object key, Bitmap bitmap) {
					if(bitmap!=null){
						mThumbnailImageView.setImageBitmap(bitmap);
					}
					hideProgressBar();
					mButtonMangaPage.setEnabled(true);
					
				}
			});
		}else{
			// Add mode has no image to wait for, so the button is usable at once.
			mButtonMangaPage = (Button)findViewById(R.id.ButtonMangaPage);
			mButtonMangaPage.setOnClickListener(this);
			mButtonMangaPage.setText("画像を投稿する");
		}
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.form_common, menu);
		mMenuSave = menu.findItem(R.id.action_menu_save);
		return true;
	}

	/**
	 * Two requests run in order. A draft is created first, because sectionId -1 leaves the id off
	 * the URL, and its id is then moved into the section list. A failure in either step goes
	 * through defaultHttpListener's error handling.
	 */
	public void addToSectionDo(){
		defaultHttpListener listener = new defaultHttpListener(){

			@Override
			public void onResponse(ApiResult result){
				// The server's reply to the draft post is parsed as a MangaSection, and its id is
				// the draft id that moveDraftToSectionDo sends.
				MangaSection section = (MangaSection)result.getApiData();
				// 作成したドラフトをセクションに移動する。
				moveDraftToSectionDo(section.id);
				
			}
		};
		// ドラフトを新規作成する。
		_postDraftDo(-1,listener, listener);
	}
	/**
	 *引数のドラフトを編集し、セクションに移動する。
	 * @param sectionId
	 */
	public void editDraftAndMoveToSection(int sectionId){
		// Unlike addToSectionDo, this posts to the given draft's own URL, so it updates that draft
		// before moving it.
		defaultHttpListener listener = new defaultHttpListener(){

			@Override
			public void onResponse(ApiResult result){
				// ドラフトからセクションに移動
				MangaSection section = (MangaSection)result.getApiData();
				moveDraftToSectionDo(section.id);
				
			}
		};

		_postDraftDo(sectionId, listener, listener);
	}
	/**
	 * ドラフトを新規で保存する。
	 * 新しくドラフトを追加する。
	 */
	public void addDraftDo(){

		// One listener instance serves as both success and error callback. Only success is
		// overridden, to finish with the draft tab named in the result.
		defaultHttpListener listener = new defaultHttpListener(){
			@Override
			public void onResponse(ApiResult result){
				hideProgressBar();
				Toast.makeText(getApplicationContext(),"保存しました",Toast.LENGTH_SHORT).show();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("tab","draft");
				setResult(Constants.TORNELIA_RESULT_REFRESH,returnIntent);						
				finish();
			}
		};
		_postDraftDo(-1, listener, listener);
	}

	/**
	 *編集対象ドラフトを保存する。
	 */
	public void editDraftDo(int sectionId){
		defaultHttpListener listener = new defaultHttpListener(){

			@Override
			public void onResponse(ApiResult result){
				hideProgressBar();
				Toast.makeText(getApplicationContext(),"保存しました",Toast.LENGTH_SHORT).show();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("tab","draft");
				setResult(Constants.TORNELIA_RESULT_REFRESH,returnIntent);						
				finish();
				
			}
		};

		_postDraftDo(sectionId, listener, listener);
	}
	
	/**
	 * Builds a multipart body with an optional image part and a title part and posts it to the
	 * draft endpoint. A sectionId of -1 creates a draft, and any value of zero or more targets
	 * that draft. Progress is shown here but not hidden on success unless the caller's listener
	 * hides it.
	 */
	private void _postDraftDo(int sectionId,Listener<ApiResult> listener,ErrorListener errorlistener){
		try{
			hideKeyBoard();
			showProgressBar();
			mMenuSave.setEnabled(false);
			RequestQueue queue = TorneliaApplication.getRequestQueue();
			String title =mEditTextTitle.getText().toString();
			// Example: with novel id 12 this is URL_BASE + "api/novel/12/mangadraft", and a
			// sectionId of 5 turns it into ".../mangadraft/5".
			String baseUrl =Constants.URL_BASE + "api/novel/"+mNovel.id+"/mangadraft";
			ContentType content_type_text = ContentType.create("text/plain","UTF-8");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setBoundary(MultipartApiRequest.getBounderString());
			if(mUri!=null){
				InputStream in;
				in = getContentResolver().openInputStream(mUri);
				Options options = new Options();
				// Decoded with default options, so unlike the preview in onSetImage no
				// downsampling is applied; outMimeType is filled in by this call and read just
				// below.
				Bitmap src = BitmapFactory.decodeStream(in, null, options);
				if(src == null){
					throw new IOException("cannot decode " + mUri);
				}
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				CompressFormat format;
				if(options.outMimeType.equals("image/png")){
					format = Bitmap.CompressFormat.PNG;
				}else{
					// png以外は、jpegとする。
					format = Bitmap.CompressFormat.JPEG;
				}
				src.compress(format, 100, bout);
				InputStream is = new ByteArrayInputStream(bout.toByteArray());
				// The picked image is read again at full size and re-encoded at quality 100. A PNG
				// source stays PNG and any other type becomes JPEG, and the part's content type
				// and "ext" name the format it was encoded to.
				builder.addBinaryBody("mangaimg", is,ContentType.create(format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg"),mFileName);
				builder.addTextBody("ext",format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg",content_type_text);
				in.close();	
			}
			builder.addTextBody("title",title,content_type_text);
			HttpEntity entity = builder.build();		
			// Any negative id leaves the collection URL unchanged, so both -1 and other negatives
			// create a new draft.
			if(sectionId>-1){
				baseUrl = baseUrl+"/"+sectionId;
			}
			MultipartApiRequest request = new MultipartApiRequest(baseUrl,entity,listener,errorlistener,MangaSection.class,this);
			request.setRetryPolicy(new FsRetryPolicy(30*1000,1,1));
			queue.add(request);
		}catch(IOException e){
			// Decode and stream failures are passed straight to the caller's error listener, so
			// the UI reset is the same as for a network error.
			errorlistener.onErrorResponse(new VolleyError(e));
		}
	}
	/**
	 * ドラフトからセクションに移動する。
	 */
	public void moveDraftToSectionDo(int draftId){
		
		hideKeyBoard();
		mMenuSave.setEnabled(false);
		RequestQueue queue = TorneliaApplication.getRequestQueue();
	
		Map<String,String> params = new HashMap<String,String>();
		params.put("after_section", "0");
		params.put("draft",String.valueOf(draftId));
		String baseUrl =Constants.URL_BASE + "api/novel/"+String.valueOf(mNovel.id)+"/mangasection/";
		ApiRequest request = new ApiRequest(
		        Method.POST,
		        baseUrl,params,
		        new Response.Listener<ApiResult>() {
		            @Override
		            public void onResponse(ApiResult apiResult) {	
		            	hideProgressBar();
		            	Toast.makeText(getApplicationContext(),"保存しました",Toast.LENGTH_SHORT).show();
		            	Intent returnIntent = new Intent();
		            	returnIntent.putExtra("tab","index");
		            	setResult(Constants.TORNELIA_RESULT_REFRESH,returnIntent);						
						finish();
		            }
		        }, new Response.ErrorListener() {
		 
		            @Override
		            public void onErrorResponse(VolleyError error) {
						hideProgressBar();
						mMenuSave.setEnabled(true);
						Toast.makeText(getApplicationContext(), "送信に失敗しました\n時間を置いて再度お試しください", Toast.LENGTH_SHORT).show();		                
		            }
		        },MangaSection.class,this);
		request.setRetryPolicy(new FsRetryPolicy(30*1000,1,1));
		queue.add(request);
	
	}

	/**
	 * Mirrors _postDraftDo's multipart body but targets the mangasection endpoint with its own
	 * inline callbacks, finishing with the index tab.
	 */
	public void editSectionDo(int sectionId){
		try{
			hideKeyBoard();
			showProgressBar();
			mMenuSave.setEnabled(false);
			RequestQueue queue = TorneliaApplication.getRequestQueue();
			String title =mEditTextTitle.getText().toString();
			String baseUrl =Constants.URL_BASE + "api/novel/"+mNovel.id+"/mangasection";
			ContentType content_type_text = ContentType.create("text/plain","UTF-8");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setBoundary(MultipartApiRequest.getBounderString());
			if(mUri!=null){
				InputStream in;
				in = getContentResolver().openInputStream(mUri);
				Options options = new Options();
				Bitmap src = BitmapFactory.decodeStream(in, null, options);
				if(src == null){
					throw new IOException("cannot decode " + mUri);
				}
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				CompressFormat format;
				if(options.outMimeType.equals("image/png")){
					format = Bitmap.CompressFormat.PNG;
				}else{
					// png以外は、jpegとする。
					format = Bitmap.CompressFormat.JPEG;
				}
				src.compress(format, 100, bout);
				InputStream is = new ByteArrayInputStream(bout.toByteArray());
				builder.addBinaryBody("mangaimg", is,ContentType.create(format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg"),mFileName);
				builder.addTextBody("ext",format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg",content_type_text);
				in.close();	
			}
			builder.addTextBody("title",title,content_type_text);
			HttpEntity entity = builder.build();		
			// With sectionId 7 and novel id 12 the target is ".../api/novel/12/mangasection/7".
			if(sectionId>-1){
				baseUrl = baseUrl+"/"+sectionId;
			}
			MultipartApiRequest request = new MultipartApiRequest(baseUrl,entity,new Response.Listener<ApiResult>(){

				@Override
				public void onResponse(ApiResult result) {
					hideProgressBar();
					Toast.makeText(getApplicationContext(),"保存しました",Toast.LENGTH_SHORT).show();
					Intent returnIntent = new Intent();
	            	returnIntent.putExtra("tab","index");
	            	setResult(Constants.TORNELIA_RESULT_REFRESH,returnIntent);						
					finish();
					
				}
			},new Response.ErrorListener(){

				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressBar();
					mMenuSave.setEnabled(true);
					Toast.makeText(getApplicationContext(), "送信に失敗しました\n時間を置いて再度お試しください", Toast.LENGTH_SHORT).show();		
				}
				
			},MangaSection.class,this);
			queue.add(request);
		}catch(IOException e){
			// An IOException here resets the UI in place rather than through a listener, because
			// this method has no listener parameter.
			hideProgressBar();
			mMenuSave.setEnabled(true);
			Toast.makeText(getApplicationContext(), "送信に失敗しました\n時間を置いて再度お試しください", Toast.LENGTH_SHORT).show();
		}
	}






    /////////////////////////////////////////////////////
    //
    //			画像アクション
	//
    /////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns early, so an earlier picked image and mUri stay as
        // they were.
        if(resultCode != RESULT_OK){
            return;
        }
        switch(requestCode){
            case FROM_GALLEY:
                onSetImage(data.getData());
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewThumbMangaPage:
				// サムネイルクリック
				if (mUri == null && mMangaSection == null){
					// 表示する画像が無い
					break;
				}
				FragmentImageDialogMangaDraftEdit df;
				// A newly picked image takes priority; the existing section's url is only
				// previewed when nothing has been picked.
				if (mUri == null){
					df = FragmentImageDialogMangaDraftEdit.newInstance(
							mMangaSection.url,true
							);
				}else{
					df = FragmentImageDialogMangaDraftEdit.newInstance(mUri);
				}
				// ダイアログを閉じるまでクリックを無効にする。
				mThumbnailImageView.setClickable(false);
				df.show(getSupportFragmentManager(), "FragmentImageDialogMangaDraftEdit");
				
                break;
			case R.id.ButtonMangaPage:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chosen content Uri comes back through onActivityResult under FROM_GALLEY.
				startActivityForResult(intent, FROM_GALLEY);
				break;
        }
    }
	
	@SuppressWarnings("deprecation")
	private void onSetImage(Uri data) {
        // mUri and mFileName are set before decoding, so they keep the new pick even if the
        // preview fails to load.
        mUri = data;
		String pathName = mUri.getPath();
		File file = new File(pathName);
		mFileName = file.getName();
        // 画像を取得する。
        if(mThumbnailImageView != null){
            try {
                InputStream in;
                in = getContentResolver().openInputStream(mUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The preview is decoded at half width and height in RGB_565 to save memory; for
                // example a 2000x1400 image shows as 1000x700. Uploads re-read mUri at full size.
                options.inSampleSize = 2;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                Bitmap bmp = BitmapFactory.decodeStream(in,null,options);
                mThumbnailImageView.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		
	}


	//--------------------------------------------------
	//
	//	フラグメントキャンセル
	//
	//---------------------------------------------------
	@Override
	public void onFragmentClose() {
		// Undoes the setClickable(false) done in onClick, so another preview can be opened only
		// after the dialog closes.
		mThumbnailImageView.setClickable(true);
	}


	//---------------------------------------------------------
	//
	//		バリデーションチェック
	//
	//---------------------------------------------------------
	/**
	 * ページが空か調べる。
	 * @return
	 */
	public boolean isPageEmpty(){
		// An existing section counts as having a page, so editing the title alone passes this
		// check.
		if(mUri == null
			&& mMangaSection==null
			){
			// 画像Ｕｒｌがなく、uriもないとき
			return true;
		}
		return false;
	}
	/**
	 * タイトルが空か調べる。
	 * @return
	 */
	public boolean isTitleEmpty(){
		String title = mEditTextTitle.getText().toString();
		// Only the exact empty string counts; a title of spaces passes as filled.
		if(title.equals("")){
			return true;
		}
		return false;
	}
	/**
	 * 入力完了しているか調べる。
	 * @return
	 */
	public boolean isInputComplete(){
		// True only when both the title and the page checks pass.
		if(isTitleEmpty()||isPageEmpty()){
			return false;
		}else{
			return true;
		}
	}

	public MangaSection getMangaSection(){
		return mMangaSection;
	}

	/**
	 * Default handlers: an error hides the progress, re-enables save and shows a toast, and a
	 * success sets code 100 with no tab extra. Subclassed listeners override onResponse for their
	 * own result.
	 */
	public class defaultHttpListener implements Listener<ApiResult>,ErrorListener{

		/**
		 * Used when a subclass-specific listener does not override the error path, which is the
		 * case for each listener built in this class.
		 */
		@Override
		public void onErrorResponse(VolleyError error) {
			hideProgressBar();
			mMenuSave.setEnabled(true);
			Toast.makeText(getApplicationContext(), "送信に失敗しました\n時間を置いて再度お試しください", Toast.LENGTH_SHORT).show();		
		}
		@Override
		public void onResponse(ApiResult result) {
			hideProgressBar();
			Toast.makeText(getApplicationContext(),"保存しました",Toast.LENGTH_SHORT).show();
			// Unlike the overriding listeners, no return intent is attached, so the caller
			// receives the result code without a tab extra.
			setResult(Constants.TORNELIA_RESULT_REFRESH);						
			finish();
		}
		
	}
}
