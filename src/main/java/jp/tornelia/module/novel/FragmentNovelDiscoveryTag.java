/*
 * Shows a tag browser for finding novels. It fetches tags from the API, filtered by the search
 * word when one is entered, and lays each tag out as a button. The buttons flow left to right and
 * wrap to a new row when the screen width would be exceeded. Tapping a tag opens the tag search
 * screen for that tag. Each request carries a tag derived from this fragment's random id, so
 * onDestroyView cancels only this fragment's pending requests. onCreateView must run first,
 * because it fills the search field (from the "searchWord" argument) that the first fetch in
 * onActivityCreated reads.
 */
package jp.tornelia.module.novel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentBase;

public class FragmentNovelDiscoveryTag extends FragmentBase implements View.OnClickListener{

    private static final String TAG = "FragmentNovelTag";

    // APIリクエスト発行時の識別タグ
    protected String mVolleyTag;

    RelativeLayout mTagContainer;
    EditText mEditTextSearchWord;
    ImageButton mImageButtonDeleteSearchWord;
    Button mButtonSearch;
    ApiDataStructure.PublicNovel mNovel;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A random id per fragment instance, so the cancel in onDestroyView does not touch other
        // screens' requests.
        mVolleyTag = UUID.randomUUID().toString();
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        getTagList();
    }

    public void getTagList(){
        // The same lookup as in onDestroyView, so requests made here are the ones cancelled there.
        Object tag = VolleyHelper.getTag(mVolleyTag);
        String tagSearchWord = mEditTextSearchWord.getText().toString().trim();

        String url = Constants.URL_BASE + "api/tag";

        // A blank or whitespace-only word sends no query and asks for the unfiltered list.
        // Otherwise the word is form-encoded, so "cat girl" becomes "?q=cat+girl".
        if(tagSearchWord.length() > 0){
            try {
                url += "?q=" + URLEncoder.encode(tagSearchWord, "UTF-8");
            } catch(UnsupportedEncodingException e){
            }
        }

        RequestQueue queue = TorneliaApplication.getRequestQueue();
        ApiRequest request = new ApiRequest(
                Request.Method.GET,
                url, // URL
                null, // Parm
                new HttpResponseListener(),
                new HttpResponseListener(),
                ApiDataStructure.ListTag.class, // class
                getActivity()
        );
        // Tagged so queue.cancelAll in onDestroyView can find this request.
        request.setTag(tag);
        queue.add(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_novel_tag, container, false);

        mTagContainer = (RelativeLayout) view.findViewById(R.id.tag_container);

        mEditTextSearchWord = (EditText) view.findViewById(R.id.editTextSearchWord);
        mImageButtonDeleteSearchWord = (ImageButton)view.findViewById(R.id.buttonDeleteSearchWord);
        mImageButtonDeleteSearchWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditTextSearchWord.setText("");
            }
        });

        mButtonSearch = (Button)view.findViewById(R.id.buttonSearch);
        mButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTagList();
            }
        });


        // A search word passed in the arguments is put into the field before the first fetch, so
        // the first list is already filtered.
        String searchWord = args.getString("searchWord");
        if(searchWord != null && searchWord.length() > 0) {
            mEditTextSearchWord.setText(searchWord);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        displayTitle("小説を探す - タグ");
    }

    public void setView(ApiDataStructure.ListTag listTag){
        // Old buttons are removed before the detached check, so even a late response clears the
        // container.
        mTagContainer.removeAllViews();

        if(getActivity() == null){
            return;
        }


        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        // The layout wraps against the full display width rather than the container's measured
        // width.
        int tagContainerWidth = disp.getWidth();
        int tagContainerHeight = disp.getHeight();


        Boolean newLineFlag = false;
        // Button ids start at 1, so a preView of 0 means no button has been placed yet.
        int index = 1;
        int preView = 0;
        int rowHeadView = 0;
        int tagRowLeft = 0;
        int rightMargin = 2;
        int leftMargin = 10;
        float textSize = 12;
        int id = 1;
        //タグを繰り返し表示
        for (ApiDataStructure.Tag tag : listTag) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(leftMargin, 0, rightMargin, 0);
            Button btn = new Button(getActivity());
            id = index;
            btn.setId(id);

            btn.setLayoutParams(layoutParams);

            btn.setText(tag.name);
            btn.setTextSize(textSize);
            btn.setBackgroundResource(R.drawable.tag_button);

            btn.setOnClickListener(this);

            // Measuring with unspecified specs gives the button's natural width, which is needed
            // before layout to decide whether it fits in the current row.
            btn.measure(0,0);
            int buttonWidth = btn.getMeasuredWidth();

            //改行処理
            if(preView == 0){
                // The first button has no rules, so it sits at the top left and becomes the first
                // row head.
                newLineFlag = true;

                tagRowLeft += leftMargin + buttonWidth + rightMargin;
            }
            else if(tagRowLeft + buttonWidth < tagContainerWidth){
                //2つ目以降のボタンはひとつ前のボタンの指定範囲に配置

                layoutParams.setMargins(leftMargin, 0, rightMargin, 0);
                // The button is placed to the right of the previous one and aligned to its top, so
                // it stays in the same row.
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, preView);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, preView);

                // tagRowLeft counts each button's width plus both margins. The fit test above,
                // however, adds only the new button's bare width.
                tagRowLeft += leftMargin + buttonWidth + rightMargin;
                newLineFlag = false;
            }
            //幅に収まらない場合は行頭ボタンの下に改行して配置
            else{
                // For example, with a display width of 720 and tagRowLeft at 600, a button 150
                // wide gives 750, which does not fit. It goes on a new row with a top margin of
                // 10, and tagRowLeft becomes 10 + 150 + 2 = 162.
                layoutParams.setMargins(leftMargin, 10, rightMargin, 0);

                // A wrapped button is anchored below the current row head only. With no horizontal
                // rule it starts at the left edge.
                layoutParams.addRule(RelativeLayout.BELOW, rowHeadView);

                tagRowLeft = leftMargin + buttonWidth + rightMargin;
                newLineFlag = true;
            }


            if(newLineFlag){
                // The new row head becomes the anchor for the next wrap.
                rowHeadView = id;
            }

            mTagContainer.addView(btn, layoutParams);
            preView = id;

            index++;
        }
    }


    @Override
    public void onClick(View v){
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), NovelDiscoveryTagSearchActivity.class);
        // The tag sent is the button's label, which is the tag name set in setView.
        intent.putExtra("tag",((Button)v).getText().toString());
        ((BaseActivity) getActivity()).myStartActivity(intent);
    }


    public class HttpResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener {
        @Override
        public void onResponse(ApiResult response) {
            // There is no null check on the activity here. setView clears the views and returns if
            // the fragment is detached.
            ApiDataStructure.ListTag tag = (ApiDataStructure.ListTag)response.getApiData();

            setView(tag);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    @Override
    public void onDestroyView() {
        Object tag = VolleyHelper.getTag(mVolleyTag);
        RequestQueue queue = TorneliaApplication.getRequestQueue();
        // Pending tag requests are cancelled when the view goes, so no response reaches setView
        // after the views are gone.
        queue.cancelAll(tag);

        super.onDestroyView();
    }
}
