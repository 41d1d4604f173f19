/*
 * Shows a help dialog and lets the user opt out of seeing it again. newInstance sets the title,
 * the layout to inflate as the body, and a preference key. onCreateDialog builds the view and
 * keeps the close button and the opt-out checkbox in fields. onClick reads that checkbox, writes
 * to the "settings" preferences, then dismisses. The fragment must be created through newInstance,
 * or getArguments is null in both callbacks.
 */
package jp.tornelia.module.novel;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.tornelia.R;
import jp.tornelia.common.FragmentDialogBase;

public class FragmentDialogHelp extends FragmentDialogBase implements View.OnClickListener
{
	CheckBox mCheckBoxDisableHelp;
	Button mCloseButton;
	/**
	 * All three values go into the argument bundle, which the framework keeps with the fragment,
	 * so the dialog can be rebuilt after recreation without extra saved state.
	 */
	public static FragmentDialogHelp newInstance(String title, int resourceId, String prefKeyString)
	{
		FragmentDialogHelp f = new FragmentDialogHelp();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("helpResId", resourceId);
		args.putString("prefKeyString", prefKeyString);
		f.setArguments(args);
		return f;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity());
		// Window features must be requested before setContentView; requesting them after the
		// content is set throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_dialog_help);
		ScrollView scrollViewWrapper = (ScrollView) dialog.findViewById(R.id.scrollViewWrapper);
		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setText(getArguments().getString("title"));
		int helpResId = getArguments().getInt("helpResId");
		// The body can be any layout resource the caller passes. Inflating it with a null parent
		// drops its root layout params inside the scroll view.
		View content = getActivity().getLayoutInflater().inflate(helpResId, null);
		scrollViewWrapper.addView(content);
		
		mCloseButton = (Button) dialog.findViewById(R.id.buttonClose);
		mCloseButton.setOnClickListener(this);
		mCheckBoxDisableHelp = (CheckBox) dialog.findViewById(R.id.checkboxDisableHelp);
		return dialog;
	}
	@Override
	public void onClick(View view)
    {
		if(view.getId()== R.id.buttonClose)
		{
			// The flag is written under the key the dialog was created with, only when the box is
			// checked, and is saved with commit before dismissing. Leaving the box unchecked never
			// clears an earlier true.
			if(mCheckBoxDisableHelp.isChecked())
			{
				SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(getArguments().getString("prefKeyString"), true);
				editor.commit();
			}
			dismiss();
		}
    }
	

}
