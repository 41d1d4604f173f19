/*
 * Lets a logged-in user switch push notifications, vibration and the notification sound, keeping
 * each choice in the private "settings" SharedPreferences. onCreate reads the stored values into
 * the check boxes and the sound label, then setPushControlStatus greys out or enables the sound
 * and vibration controls to match the push check box. onClick registers or unregisters push
 * through TorneliaGcm before writing push_enabled, while vibration is written at once. The sound
 * button opens the system ringtone picker, and onActivityResult saves its choice as push_sound.
 * onResume sends users who are not logged in to the rank tab of NovelDiscoveryActivity.
 */
package jp.tornelia.module.def;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.TorneliaApplication;
import jp.tornelia.TorneliaGcm;
import jp.tornelia.TorneliaListener;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;

public class PrefActivity extends BaseActivity implements android.view.View.OnClickListener {
    Button mButtonPushSound;
    Button mButtonSelectPushSound;

    TextView mTextViewSelectedPushSound;

    CheckBox mCheckBoxPushVibration;
    CheckBox mCheckBoxPush;

    TextView mTextViewPushVibration;
    TextView mTextViewPushSound;

    /**
     * Passed to startActivityForResult so onActivityResult can tell the picker's result apart from
     * any other.
     */
    private static final int REQUEST_CODE_RINGTONE_PICKER = 1;

    @Override
    protected void onResume() {
        super.onResume();

        // This check sits in onResume rather than onCreate, so it is repeated each time the screen
        // comes back to the foreground, not only when it is first built.
        if(!TorneliaApplication.isLogin()){
            Intent intent = new Intent();
            intent.putExtra("tab", "rank");
            intent.setClass(getApplicationContext(), NovelDiscoveryActivity.class);
            myStartActivity(intent);
            return;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBaseView(R.layout.activity_pref);

        mTextViewSelectedPushSound = (TextView)findViewById(R.id.textViewSelectedPushSound);
        mButtonPushSound = (Button)findViewById(R.id.buttonPushSound);
        mCheckBoxPushVibration = (CheckBox)findViewById(R.id.checkBoxPushVibration);
        mCheckBoxPush =(CheckBox)findViewById(R.id.checkBoxPush);

        mTextViewPushSound = (TextView)findViewById(R.id.textViewPushSound);
        mTextViewPushVibration = (TextView)findViewById(R.id.textViewPushVibration);

        mCheckBoxPush.setOnClickListener(this);
        mButtonPushSound.setOnClickListener(this);
        mCheckBoxPushVibration.setOnClickListener(this);

        SharedPreferences preferences = getUserPreferences();

        // Both push flags default to true when never stored, so a fresh install shows
        // notifications and vibration as on.
        boolean push_enabled = preferences.getBoolean("push_enabled", true);
        if(push_enabled){
            mCheckBoxPush.setChecked(true);
        }else{
            mCheckBoxPush.setChecked(false);
        }

        boolean push_vibration = preferences.getBoolean("push_vibration", true);
        if(push_vibration) {
            mCheckBoxPushVibration.setChecked(true);
        }else{
            mCheckBoxPushVibration.setChecked(false);
        }

        // An absent push_sound falls back to the system default notification sound; an empty one
        // (Silent picked) has no URI; any other stored value is parsed as a ringtone URI.
        Uri pref_sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String push_sound = preferences.getString("push_sound", null);
        if(push_sound != null){
            pref_sound_uri = push_sound.isEmpty() ? null : Uri.parse(push_sound);
        }

        // Stays null for a silent choice; a URI that RingtoneManager cannot turn into a Ringtone
        // also leaves it null and is shown as "off".
        Ringtone pref_sound = null;
        if(pref_sound_uri != null) {
            pref_sound = RingtoneManager.getRingtone(this, pref_sound_uri);
        }
        if (pref_sound == null) {
            // Select "Silent"
            mTextViewSelectedPushSound.setText("off");
        } else {
            String name = pref_sound.getTitle(getApplicationContext());
            mTextViewSelectedPushSound.setText(name);
        }

        // Runs after the check boxes are restored so the dependent controls match the stored push
        // flag rather than the layout's default.
        setPushControlStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        displayTitle("設定");
        return true;
    }

    @Override
    public void onClick(View w) {
        // Clicks are ignored until the user's info is available, because the push branch needs its
        // id for TorneliaGcm.
        final ApiDataStructure.Person loginPerson = TorneliaApplication.getMyPersonInfo();
        if(loginPerson == null){
            return;
        }
        switch (w.getId()){
            case R.id.buttonPushSound:
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                startActivityForResult(intent, REQUEST_CODE_RINGTONE_PICKER);
                break;
            case R.id.checkBoxPush:
                // The controls are updated at once, before the server call ends, while
                // push_enabled is written only from the success callbacks below.
                setPushControlStatus();
                final TorneliaGcm torneliaGcm = TorneliaGcm.getInstance(loginPerson.id);
                if (mCheckBoxPush.isChecked()){
                    showProgressDialog("設定中…");
                    torneliaGcm.ensureGcmRegistration(getApplicationContext(), new TorneliaListener.TorneliaSuccessListener<ApiResult>() {
                        @Override
                        public void onSuccess(ApiResult response) {
                            // commit() writes synchronously, and the flag becomes true only after
                            // GCM registration reports success.
                            getUserPreferences().edit().putBoolean("push_enabled", true).commit();
                            hideProgressDialog();
                        }
                    },new TorneliaListener.TorneliaErrorListener() {
                        @Override
                        public void onError(String errMessage, int type, Object errObject) {
                            hideProgressDialog();

                            String toastMessage = "通知の有効化に失敗しました";
                            Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                        }
                    });

                }else{
                    showProgressDialog("設定中…");
                    torneliaGcm.unregisterInBackground(getApplicationContext(), new Response.Listener<ApiResult>() {
                        @Override
                        public void onResponse(ApiResult response) {
                            // Turning push off is stored only once the unregister request answers
                            // successfully.
                            getUserPreferences().edit().putBoolean("push_enabled", false).commit();
                            hideProgressDialog();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressDialog();

                            String toastMessage = "通知の無効化に失敗しました";
                            Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                        }
                    });

                }
                break;
            // Vibration needs no server call, so the new state is stored as soon as the box is
            // clicked.
            case R.id.checkBoxPushVibration:
                boolean isVibration = mCheckBoxPushVibration.isChecked();
                getUserPreferences().edit().putBoolean("push_vibration", isVibration).commit();
                break;
            default:
                break;
        }
    }

    /**
     * A checked push box turns the three labels black and enables the vibration box and sound
     * button; an unchecked one greys the labels and disables both controls, while the push box
     * itself always stays usable.
     */
    protected void setPushControlStatus(){
        if(mCheckBoxPush.isChecked()){
            mTextViewPushSound.setTextColor(Color.BLACK);
            mTextViewSelectedPushSound.setTextColor(Color.BLACK);
            mTextViewPushVibration.setTextColor(Color.BLACK);
            mCheckBoxPushVibration.setEnabled(true);
            mButtonPushSound.setEnabled(true);
        }else{
            mTextViewPushSound.setTextColor(Color.GRAY);
            mTextViewSelectedPushSound.setTextColor(Color.GRAY);
            mTextViewPushVibration.setTextColor(Color.GRAY);
            mCheckBoxPushVibration.setEnabled(false);
            mButtonPushSound.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelling the picker gives a result other than RESULT_OK, so the label and the stored
        // push_sound are left unchanged.
        if (requestCode == REQUEST_CODE_RINGTONE_PICKER
                && resultCode == RESULT_OK) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // Stays empty unless a resolvable ringtone was picked, so onCreate later reads it back
            // as no sound rather than the default.
            String pref_sound  = "";
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone == null || uri == null) {
                // Select "Silent"
                mTextViewSelectedPushSound.setText("off");
            } else {
                String name = ringtone.getTitle(getApplicationContext());
                mTextViewSelectedPushSound.setText(name);
                // The URI is stored as its string form, which onCreate turns back into a URI with
                // Uri.parse.
                pref_sound = uri.toString();
            }
            getUserPreferences().edit().putString("push_sound", pref_sound).commit();
        }
    }

    /**
     * Every read and write in this activity goes through this single private file named
     * "settings".
     */
    public SharedPreferences getUserPreferences(){
        return this.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isTopMenuActivity(){
        return true;
    }
}
