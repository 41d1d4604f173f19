package jp.tornelia.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import jp.tornelia.R;

/**
 * アクションバー
 * リスナ
 *
 *
 */
public class ActionBarTabListener<T extends Fragment> implements ActionBar.TabListener {
	private final FragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private Fragment mFragment;
	private final Bundle mBundle;
	private final ViewPager mViewPager;
	
	public ActionBarTabListener(FragmentActivity activity,String tag, Class<T> c) {
		mActivity = activity;
		mTag = tag;
		mClass = c;
		
		// Looking up by tag reuses a fragment the manager restored after recreation, so selecting
		// the tab attaches it instead of adding a second copy.
		mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		
		mBundle = null;
		mViewPager = null;
	}
	public ActionBarTabListener(FragmentActivity activity,String tag, Class<T> c,Bundle bundle,ViewPager viewPager) {
		mActivity = activity;
		mTag = tag;
		mClass = c;
		
		mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		
		mBundle = bundle;
		mViewPager = viewPager;
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Check if the fragment is already initialized
		if (mFragment == null) {
			// If not, instantiate and add it to the activity
			mFragment = Fragment.instantiate(mActivity, mClass.getName());

			if (mBundle != null) {
				mFragment.setArguments(mBundle);
			}
			// Adding under mTag is what lets the constructor's findFragmentByTag lookup find this
			// fragment again after the activity is recreated.
			mActivity.getSupportFragmentManager().beginTransaction().add(R.id.tabcontainer, mFragment, mTag).commit();
		} else if (mFragment.isDetached()) {
			// If it exists but is detached, attach it.
			mActivity.getSupportFragmentManager().beginTransaction().attach(mFragment).commit();
		}
		// Only the five-argument constructor sets a ViewPager; with the short one, selection only
		// adds or attaches the fragment.
		if (mViewPager != null) {
			mViewPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Detach the existing fragment, if it exists
		if (mFragment != null) {
			// Detaching keeps the instance in mFragment, so the next selection takes the attach
			// branch rather than instantiating again.
			mActivity.getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// User selected the already selected tab. Nothing to do.
	}
}
