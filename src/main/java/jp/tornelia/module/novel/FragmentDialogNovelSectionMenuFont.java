/*
 * Bottom-anchored font settings dialog that reports each change live to the host activity. A
 * four-step seek bar maps to four font sizes, and a toggle maps to the text color mode. onCreate
 * reads the starting size and color flag from the arguments, and onCreateDialog sets both controls
 * from them. The listeners forward changes, and onDismiss notifies the activity before the base
 * dismissal handling. The host activity must implement TorneliaFontSetListener, or every cast of
 * getActivity throws ClassCastException.
 */
package jp.tornelia.module.novel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import jp.tornelia.R;

public class FragmentDialogNovelSectionMenuFont extends DialogFragment implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{

	int mFontSize;
	Boolean mColorNormalFlg;
	SeekBar		mSeekBar;
	ToggleButton mToggleButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The defaults 14 and true apply only when a key is absent, that is, when the fragment was
        // not built through newInstance.
        mFontSize = getArguments().getInt("fontSize", 14);
        mColorNormalFlg = getArguments().getBoolean("colorNormal", true);
    }
	public static FragmentDialogNovelSectionMenuFont newInstance(int fontSize, Boolean colorNormal)
	{
		FragmentDialogNovelSectionMenuFont f = new FragmentDialogNovelSectionMenuFont();
		Bundle args = new Bundle();
		args.putInt("fontSize", fontSize);
		args.putBoolean("colorNormal", colorNormal);
		f.setArguments(args);
		return f;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.fragment_dialog_novel_font);
		mSeekBar = (SeekBar) dialog.findViewById(R.id.seekbarFontSize);
		// Max 3 gives positions 0 to 3, one for each of the sizes 12, 14, 16 and 18.
		mSeekBar.setMax(3);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		// A size outside those four leaves the progress unchanged. The listener is attached first,
		// so a progress that actually changes here also runs onProgressChanged and reports the
		// size back to the activity.
		switch(mFontSize)
		{
		case 12:
			mSeekBar.setProgress(0);
			break;
		case 14:
			mSeekBar.setProgress(1);
			break;
		case 16:
			mSeekBar.setProgress(2);
			break;
		case 18:
			mSeekBar.setProgress(3);
			break;
		}
		mToggleButton = (ToggleButton) dialog.findViewById(R.id.toggleButtonChangeColor);
		mToggleButton.setOnCheckedChangeListener(this);
		// Checked means non-normal color, so the toggle shows the inverse of the stored flag. The
		// listener is already attached, so a real state change here is reported to the activity
		// too.
		mToggleButton.setChecked(!mColorNormalFlg);
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.BOTTOM;
		dialog.getWindow().setAttributes(wmlp);

        return dialog;
	}

	@Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
	/**
	 * Runs for each dismissal, including back press, so the activity learns that editing ended
	 * after the last size or color report.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
    {
        ((TorneliaFontSetListener)getActivity()).onFontDialogDismiss();
        super.onDismiss(dialog);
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
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Example: progress 2 reports 16. fromUser is ignored, so programmatic changes are
		// reported as well as drags.
		switch(progress)
		{
		case 0:
			((TorneliaFontSetListener)getActivity()).onSetFontSizeChange(12);
			break;
		case 1:
			((TorneliaFontSetListener)getActivity()).onSetFontSizeChange(14);
			break;
		case 2:
			((TorneliaFontSetListener)getActivity()).onSetFontSizeChange(16);
			break;
		case 3:
			((TorneliaFontSetListener)getActivity()).onSetFontSizeChange(18);
			break;
		}
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}
	/**
	 * Reports isChecked inverted, so an unchecked toggle means normal color, matching the meaning
	 * of the flag read in onCreate.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		((TorneliaFontSetListener)getActivity()).onToggleColorStatus(!isChecked);
		
	}
	

}
