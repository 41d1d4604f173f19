package jp.tornelia.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

/**
 * GridView counterpart of the support ListFragment. The layout is built in code: a progress
 * container and a grid container, one of them shown at a time.
 */
public class GridFragment extends Fragment {
	private final Handler mHandler = new Handler();
	private final Runnable mRequestFocus = new Runnable() {
		@Override
		public void run() {
			mGrid.focusableViewAvailable(mGrid);
		}
	};
	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onGridItemClick((GridView) parent, v, position, id);
		}
	};

	ListAdapter mAdapter;
	GridView mGrid;
	View mProgressContainer;
	View mGridContainer;
	boolean mGridShown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		FrameLayout root = new FrameLayout(context);

		LinearLayout pframe = new LinearLayout(context);
		pframe.setOrientation(LinearLayout.VERTICAL);
		pframe.setVisibility(View.GONE);
		pframe.setGravity(Gravity.CENTER);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		pframe.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(pframe, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout gframe = new FrameLayout(context);
		GridView grid = new GridView(context);
		gframe.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(gframe, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Kept here, since a subclass may wrap this root in its own view.
		mProgressContainer = pframe;
		mGridContainer = gframe;
		mGrid = grid;
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureGrid();
	}

	@Override
	public void onDestroyView() {
		mHandler.removeCallbacks(mRequestFocus);
		mGrid = null;
		mGridShown = false;
		mProgressContainer = mGridContainer = null;
		super.onDestroyView();
	}

	/**
	 * Called when an item of the grid is clicked. Subclasses override it.
	 */
	public void onGridItemClick(GridView g, View v, int position, long id) {
	}

	public void setGridAdapter(ListAdapter adapter) {
		boolean hadAdapter = mAdapter != null;
		mAdapter = adapter;
		if (mGrid != null) {
			mGrid.setAdapter(adapter);
			if (!mGridShown && !hadAdapter) {
				// The grid was hidden only because there was no adapter.
				setGridShown(true, getView() != null && getView().getWindowToken() != null);
			}
		}
	}

	public ListAdapter getGridAdapter() {
		return mAdapter;
	}

	public GridView getGridView() {
		ensureGrid();
		return mGrid;
	}

	public void setGridShown(boolean shown) {
		setGridShown(shown, true);
	}

	public void setGridShownNoAnimation(boolean shown) {
		setGridShown(shown, false);
	}

	private void setGridShown(boolean shown, boolean animate) {
		ensureGrid();
		if (mProgressContainer == null || mGridShown == shown) {
			return;
		}
		mGridShown = shown;
		if (animate) {
			mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), shown ? android.R.anim.fade_out : android.R.anim.fade_in));
			mGridContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), shown ? android.R.anim.fade_in : android.R.anim.fade_out));
		} else {
			mProgressContainer.clearAnimation();
			mGridContainer.clearAnimation();
		}
		mProgressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
		mGridContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	private void ensureGrid() {
		if (mGrid == null) {
			throw new IllegalStateException("Content view not yet created");
		}
		if (mGrid.getOnItemClickListener() == null) {
			mGridShown = true;
			mGrid.setOnItemClickListener(mOnClickListener);
			if (mAdapter != null) {
				ListAdapter adapter = mAdapter;
				mAdapter = null;
				setGridAdapter(adapter);
			} else if (mProgressContainer != null) {
				// Shows the progress until an adapter is set.
				setGridShown(false, false);
			}
			mHandler.post(mRequestFocus);
		}
	}
}
