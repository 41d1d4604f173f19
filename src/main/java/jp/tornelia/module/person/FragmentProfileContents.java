/*
 * Builds the fixed menu under a profile and sends each tap to the matching profile screen.
 * onCreate reads the Person, person_id and isSelf arguments, adds one row for works and one for
 * the message board, and adds a favorites row only in some cases. The rows go into
 * NovelInfoAdapter, which draws each one as a two-column row. onActivityCreated styles the list
 * once its view exists. onListItemClick reads the tapped row's tag to pick the target activity and
 * passes on the same Person and person_id.
 */
package jp.tornelia.module.person;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;

/**
 * プロフィールのメニュー一覧
 * 投稿作品・伝言版・お気に入りへの項目を表示する
 * 
 */
public class FragmentProfileContents extends ListFragment {
	private static final String TAG = "FragmentNovelDetail";
	 /**
	  * Kept as a field so onListItemClick can map a tapped position back to its row.
	  */
	 NovelInfoAdapter mAdapter;
	 ApiDataStructure.Person mPerson;
	 boolean mIsSelf;
	 ApiDataStructure.PublicNovel mNovel;
	 int mPersonId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();

		mPerson = args.getParcelable("Person");
		// Kept alongside mPerson and forwarded unchanged with it in every click intent.
		mPersonId = args.getInt("person_id");
		mIsSelf = args.getBoolean("isSelf");
		
		List<NovelInfo> list = new ArrayList<NovelInfo>();
		// Every row gets an empty right part, so the right column stays blank.
		list.add(new NovelInfo(ProfileContentsTag.WORKS, "投稿作品", ""));
		list.add(new NovelInfo(ProfileContentsTag.MESSAGE, "伝言版", ""));
		// The favorites row is shown on the user's own profile, or on another user's profile when
		// public_favorites is at least 1; another user with public_favorites 0 gets only two rows.
		// Because of the short-circuit, mPerson is read only when mIsSelf is false, so it must be
		// non-null then.
		if(this.mIsSelf || 1 <= this.mPerson.public_favorites) {
			list.add(new NovelInfo(ProfileContentsTag.FAVORITE, "お気に入り", ""));
		}

		// Row order in this list is the order shown and the order of the positions onListItemClick
		// receives.
		mAdapter = new NovelInfoAdapter(getActivity(), list);
		setListAdapter(mAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getListView needs the fragment's view to exist, which is why styling happens here rather
		// than in onCreate.
		ListView list = getListView();

		Drawable listDiv = new ColorDrawable(getResources().getColor(R.color.list_divider));
		list.setDivider(listDiv);
		// setDividerHeight takes pixels, so this is 2 pixels on every screen density.
		list.setDividerHeight(2);
		
		list.setBackgroundResource(R.color.basic_bg);
	}

	/**
	 * One menu row: a tag that decides where a tap goes, and the texts for the left and right
	 * columns.
	 */
	private class NovelInfo {
		ProfileContentsTag mTag;
		String mLeftPart;
		String mRightPart;
		
		public NovelInfo(ProfileContentsTag tag, String left, String right) {
			mTag = tag;
			mLeftPart = left;
			mRightPart = right;
		}
		
		public void setRightPart(String right) {
			mRightPart = right;
		}
	}

	/**
	 * Draws rows with simple_2col_row and reuses convertView when the list hands one back, so each
	 * row view is inflated only once.
	 */
	public static class NovelInfoAdapter extends BaseAdapter {

		Context mContext;

		private List<NovelInfo> mNovelInfoList;

		public NovelInfoAdapter(Context context, List<NovelInfo> list) {
			mContext = context;
			mNovelInfoList = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row has both columns overwritten below, so no text from an earlier
			// position stays on it.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.simple_2col_row, parent, false);
			}

			NovelInfo info = getItem(position);

			TextView tx = (TextView) convertView.findViewById(R.id.textViewLeft);
			tx.setText(info.mLeftPart);
			
			tx = (TextView) convertView.findViewById(R.id.textViewRight);
			tx.setText(info.mRightPart);

			return convertView;
		}

		// 以下データアクセスメソッド
		@Override
		public int getCount() {
			return mNovelInfoList.size();
		}

		@Override
		public NovelInfo getItem(int position) {
			return mNovelInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id because the rows are fixed for the fragment's life.
			return position;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		NovelInfo info = mAdapter.getItem(position);

		// The tag, not the position, decides the target, so hiding the favorites row cannot send a
		// tap to the wrong screen.
		switch (info.mTag) {
		case WORKS:
			// Every case passes the same Person and person_id extras; only the target activity
			// differs.
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), ProfileWorksActivity.class);
			intent.putExtra("Person", mPerson);
			intent.putExtra("person_id", mPersonId);
			((BaseActivity) getActivity()).myStartActivity(intent);
			break;
		case MESSAGE:
			Intent intent2 = new Intent();
			intent2.setClass(getActivity().getApplicationContext(), ProfileMessageActivity.class);
			intent2.putExtra("Person", mPerson);
			intent2.putExtra("person_id", mPersonId);
			((BaseActivity) getActivity()).myStartActivity(intent2);
			break;
			
		case FAVORITE:
			Intent intent3 = new Intent();
			intent3.setClass(getActivity().getApplicationContext(), ProfileFavoriteActivity.class);
			intent3.putExtra("Person", mPerson);
			intent3.putExtra("person_id", mPersonId);
			((BaseActivity) getActivity()).myStartActivity(intent3);
			break;
			
		default:
			break;
		}
	}

	/**
	 * The switch in onListItemClick matches these names; a new tag needs a case there, or taps on
	 * it do nothing.
	 */
	enum ProfileContentsTag {
		WORKS, MESSAGE, FAVORITE,
	}
}
