/*
 * Builds the side drawer: a search box, plus two sets of menu items and section headers, one for
 * logged-in users and one for logged-out users. onResume registers the fragment as
 * TorneliaApplication's status listener and calls updateView. updateView shows the set for the
 * current login state, hides the other, highlights the item for the hosting activity and refreshes
 * the unread notice badge. onPause passes null to the same setter, and login or notice-count
 * callbacks call updateView again. onClick closes the drawer, then starts the activity for the
 * clicked id, sending logged-out users to LoginActivity for gated items.
 */
package jp.tornelia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.module.def.AboutActivity;
import jp.tornelia.module.def.LoginActivity;
import jp.tornelia.module.def.NoticeActivity;
import jp.tornelia.module.def.PrefActivity;
import jp.tornelia.module.def.RegisterActivity;
import jp.tornelia.module.def.TopWebViewActivity;
import jp.tornelia.module.illust.IllustDiscoveryActivity;
import jp.tornelia.module.illust.manage.ManageIllustListActivity;
import jp.tornelia.module.manga.MangaDiscoveryActivity;
import jp.tornelia.module.manga.manage.ManageMangaListActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.module.novel.NovelSearchActivity;
import jp.tornelia.module.novel.manage.ManageNovelListActivity;
import jp.tornelia.module.novel.manage.ManageSeriesListActivity;
import jp.tornelia.module.person.BookmarkActivity;
import jp.tornelia.module.person.FavoriteActivity;
import jp.tornelia.module.person.MyProfileActivity;

/**
 * Side drawer menu. It shows one of two item sets depending on login state, highlights the item
 * for the hosting activity, and redraws when TorneliaApplication reports a login or notice count
 * change.
 */
public class FragmentSlideoutnavi extends Fragment implements View.OnClickListener,
		TorneliaApplication.TorneliaOnApplicationStatusChangeListener {

	/**
	 * Menu items shown when logged in. updateView makes each one visible, gives it this fragment
	 * as click listener and resets its background; when logged out, it sets all of them GONE.
	 */
	private int[] mMenuIdsLogin = { R.id.fragment_sidemenu_son_discovery, R.id.fragment_sidemenu_son_illustDiscovery,
			R.id.fragment_sidemenu_son_mangaDiscovery, R.id.fragment_sidemenu_son_mng_bookmark,
			R.id.fragment_sidemenu_son_mng_favorite, R.id.fragment_sidemenu_son_mng_profile,
			R.id.fragment_sidemenu_son_mng_novel, R.id.fragment_sidemenu_son_mng_illust,
			R.id.fragment_sidemenu_son_mng_manga, R.id.fragment_sidemenu_son_mng_series,
			R.id.fragment_sidemenu_son_mng_notice, R.id.fragment_sidemenu_son_acc_profile,
			R.id.fragment_sidemenu_son_acc_email, R.id.fragment_sidemenu_son_acc_password,
			R.id.fragment_sidemenu_son_acc_twitter,
			R.id.fragment_sidemenu_son_spt_help, R.id.fragment_sidemenu_son_spt_logout,
			R.id.fragment_sidemenu_son_spt_about, R.id.fragment_sidemenu_son_spt_pref };
	/**
	 * Section headers that go with the logged-in item set.
	 */
	private int[] mHeaderIdsLogin = { R.id.fragment_sidemenu_son_label, R.id.fragment_sidemenu_son_authoer_label,
			R.id.fragment_sidemenu_son_acc_label, R.id.fragment_sidemenu_son_spt_label };
	/**
	 * Menu items shown when logged out. This set shares discovery, illust and manga discovery,
	 * bookmark, novel management, help and about with the logged-in set.
	 */
	private int[] mMenuIdsNoLogin = { R.id.fragment_sidemenu_son_discovery, R.id.fragment_sidemenu_son_illustDiscovery,
			R.id.fragment_sidemenu_son_mangaDiscovery, R.id.fragment_sidemenu_son_mng_bookmark,
			R.id.fragment_sidemenu_son_mng_novel,
			R.id.fragment_sidemenu_son_spt_login, R.id.fragment_sidemenu_son_spt_signup,
			R.id.fragment_sidemenu_son_spt_help, R.id.fragment_sidemenu_son_spt_about,  };
	/**
	 * Section headers that go with the logged-out item set.
	 */
	private int[] mHeaderIdsNoLogin = { R.id.fragment_sidemenu_son_label, R.id.fragment_sidemenu_son_spt_label };

	/**
	 * Read both by the editor action handler and by the buttonSearch case in onClick.
	 */
	EditText mEditTextSearchWord;
	ImageButton mImageButtonDeleteSearchWord;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.slideoutnav, container, false);

		mEditTextSearchWord = (EditText) view.findViewById(R.id.editTextSearchWord);
		// The keyboard's search action opens NovelSearchActivity with the typed text. Unlike the
		// buttonSearch path in onClick, it adds no NEW_TASK|CLEAR_TOP flags, does not close the
		// drawer and does not hide the keyboard.
		mEditTextSearchWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Intent intent = new Intent();
					intent.setClass(getActivity().getApplicationContext(), NovelSearchActivity.class);
					intent.putExtra("searchWord", mEditTextSearchWord.getText().toString());
					getActivity().startActivity(intent);
				}
				// Returning true for every action id marks the event as consumed even when the
				// action is not IME_ACTION_SEARCH.
				return true;
			}
		});
		// The search button goes through onClick, where its case repeats the editor action's
		// intent and "searchWord" extra.
		view.findViewById(R.id.buttonSearch).setOnClickListener(this);

		mImageButtonDeleteSearchWord = (ImageButton) view.findViewById(R.id.buttonDeleteSearchWord);
		mImageButtonDeleteSearchWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only empties the field; no search is started.
				mEditTextSearchWord.setText("");
			}
		});

		return view;
	}

	/**
	 * Matches the hosting activity's simple class name as a string, so renaming one of these
	 * activity classes silently drops its highlight. For TopWebViewActivity it tests substrings of
	 * the loaded URL in order, and "help" is tested last; for example,
	 * ".../manage/account/password" returns acc_password. When nothing matches, it returns 0, and
	 * updateView's null check then skips highlighting.
	 */
	private int _getActiveMenuId() {
		String className = getActivity().getClass().getSimpleName();
		if (className.equals("NovelDiscoveryActivity")) {
			return R.id.fragment_sidemenu_son_discovery;

		} else if (className.equals("IllustDiscoveryActivity")) {
			return R.id.fragment_sidemenu_son_illustDiscovery;

		} else if (className.equals("MangaDiscoveryActivity")) {
			return R.id.fragment_sidemenu_son_mangaDiscovery;

		} else if (className.equals("BookmarkActivity")) {
			return R.id.fragment_sidemenu_son_mng_bookmark;

		} else if (className.equals("FavoriteActivity")) {
			return R.id.fragment_sidemenu_son_mng_favorite;

		} else if (className.equals("MyProfileActivity")) {
			return R.id.fragment_sidemenu_son_mng_profile;

		} else if (className.equals("NoticeActivity")) {
			return R.id.fragment_sidemenu_son_mng_notice;

		} else if (className.equals("ManageNovelListActivity")) {
			return R.id.fragment_sidemenu_son_mng_novel;

		} else if (className.equals("ManageSeriesListActivity")) {
			return R.id.fragment_sidemenu_son_mng_series;

		} else if (className.equals("PrefActivity")) {
			return R.id.fragment_sidemenu_son_spt_pref;

		} else if (className.equals("AboutActivity")) {
			return R.id.fragment_sidemenu_son_spt_about;

		} else if (className.equals("RegisterActivity")) {
			return R.id.fragment_sidemenu_son_spt_signup;

		} else if (className.equals("LoginActivity")) {
			return R.id.fragment_sidemenu_son_spt_login;

		} else if (className.equals("AboutActivity")) {
			return R.id.fragment_sidemenu_son_spt_about;

		} else if (getActivity() instanceof TopWebViewActivity) {
			String url = ((TopWebViewActivity)getActivity()).getUrl();
			// A profile URL is caught here first, so it falls through to return 0 rather than to
			// any later substring test.
			if (url.indexOf("manage/profile") != -1) {
				// the profile page highlights no menu item
			} else if (url.indexOf("manage/account/email") != -1) {
				return R.id.fragment_sidemenu_son_acc_email;

			} else if (url.indexOf("manage/account/password") != -1) {
				return R.id.fragment_sidemenu_son_acc_password;

			} else if (url.indexOf("manage/account/auth-twitter") != -1) {
				return R.id.fragment_sidemenu_son_acc_twitter;

			} else if (url.indexOf("help") != -1) {
				return R.id.fragment_sidemenu_son_spt_help;
			}
		}

		return 0;
	}

	/**
	 * Needs getView() to be non-null, so it only works after onCreateView; onResume and the
	 * application callbacks call it. It resets every shown item's background before highlighting,
	 * which clears the previous highlight and the pressed color that onClick sets.
	 */
	public void updateView() {
		View view = this.getView();

		int[] shownHeaderIds;
		int[] shownMenuIds;
		int[] hiddenHeaderIds;
		int[] hiddenMenuIds;
		// When logged out, the logged-in sets are the ones hidden.
		if (TorneliaApplication.isLogin()) { // loggedIn
			shownMenuIds = mMenuIdsLogin;
			shownHeaderIds = mHeaderIdsLogin;
			hiddenMenuIds = mMenuIdsNoLogin;
			hiddenHeaderIds = mHeaderIdsNoLogin;
		} else {
			shownMenuIds = mMenuIdsNoLogin;
			shownHeaderIds = mHeaderIdsNoLogin;
			hiddenMenuIds = mMenuIdsLogin;
			hiddenHeaderIds = mHeaderIdsLogin;
		}
		// The hidden set is processed before the shown set. Ids that are in both arrays, such as
		// discovery, go GONE and then VISIBLE, so they end up visible. Reversing the loops would
		// hide these shared items.
		for (int resid : hiddenMenuIds) {
			view.findViewById(resid).setVisibility(View.GONE);
		}
		for (int resid : shownMenuIds) {
			View menuview = view.findViewById(resid);
			menuview.setOnClickListener(this);
			// Resetting to the drawer's base color undoes the highlight left on the item that was
			// active before.
			menuview.setBackgroundResource(R.color.bg_drawer_menu_item);
			menuview.setVisibility(View.VISIBLE);
		}
		for (int resid : hiddenHeaderIds) {
			view.findViewById(resid).setVisibility(View.GONE);
		}
		for (int resid : shownHeaderIds) {
			view.findViewById(resid).setVisibility(View.VISIBLE);
		}

		// current menuを色変えする
		final View currentMenu = view.findViewById(_getActiveMenuId());
		// Null when _getActiveMenuId returned 0 or the layout has no view with that id.
		if (currentMenu != null) {
			// The highlight value of 200 is darker than the 220 that onClick puts on a pressed
			// item.
			currentMenu.setBackgroundColor(Color.rgb(200, 200, 200));
		}

		// notice
		setNoticeCount();

		// force refresh
		view.invalidate();
	}

	/**
	 * Registering before redrawing means any login or notice change after this point triggers a
	 * redraw. The immediate updateView picks up changes made while the fragment was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		TorneliaApplication.setOnApplicationStatusChangeListener(this);
		updateView();
	}

	@Override
	public void onPause() {
		// Passes null to undo the registration made in onResume; the next onResume registers again
		// and redraws.
		TorneliaApplication.setOnApplicationStatusChangeListener(null);
		super.onPause();
	}

	/**
	 * Each click first closes the drawer, marks the pressed view with a 220 gray until the next
	 * updateView, and hides the keyboard. One intent with NEW_TASK|CLEAR_TOP is built up front and
	 * reused by whichever case fires; with CLEAR_TOP, activities above an existing instance of the
	 * target are finished.
	 */
	@Override
	public void onClick(View v) {
		((BaseActivity)getActivity()).closeLeftSideDrawer();
		v.setBackgroundColor(Color.rgb(220, 220, 220));
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		((BaseActivity)getActivity()).hideKeyBoard();

		switch (v.getId()) {
		// Uses the same "searchWord" extra as the editor action handler in onCreateView, so the
		// two paths have to change together.
		case R.id.buttonSearch: // ここじゃないどこかで、EditViewのIMEActionSearchと同じ動きをするのよ
			intent.setClass(getActivity().getApplicationContext(), NovelSearchActivity.class);
			intent.putExtra("searchWord", mEditTextSearchWord.getText().toString());
			getActivity().startActivity(intent);
			break;

		case R.id.fragment_sidemenu_son_discovery:
			intent.setClass(getActivity().getApplicationContext(), NovelDiscoveryActivity.class);
			getActivity().startActivity(intent);
			break;

		case R.id.fragment_sidemenu_son_illustDiscovery:
			intent.setClass(getActivity().getApplicationContext(), IllustDiscoveryActivity.class);
			getActivity().startActivity(intent);
			break;

		case R.id.fragment_sidemenu_son_mangaDiscovery:
			intent.setClass(getActivity().getApplicationContext(), MangaDiscoveryActivity.class);
			getActivity().startActivity(intent);
			break;

		case R.id.fragment_sidemenu_son_mng_bookmark: // ログイン不要なので直接TL画面行き
			intent.setClass(getActivity().getApplicationContext(), BookmarkActivity.class);
			getActivity().startActivity(intent);
			break;
		// Favorites, notice and the management items check isLogin again and send logged-out users
		// to LoginActivity. mng_novel is also in the logged-out set, so its fallback can be
		// reached from the drawer.
		case R.id.fragment_sidemenu_son_mng_favorite:
			if (TorneliaApplication.isLogin()) {
				intent.setClass(getActivity().getApplicationContext(), FavoriteActivity.class);
				getActivity().startActivity(intent);
			} else {
				intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
				getActivity().startActivity(intent);
			}
			break;
		// Braces scope the person local to this case. The choice depends on whether a cached
		// person exists rather than on isLogin. Its id is passed as "person_id".
		case R.id.fragment_sidemenu_son_mng_profile: {
			ApiDataStructure.Person person = TorneliaApplication.getMyPersonInfo();
			if (person == null) {
				intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
				getActivity().startActivity(intent);
			} else {
				intent.setClass(getActivity().getApplicationContext(), MyProfileActivity.class);
				intent.putExtra("person_id", person.id);
				getActivity().startActivity(intent);
			}
			break;
		}
		case R.id.fragment_sidemenu_son_mng_notice:
			if (TorneliaApplication.isLogin()) {
				intent.setClass(getActivity().getApplicationContext(), NoticeActivity.class);
				getActivity().startActivity(intent);
			} else {
				intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
				getActivity().startActivity(intent);
			}
			break;
		case R.id.fragment_sidemenu_son_mng_novel:
			if (TorneliaApplication.isLogin()) {
				intent.setClass(getActivity().getApplicationContext(), ManageNovelListActivity.class);
				getActivity().startActivity(intent);
			} else {
				intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
				getActivity().startActivity(intent);
			}
			break;
		case R.id.fragment_sidemenu_son_mng_illust:
			if (TorneliaApplication.isLogin()) {
				intent.setClass(getActivity().getApplicationContext(), ManageIllustListActivity.class);
				getActivity().startActivity(intent);
			} else {
				intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
				getActivity().startActivity(intent);
			}
			break;
		case R.id.fragment_sidemenu_son_mng_manga:
			if (TorneliaApplication.isLogin()) {
				intent.setClass(getActivity().getApplicationContext(), ManageMangaListActivity.class);
				getActivity().startActivity(intent);
			} else {
				intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
				getActivity().startActivity(intent);
			}
			break;
		case R.id.fragment_sidemenu_son_mng_series:
			if (TorneliaApplication.isLogin()) {
				intent.setClass(getActivity().getApplicationContext(), ManageSeriesListActivity.class);
				getActivity().startActivity(intent);
			} else {
				intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
				getActivity().startActivity(intent);
			}
			break;
			
		// Account items open TopWebViewActivity on URL_BASE plus a path. _getActiveMenuId matches
		// these same path substrings, so changing a path here also breaks its highlight unless
		// both are changed.
		case R.id.fragment_sidemenu_son_acc_profile:
			intent.putExtra("url", Constants.URL_BASE + "manage/profile");
			intent.putExtra("title", "プロフ設定");
			intent.setClass(getActivity().getApplicationContext(), TopWebViewActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.fragment_sidemenu_son_acc_email:
			intent.putExtra("url", Constants.URL_BASE + "manage/account/email");
			intent.putExtra("title", "メアド設定");
			intent.setClass(getActivity().getApplicationContext(), TopWebViewActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.fragment_sidemenu_son_acc_password:
			intent.putExtra("url", Constants.URL_BASE + "manage/account/password");
			intent.putExtra("title", "パスワード設定");
			intent.setClass(getActivity().getApplicationContext(), TopWebViewActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.fragment_sidemenu_son_acc_twitter:
			intent.putExtra("url", Constants.URL_BASE + "manage/account/auth-twitter");
			intent.putExtra("title", "twitter連携");
			intent.setClass(getActivity().getApplicationContext(), TopWebViewActivity.class);
			getActivity().startActivity(intent);
			break;
			
		// Help, login and signup share one outer case and are told apart by an inner switch on the
		// same id; this behaves the same as three separate cases.
		case R.id.fragment_sidemenu_son_spt_help:
		case R.id.fragment_sidemenu_son_spt_login:
		case R.id.fragment_sidemenu_son_spt_signup:
			switch (v.getId()) {
			case R.id.fragment_sidemenu_son_spt_help:
				// The "help/" path contains the "help" substring that _getActiveMenuId tests for
				// this item.
				intent.putExtra("url", Constants.URL_BASE + "help/");
				intent.putExtra("title", "ヘルプ");
				intent.setClass(getActivity().getApplicationContext(), TopWebViewActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.fragment_sidemenu_son_spt_login:
				intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.fragment_sidemenu_son_spt_signup:
				intent.setClass(getActivity().getApplicationContext(), RegisterActivity.class);
				getActivity().startActivity(intent);
				break;
			}
			break;
		case R.id.fragment_sidemenu_son_spt_about:
			intent.setClass(getActivity().getApplicationContext(), AboutActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.fragment_sidemenu_son_spt_pref:
			intent.setClass(getActivity().getApplicationContext(), PrefActivity.class);
			getActivity().startActivity(intent);
			break;
		// Logout is handed to BaseActivity.doLogout, and no activity is started here.
		case R.id.fragment_sidemenu_son_spt_logout:
			((BaseActivity)getActivity()).doLogout();
			break;
		// Any id not listed starts nothing.
		default:
			((BaseActivity)getActivity()).closeLeftSideDrawer();
		}
	}

	/**
	 * Requires getView() to be non-null. If the layout has no badge view, it returns without doing
	 * anything. The count text is set either way, but the badge is only shown when the count is
	 * above 0; for example, 3 shows "3", while 0 or a negative value hides the badge.
	 */
	public void setNoticeCount() {
		int count = TorneliaApplication.getNoticeCnt();
		TextView tvCount = (TextView)this.getView().findViewById(R.id.textViewUnreadnoticecount);
		if (tvCount == null) {
			return;
		}
		if (count > 0) {
			tvCount.setText(String.valueOf(count));
			tvCount.setVisibility(View.VISIBLE);
		} else {
			tvCount.setText(String.valueOf(count));
			tvCount.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoginStatusChange() {
		updateView();
	}

	@Override
	public void onNoticeCntChange() {
		updateView();
	}
}
