/*
 * Creates a new manga or edits an existing one. onCreate fills the title and summary from the
 * "PublicNovel" extra when it is present, and the save menu sends the title, the summary and a
 * tweet flag to the API, using PUT on the manga's own path when editing and POST otherwise.
 * Twitter account info is fetched anew on each resume, and the tweet toggle works only after that
 * fetch has returned an account with a non-empty twitter_id. A successful save finishes with
 * TORNELIA_RESULT_REFRESH so the list that opened this screen reloads; a failure keeps the form
 * open.
 */
package jp.tornelia.module.manga.manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;

/**
 * マンガ新規作成・編集画面
 */
public class ManageMangaEditActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Null when the screen is opened without the "PublicNovel" extra, as the list's add button
	 * does; the screen then creates a new manga.
	 */
	ApiDataStructure.PublicNovel mNovel;//マンガ

	private EditText mEditTextTitle;
	private EditText mEditTextSummary;
	private ImageButton mButtonTwitter;
	/**
	 * Null until the GET in getTwitterInfo succeeds, and reset to null on each resume and on a
	 * failed request.
	 */
	private ApiDataStructure.TwitterInfo mTwitterInfo;
	/**
	 * This field, not the button's alpha, decides the enable_tweet value sent on save. It starts
	 * from the edited manga's stored flag (false for a new one).
	 */
	private Boolean mTwitterEnable = false;
    /**
     * Background alpha levels for the tweet button: 0 hides it until onCreate decides its state,
     * 50 marks tweeting off, and 250 marks it on as loaded from the stored flag.
     */
    private final int ALPHA_TWITTER_NONE = 0;
    private final int ALPHA_TWITTER_DISABLED = 50;
    private final int ALPHA_TWITTER_ENABLED = 250;

	/**
	 * Set once in onCreate from whether mNovel was given; the save handler reads it to choose PUT
	 * or POST.
	 */
	private Boolean mIsEdit;
	
	 @Override
	    public Boolean isAdEnabled(){
	    	return false;
	    }
    /**
     * オプションメニュー初期化 （タップ時）
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options_menu) {
		
        // メニュー定義
		getMenuInflater().inflate(R.menu.form_common, options_menu);
        return true;

    }
    
	@Override
	protected void doOnResume() {
		promptLoginIfNologin();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.activity_manage_novel_edit);
		
	
       	// May be null; each later use of mNovel either checks for null or runs only when mIsEdit
       	// is true.
       	mNovel = getIntent().getParcelableExtra("PublicNovel");
    	
		mEditTextTitle =  (EditText)findViewById(R.id.editTextTitle);
		mEditTextSummary =  (EditText)findViewById(R.id.editTextSummary);

        mButtonTwitter =  (ImageButton)findViewById(R.id.buttonTwitter);
        mTwitterEnable = false;
        mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_NONE); //初期表示なし
        mButtonTwitter.invalidate();
        mButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTwitter();
            }
        });
		
		
		// 編集結果に応じてデータセット
    	if (mNovel != null) {
    		mIsEdit = true;
    		mEditTextTitle.setText(mNovel.title);    		
    		mEditTextSummary.setText(mNovel.summary);
    	} else {
        	mIsEdit = false;
    	}


      	// Only a stored enable_tweet of exactly 1 turns tweeting on; any other value, or a new
      	// manga, leaves it off at alpha 50.
      	if ((mNovel != null)&&(mNovel.enable_tweet == 1)){
            mTwitterEnable = true;
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_ENABLED);
        }else{
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
        }

	}
	
    @Override
    protected void onResume() {
    	super.onResume();

        // Twitterのログイン情報取得
        mTwitterInfo = null;
        // The old info is cleared before the request, so the toggle refuses to switch until a
        // fresh answer arrives. The request completes asynchronously, so a tap right after resume
        // can still find null.
        getTwitterInfo();
    }

    public void getTwitterInfo(){
        RequestQueue volleyQueue = TorneliaApplication.getRequestQueue();

        ApiRequest request = new ApiRequest(
                Request.Method.GET
                , Constants.URL_BASE + "api/account/@me/twitter" //url
                , null                                   //パラメータ
                , new Response.Listener<ApiResult>() {   //正常系コールバック
            @Override
            public void onResponse(ApiResult resEntity) {
                // The response data is cast to TwitterInfo, the response class named in this
                // request.
                mTwitterInfo = (ApiDataStructure.TwitterInfo) resEntity.getApiData();
            }
        }
                , new Response.ErrorListener() {         //異常系コールバック
            @Override
            public void onErrorResponse(VolleyError error) {
                mTwitterInfo = null;
            }
        }               //レスポンス型
                , ApiDataStructure.TwitterInfo.class
                , this //コンテキスト
        );
        request.setPriority(Request.Priority.HIGH);
        volleyQueue.add(request);
    }

    /**
     * Flips mTwitterEnable and the button alpha. With no button it returns at once, and with no
     * fetched info or an empty twitter_id it shows a toast; in both cases the flag stays
     * unchanged.
     */
    public void toggleTwitter(){
        if(mButtonTwitter == null){
            return;
        }
        //Twitter連携済みかをチェック
        if((mTwitterInfo == null)||(mTwitterInfo.twitter_id.length() < 1)){
            Toast.makeText(getApplicationContext(),"Twitter連携者のみ利用可能です",Toast.LENGTH_SHORT).show();
            return;
        }
        mTwitterEnable = !mTwitterEnable;
        if(mTwitterEnable){
            mButtonTwitter.getBackground().setAlpha(255);
            mButtonTwitter.invalidate();
            Toast.makeText(getApplicationContext(), "この小説の公開・ページ追加をツイートでお知らせします",Toast.LENGTH_SHORT).show();
        }else{
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
            mButtonTwitter.invalidate();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch (item.getItemId()) {
        	
	       // 編集バー戻るボタン押下
			case android.R.id.home:
				
				// アラートダイアログダイアログ表示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("編集内容は保存されません。終了してもよろしいですか？");
				builder.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create();
				builder.show();
				break;
	        
	        	
	       // 編集バー保存ボタン押下
			case R.id.action_menu_save:
				// ソフトウェアキーボードを隠す
				hideKeyBoard();
				
				// アラートダイアログダイアログ表示
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setMessage("この内容で保存しますか？");
				builder2.setPositiveButton("保存する", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	// Runs when the user confirms; the progress bar stays up until
				    	// HttpPostResponseListener hides it on either outcome.
				    	showProgressBar();
				    	
				    	RequestQueue volleyQueue = TorneliaApplication.getRequestQueue();
				    	
				    	//入力内容の抽出
						String title = mEditTextTitle.getText().toString();
						String summary = mEditTextSummary.getText().toString();
						
						//リクエストパラメータの作成
		            	Map<String,String> params = new HashMap<String,String>();
		            	//タイトル
		            	params.put("title", title);
		            	
		            	//概要
		            	params.put("summary", summary);

                        if(mTwitterEnable){
                            params.put("enable_tweet", "1");
                        }else{
                            params.put("enable_tweet", "0");
                        }
		            	
		            	int method;
		            	String url;
		            	// For example, editing a manga with id 42 sends PUT to URL_BASE +
		            	// "api/novel/42/manga", while a new manga is always POSTed to the fixed
		            	// "api/novel/1/manga" path.
		            	if(mIsEdit){
		            		method = Request.Method.PUT;
		            		url = Constants.URL_BASE + "api/novel/" + mNovel.id + "/manga";
		            	}else{
		            		method = Request.Method.POST;
		            		url = Constants.URL_BASE + "api/novel/1/manga";
		            	}
		            	
                        // No response class is given, and two instances of the same listener class
                        // serve the success and error callbacks.
                        ApiRequest reqPostManga = new ApiRequest(
                        		method //メソッド種類(定数)
                                , url                                        //url
                                , params                                        //パラメータ
                                , new HttpPostResponseListener()            //正常系コールバック
                                , new HttpPostResponseListener()                  //異常系コールバック
                                , null              //レスポンス型
                                , ManageMangaEditActivity.this //コンテキスト
                        );
                        volleyQueue.add(reqPostManga);			
					}
				});
				builder2.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder2.create();
				builder2.show();
				break;
			}
    	
        return true;
    }

    
    @Override
    public void onClick(View view) {
 
    	
    }
    
    
	/**
	 * Handles both outcomes of the save request. Success closes the screen with
	 * TORNELIA_RESULT_REFRESH, which makes ManageMangaListActivity reload its list; an error only
	 * hides the progress bar and shows a toast, leaving the entered text in place for another try.
	 */
	public class HttpPostResponseListener implements Response.Listener<ApiResult>,Response.ErrorListener {
		@Override
		public void onResponse(ApiResult resEntity) {
        	Toast.makeText(getApplicationContext(),"保存しました",Toast.LENGTH_SHORT).show();
        	hideProgressBar();
			setResult(Constants.TORNELIA_RESULT_REFRESH);
        	finish();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
        	hideProgressBar();
        	Toast.makeText(getApplicationContext(),"送信に失敗しました\n時間を置いて再度お試しください",Toast.LENGTH_LONG).show();
		}
	}
}
