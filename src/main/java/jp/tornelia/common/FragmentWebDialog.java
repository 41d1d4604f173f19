/*
 * A dialog that shows a web page, built by WebViewManager, with a close button. newInstance stores
 * the URL and a map of URL markers in the arguments and records the caller as the target fragment.
 * onCreate reads these back and registers this dialog as TorneliaWebViewClient's listener, so
 * shouldOverrideUrlLoading sees navigations. A navigation whose URL contains a marker toasts the
 * mapped message and dismisses the dialog. Dismissal then notifies the caller fragment, or else
 * the activity, if it implements OnDismissListener.
 */
package jp.tornelia.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.TorneliaWebViewClient;
import jp.tornelia.R;
import jp.tornelia.WebViewManager;

/**
 * 共通Popupダイアログ
 * URLを指定すると、WEB画面を表示する
 * 画面閉じるボタン押下するとポップアップを閉じる
 * TorneliaWebViewClientで、特定のURLの場合にもポップアップを閉じる
 * 呼び出し元のFragmentがDialogInterface.OnDismissListener を継承していれば、onDismiss() をコールバックする
 *
 */
public class FragmentWebDialog extends DialogFragment implements TorneliaWebViewClient.TorneliaWebviewListener {
	@SuppressWarnings("unused")
	private static final String TAG = "FragmentWebDialog";
	private String mTargetUrl;
	TorneliaWebViewClient mTorneliaWebViewClient;
	ImageButton mButtonClose;
	HashMap<String, String> mHiddenTrigerInfoMap;

	public static FragmentWebDialog newInstance(DialogInterface.OnDismissListener caller, String targetUrl, HashMap<String, String> hiddenTrigerInfoMap) {
		FragmentWebDialog dialog  = new FragmentWebDialog();

		// The caller is cast to Fragment, so a listener that is not a Fragment throws
		// ClassCastException. Request code 1 only satisfies setTargetFragment.
		if(caller!=null) dialog.setTargetFragment((Fragment) caller, 1);

		Bundle args = new Bundle();
		args.putString("target_url", targetUrl);
		// HashMap is Serializable, so the map can travel in the argument Bundle.
		args.putSerializable("hiddenTrigerInfo", hiddenTrigerInfoMap);
		dialog.setArguments(args);
		return dialog;
	}

	public static FragmentWebDialog newInstance(String targetUrl, HashMap<String, String> hiddenTrigerInfoMap) {
		return newInstance(null,
				targetUrl, hiddenTrigerInfoMap);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The web client is built with the caller's activity when a target fragment exists,
		// otherwise with this dialog's activity.
		Fragment caller = getTargetFragment();
		if( caller != null )
			mTorneliaWebViewClient = new TorneliaWebViewClient(caller.getActivity());
		else
			mTorneliaWebViewClient = new TorneliaWebViewClient(getActivity());
		mTargetUrl = getArguments().getString("target_url");
		mHiddenTrigerInfoMap = (HashMap<String, String>) getArguments().getSerializable("hiddenTrigerInfo");
		setStyle(STYLE_NO_TITLE, 0);
		mTorneliaWebViewClient.setWebviewListener(this);
	}

	FragmentManager mManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web_dialog, container,false);

		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layoutWebContainer);
		mButtonClose = (ImageButton) view.findViewById(R.id.buttonClose);
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		WebViewManager manager = new WebViewManager(getActivity(), mTorneliaWebViewClient);
		View webView = manager.getView(mTargetUrl);
		// Index 0 puts the web view first among the container's children, ahead of anything the
		// layout already holds.
		layout.addView(webView, 0);

		return view;
	}

	@Override
	public void show(FragmentManager fm, String tag) {
		mManager = fm;
		super.show(fm, tag);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		Fragment caller = getTargetFragment();
		// The target fragment takes precedence, and the early return means only one listener is
		// notified.
		if(caller != null && caller instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) caller).onDismiss(dialog);
			return;
		}

		FragmentActivity activity = getActivity();
		if(activity != null && activity instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
			return;
		}

	}

	@Override
	public void onWebviewLoadComplete() {
	}

	@Override
	public void onWebviewLoadError(int errorcode) {
	}

	@Override
	public Boolean shouldOverrideUrlLoading(String url) {
		// The first key found inside the URL wins. For example, ".../x?frm=update-tag" matches
		// "?frm=update-tag". HashMap order is unspecified, so a URL containing two keys may match
		// either one.
		for(Map.Entry<String, String> entrys: mHiddenTrigerInfoMap.entrySet()) {
			String key = entrys.getKey();
			if( url != null && url.indexOf( key ) != -1 ) {
				String value = entrys.getValue();
				// An empty message closes the dialog without a toast.
				if( value.length() > 0 ) {
					Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
				}
				dismiss();
				return true;
			}
		}

		// No marker matched, so the navigation is not reported as consumed.
		return false;
	}



}
