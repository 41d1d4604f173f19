/*
 * Holds app-wide constants: the service base URL and the host derived from it, the preference file
 * and key names, and integer codes for animation types and a refresh result. Every field is static
 * final, and the private constructor prevents creating instances, so callers read the values
 * directly as Constants.X or Constants.Pref.X.
 */
package jp.tornelia;

public class Constants {

	/**
	 * The site every call goes to; the system property tornelia.url_base points it elsewhere
	 * (the replacement service on this machine).
	 */
	public static final String URL_BASE = System.getProperty("tornelia.url_base", "https://app.example/");

	public static class Pref {
		/**
		 * TorneliaGcm reads and writes all push keys in this preferences file.
		 */
		public static final String SETTING = "settings";
		public static final String COOKIE = "cookie";
		public static final String APIKEY_NAME = "FSNOVELSID";
		public static final String KEY_NOVEL_BODY_FONT_SIZE	= "novel_body_font";
		public static final String KEY_NOVEL_BODY_COLOR_NORMAL = "novel_body_color";
		public static final String KEY_AUTO_LOGIN_FLG = "auto_login_flg";
		public static final String KEY_EMAIL = "email";
		public static final String KEY_PASSWORD = "password";
		public static final String KEY_LAST_LOGIN_TYPE = "login_type";
		public static final String KEY_HELP_NOVEL_SECTION_DISABLED = "help_novel_section_disabled";
		public static final String KEY_PUSH_ENABLED = "push_enabled";
		public static final String KEY_PUSH_VIBRATION = "push_vibration";
		public static final String KEY_PUSH_SOUND = "push_sound";
		public static final String KEY_PUSH_REG_ID = "push_registration_id";
		public static final String KEY_PUSH_APP_VERSION = "push_app_version";
		public static final String KEY_PUSH_UPLOAD_USER_ID_LIST = "push_upload_user_id_list";
	}

	/**
	 * Same string as Pref.APIKEY_NAME, reachable without going through the nested class.
	 */
	public static final String APIKEY_NAME = Pref.APIKEY_NAME;

	/**
	 * Host part of URL_BASE only, with no scheme, port or path. It is computed when the class
	 * loads, so a tornelia.url_base value that URI.create rejects makes class initialization fail.
	 * TorneliaWebViewClient uses it as the default cookie domain.
	 */
	public static final String DOMAIN = java.net.URI.create(URL_BASE).getHost();

	public static final String FLG_FROM_GCM_NOTIFICATION = "flg_from_gcm_notification";

	// コンストラクタがprivateなのでインスタンス化不可
	private Constants() {
	}


	//アプリアニメーションタイプ
	public static final int ANIMATION_TYPE_NONE      = 0;
	public static final int ANIMATION_TYPE_NORMAL    = 1;
	public static final int ANIMATION_TYPE_UPDOWN    = 2;
	public static final int ANIMATION_TYPE_REFRESH   = 3;

	public static final int TORNELIA_RESULT_REFRESH = 100;

}
