/*
 * Bottom-anchored list dialog that shares a novel's title and link through one of four items. Two
 * items open messaging apps through custom URI schemes, one sends mail, and one sends a report
 * mail to a fixed recipient. onCreate reads the novel that newInstance put in the arguments.
 * onClick builds the text from the novel's title and id, then branches on the tapped index. The
 * URI-scheme branches first check the target package with appInstalledOrNot and show a toast when
 * it is missing.
 */
package jp.tornelia.module.novel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.tornelia.Constants;
import jp.tornelia.api.ApiDataStructure;

public class FragmentDialogNovelSectionMenuShare extends DialogFragment implements DialogInterface.OnClickListener
{
	ApiDataStructure.PublicNovel mNovel;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mNovel = getArguments().getParcelable("PublicNovel");
    }
	public static FragmentDialogNovelSectionMenuShare newInstance(ApiDataStructure.PublicNovel n)
	{
		FragmentDialogNovelSectionMenuShare f = new FragmentDialogNovelSectionMenuShare();
		Bundle args = new Bundle();
		args.putParcelable("PublicNovel", n);
		f.setArguments(args);
		return f;
	}


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("共有");
		// Item order is the contract with onClick: indexes 0 to 3 select its cases, so reordering
		// items means reordering the switch.
		String[] items = {"Twitter","Line","Mail", "通報"};
		builder.setItems(items,	this);
	
		Dialog dialog = builder.create();
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.BOTTOM;
		dialog.getWindow().setAttributes(wmlp);

        return dialog;
    }

	@Override
    public void onClick(DialogInterface dialog, int which)
    {
		boolean isOpened = false;
        String uri = null;
		String text = null;
		String appName = "Twitterアプリ";
		String subject = "";
		// Example: title "A" and id 5 give "A " + base URL + "novel/5". Case 0 appends a hashtag,
		// and the mail and report cases append footers.
		text = mNovel.title + " " + Constants.URL_BASE + "novel/" + mNovel.id;
		switch(which)
		{
		case 0:
			text += " #blovenovel";
			// The bare prefix is kept if encoding throws. UTF-8 is a charset every Java platform
			// must support, so in practice the encoded form replaces it.
			uri = "twitter://post?message=";
			try
			{
				uri = "twitter://post?message=" +  URLEncoder.encode(text, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{	
			}
			if(appInstalledOrNot(getActivity(), "com.twitter.android"))
			{
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(uri));
				startActivity(viewIntent);

			}
			else
			{
				Toast.makeText(getActivity(), appName + "が見つかりませんでした", Toast.LENGTH_SHORT).show();
			}

			break;
		case 1:
			appName = "Lineアプリ";
			uri = "line://msg/text/";
			text = mNovel.title + " " + Constants.URL_BASE + "novel/" + mNovel.id;
			try
			{
				uri = "line://msg/text/" +  URLEncoder.encode(text, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{	
			}
			if(appInstalledOrNot(getActivity(), "jp.naver.line.android"))
			{
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(uri));
				startActivity(viewIntent);

			}
			else
			{
				Toast.makeText(getActivity(), appName + "が見つかりませんでした", Toast.LENGTH_SHORT).show();
			}
			break;

		case 2:
			// isOpened marks the mail path, so the report setup in case 3 is skipped after the
			// fall-through.
			isOpened = true;
			uri = Intent.ACTION_SEND;
			// falls through to the shared mail intent below
		case 3:
			if(!isOpened)
			{
				subject = "通報(APP)";
				uri = Intent.ACTION_SEND;
				text += "\n\n\n\n必ずそのまま送信してください\n\n\nAndroidから送信";
			}
			Intent i = new Intent();
			i.setAction(uri);
			// After the fall-through, which still tells mail (2) from report (3). Mail gets a
			// short footer and an empty subject; the report gets a fixed recipient plus the
			// subject and longer footer set above.
			if(which == 2)
			{
				text += "\n\n\nAndroidから送信";
			}
			else if(which == 3)
			{
				String[] recipients =new String[]{"info@novel-app.example"};
				i.putExtra(Intent.EXTRA_EMAIL,recipients);
			}
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, text);
			i.setType("text/plain");
			startActivity(i);
			break;
		}
    }


	/**
	 * Reports whether the package manager knows the package; the not-found exception is the false
	 * case.
	 */
	private boolean appInstalledOrNot(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled;
        try {
               pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
               appInstalled =true;
        } catch (PackageManager.NameNotFoundException e) {
               appInstalled =false;
        }
        return appInstalled;
    }
}
