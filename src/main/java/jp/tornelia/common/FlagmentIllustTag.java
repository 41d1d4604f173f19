/*
 * Shows a novel's tags as a list. There is one row per tag, then an "add" row, then a "lock all"
 * row, which appears only in self-manage mode. Tapping a tag's text opens the tag search screen.
 * Tapping a row's action button does one of three things: opens a web dialog to edit a tag, opens
 * one to add a tag, or sends a PUT that flips the all-tags lock. newInstance packs the novel and
 * the self-manage flag into the arguments, onCreate reads them back and decides whether the viewer
 * is the author, and onActivityCreated builds the adapter from the novel. Both onDismiss and the
 * PUT response ask the hosting IllustBaseActivity to refresh its "tag" view.
 */
package jp.tornelia.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.module.illust.IllustBaseActivity;
import jp.tornelia.module.novel.NovelDiscoveryTagSearchActivity;

public class FlagmentIllustTag extends ListFragment implements DialogInterface.OnDismissListener {
	/**
	 * Novel whose tags are listed, taken from the "PublicNovel" argument; the click handlers read
	 * its lock state and id when building URLs.
	 */
	ApiDataStructure.PublicNovel mNovel;
	TagInfoAdapter mAdapter;
    /**
     * True only when a logged-in person exists and their id equals the novel's author_id; together
     * with mSelfManageFlg it lets the action buttons ignore tag locks.
     */
    Boolean mIsSelf;
    Boolean mSelfManageFlg;

	/**
	 * Both values go into the fragment's arguments under "PublicNovel" and "selfManageFlg", which
	 * onCreate reads back, so the fragment must be created here rather than with a bare
	 * constructor.
	 */
	public static FlagmentIllustTag newInstance(ApiDataStructure.PublicNovel novel, Boolean selfManage) {
    	Bundle bundle = new Bundle();
		bundle.putParcelable("PublicNovel", novel);
		bundle.putBoolean("selfManageFlg", selfManage);
    	
    	FlagmentIllustTag fragment = new FlagmentIllustTag();
    	fragment.setArguments(bundle);
    	return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
		mNovel = (ApiDataStructure.PublicNovel) bundle.getParcelable("PublicNovel");
		// A missing "selfManageFlg" key reads back as false.
		mSelfManageFlg = bundle.getBoolean("selfManageFlg");
        if (mSelfManageFlg == null) {
            mSelfManageFlg = false;
        }

        ApiDataStructure.Person me = TorneliaApplication.getMyPersonInfo();

        // With nobody logged in (null person), the viewer is treated as not the author.
        if (me != null && me.id == mNovel.author_id) {
            mIsSelf = true;
        } else {
            mIsSelf = false;
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();
		// The divider is coloured from R.color.list_divider and set 2 pixels high.
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		listView.setDividerHeight(2);
		listView.setBackgroundResource(R.color.basic_bg);		
		mAdapter = new TagInfoAdapter();
		setListAdapter(mAdapter);
		// setData must run before notifyDataSetChanged so the list draws the freshly built rows.
		mAdapter.setData(mNovel);
		mAdapter.notifyDataSetChanged();	
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The host must be an IllustBaseActivity or this cast throws; the "tag" refresh reloads
		// the tag view after a dialog closes.
		IllustBaseActivity a = (IllustBaseActivity) getActivity();
		a.refresh("tag");
	}
	
    /**
     * Pairs a row type with its tag; mTag is null for ADD and LOCK_ALL rows, which only the TAG
     * branches dereference.
     */
    public static class IllustTagInfo {
    	public ApiDataStructure.Tag mTag;
    	public IllustRowType mRowType;

    	public IllustTagInfo(ApiDataStructure.Tag tag, IllustRowType type) {
    		mTag = tag;
    		mRowType = type;
    	}
    	
    	public enum IllustRowType {
    		TAG, ADD, LOCK_ALL
    	}
    }
    
    /**
     * Attached by getView only to the text views of TAG rows, so the item found here always has a
     * non-null tag whose name goes to the search screen under the "tag" extra.
     */
    class ListRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The row position was stored as the view's tag by getView; it indexes the adapter's
            // row list.
            int pos = (Integer) v.getTag();
            IllustTagInfo taginfo = mAdapter.getItem(pos);

        	Intent intent = new Intent();
        	intent.setClass(getActivity().getApplicationContext(), NovelDiscoveryTagSearchActivity.class);
        	intent.putExtra("tag", taginfo.mTag.name);
            ((BaseActivity)getActivity()).myStartActivity(intent);
        }
    }

    // イメージをクリックした時の動作を記述する。
    class ImageviewActionClickLister implements View.OnClickListener {
    	@Override
        public void onClick(View v) {
			// With all tags locked, a viewer who is neither the author nor in self-manage mode
			// gets no response from any action button, the add button included.
			if (! mIsSelf && ! mSelfManageFlg && mNovel.is_all_tags_locked == 1) {
				// タグがロックされているので何もしない。
				return ;
			}

            int pos = (Integer) v.getTag();
            IllustTagInfo taginfo = mAdapter.getItem(pos);
            String url;
            
            switch(taginfo.mRowType) {
            case TAG:
    			// A single locked tag is likewise left alone for viewers who are neither the
    			// author nor in self-manage mode.
    			if (! mIsSelf && ! mSelfManageFlg && taginfo.mTag.is_locked == 1) {
    				// this tag is locked.
    				return ;
    			}
                // Self-manage mode uses the manage path, other viewers the public novel path; for
                // novel 12 and tag 34 the public form is URL_BASE + "novel/12/tag/update/id/34".
                if (mSelfManageFlg) {
                    url = Constants.URL_BASE + "manage/novel/tag-update/id/" + mNovel.id + "/tagid/" + taginfo.mTag.id;
                } else {
                    url = Constants.URL_BASE + "novel/" + mNovel.id + "/tag/update/id/" + taginfo.mTag.id;
                }
            	// Each key is paired with the message text handed to FragmentWebDialog together
            	// with the URL; updating and deleting get separate messages.
            	HashMap<String, String> events = new HashMap<String,String>();
            	events.put("?frm=update-tag", "タグを更新しました");
            	events.put("?frm=delete-tag", "タグを削除しました");
            	FragmentWebDialog dlg = FragmentWebDialog.newInstance(FlagmentIllustTag.this ,url, events);
            	dlg.show(getChildFragmentManager(), "dialog");
            	break;
            case ADD:
                if (mSelfManageFlg) {
                    // Adding uses "new" in place of a tag id; only the update message is
                    // registered for this dialog.
                    url = Constants.URL_BASE + "manage/novel/tag-update/id/" + mNovel.id + "/tagid/new";
                } else {
                    url = Constants.URL_BASE + "novel/" + mNovel.id + "/tag/update/id/new";
                }
            	HashMap<String, String> events1 = new HashMap<String,String>();
            	events1.put("?frm=update-tag", "タグを追加しました");
            	FragmentWebDialog dlg1 = FragmentWebDialog.newInstance(FlagmentIllustTag.this ,url, events1);
            	dlg1.show(getChildFragmentManager(), "dialog");
                break;
            // Only reachable in self-manage mode, because setData adds the LOCK_ALL row only then.
            case LOCK_ALL:
                int islock;
                // The flag is flipped: 1 becomes 0, and any other value becomes 1.
                if (mNovel.is_all_tags_locked == 1) {
                    islock = 0;
                } else {
                    islock = 1;
                }
                RequestQueue queue = TorneliaApplication.getRequestQueue();
                Map<String, String> params = new HashMap<String, String>();
                params.put("is_all_tags_locked", String.valueOf(islock));
                // The new lock value is sent as the is_all_tags_locked parameter of a PUT to
                // api/novel/<id>; for novel 12 that is URL_BASE + "api/novel/12".
                String reqUrl = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id);
                ApiRequest req = new ApiRequest(Request.Method.PUT,
                        reqUrl,
                        params,
                        new Response.Listener<ApiResult>() {
                            @Override
                            public void onResponse(ApiResult response) {
            					// The response may arrive after the fragment has left its
            					// activity, so a null host ends the callback; otherwise the host
            					// refreshes using the novel the server returned.
            					IllustBaseActivity a = (IllustBaseActivity) getActivity();
            					if (a == null) return;
            					a.refresh((ApiDataStructure.PublicNovel) response.getApiData(), "tag");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) return;
                                Toast.makeText(getActivity(),"タグの設定に失敗しました。時間を置いてお試しください", Toast.LENGTH_SHORT).show();
                            }
                        },
                        ApiDataStructure.PublicNovel.class,
                        getActivity()
                        );
                queue.add(req);
            	break;
            }
        }
    }

    /**
     * Holds the row list that setData builds from a novel; getView binds each row by its type, and
     * click listeners find their row through the position stored in view tags.
     */
    public class TagInfoAdapter extends BaseAdapter {
    	private List<IllustTagInfo> mTagInfoList = new ArrayList<IllustTagInfo>();
    	/**
    	 * Lock state captured at the last setData call; the icons follow this copy, while the
    	 * click handler checks mNovel.
    	 */
    	private int mIsAllTagLocked; 

        public TagInfoAdapter() {
        }
        
        /**
         * Replaces the whole row list; a null tag list gives only the trailing rows. For two tags
         * in self-manage mode the rows are TAG, TAG, ADD, LOCK_ALL; without self-manage mode they
         * are TAG, TAG, ADD.
         */
        public void setData(ApiDataStructure.PublicNovel novel) {
        	List<ApiDataStructure.Tag> tags = novel.tags;
        	if (tags == null) {
        		tags = new ArrayList<ApiDataStructure.Tag>();
        	}
        	mIsAllTagLocked = novel.is_all_tags_locked;
    		mTagInfoList = new ArrayList<IllustTagInfo>();

    		for(ApiDataStructure.Tag t : tags) {
            	IllustTagInfo tag = new IllustTagInfo(t,  IllustTagInfo.IllustRowType.TAG);
    			mTagInfoList.add(tag);
    		}
        	// The ADD row is always appended after the tags, so the list is never empty.
        	IllustTagInfo tag = new IllustTagInfo(null, IllustTagInfo.IllustRowType.ADD);
        	mTagInfoList.add(tag);
            if (mSelfManageFlg) {
            	tag = new IllustTagInfo(null, IllustTagInfo.IllustRowType.LOCK_ALL);
            	mTagInfoList.add(tag);
            }
        }
    	
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_novel_tag, parent, false);
            }

            IllustTagInfo taginfo  = getItem(position);
            
            ImageButton imageviewAction = (ImageButton) rowView.findViewById(R.id.imageviewAction);
            // The position tag lets ImageviewActionClickLister find this row's item.
            imageviewAction.setTag(position);
            // Only TAG rows open the tag search, so a recycled TAG row's text listeners are cleared.
            rowView.findViewById(R.id.textViewName).setOnClickListener(null);
            rowView.findViewById(R.id.textViewCount).setOnClickListener(null);
            rowView.findViewById(R.id.textViewSpace).setOnClickListener(null);

            switch(taginfo.mRowType) {
    		case TAG:
    			TextView textViewName = (TextView) rowView.findViewById(R.id.textViewName);
    			TextView textViewCount = (TextView) rowView.findViewById(R.id.textViewCount);
    			TextView textViewSpace = (TextView) rowView.findViewById(R.id.textViewSpace);
    			textViewName.setText(taginfo.mTag.name);
    			textViewCount.setText(taginfo.mTag.count);
    			textViewName.setOnClickListener(new ListRowClickListener());
    			textViewCount.setOnClickListener(new ListRowClickListener());
    			textViewSpace.setOnClickListener(new ListRowClickListener());
    			textViewName.setTag(position);
    			textViewCount.setTag(position);
    			textViewSpace.setTag(position);

                // A TAG row shows the lock icon when either all tags or this tag is locked, and
                // the gear icon otherwise.
                if (mIsAllTagLocked == 1 || taginfo.mTag.is_locked == 1) {
        			imageviewAction.setBackgroundResource(R.drawable.icon_lock);
                } else {
        			imageviewAction.setBackgroundResource(R.drawable.icon_gear);
                }
    			break;
    		case ADD:
    			TextView textViewName1 = (TextView) rowView.findViewById(R.id.textViewName);
    			TextView textViewCount1 = (TextView) rowView.findViewById(R.id.textViewCount);
    			// ADD and LOCK_ALL rows blank the name, since a recycled TAG row view would still
    			// carry the old tag name.
    			textViewName1.setText("");
    			textViewCount1.setText("追加する");
                if (mIsAllTagLocked == 1) {
        			imageviewAction.setBackgroundResource(R.drawable.icon_lock);
                } else {
        			imageviewAction.setBackgroundResource(R.drawable.icon_plus);
                }
    			break;
    		case LOCK_ALL:
    			TextView textViewName2 = (TextView) rowView.findViewById(R.id.textViewName);
    			TextView textViewCount2 = (TextView) rowView.findViewById(R.id.textViewCount);
    			textViewName2.setText("");
    			textViewCount2.setText("全タグをロック");
                if (mIsAllTagLocked == 1) {
        			imageviewAction.setBackgroundResource(R.drawable.icon_lock);	
                } else {
        			imageviewAction.setBackgroundResource(R.drawable.icon_unlock);
                }
   				break;
    		}
            
            // A fresh listener is set on every bind; it reads the position from the button's tag
            // at click time.
            imageviewAction.setOnClickListener(new ImageviewActionClickLister());
            return rowView;
        }
        
        @Override
        public int getCount() {
            return mTagInfoList.size();
        }

        @Override
        public IllustTagInfo getItem(int position) {
            return mTagInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they change whenever setData rebuilds the list.
            return position;
        }
    }
}
