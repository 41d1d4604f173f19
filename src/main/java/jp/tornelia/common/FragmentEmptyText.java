/*
 * Shows one centred message in a fragment. newInstance stores the text under the "message"
 * argument key. onCreateView reads it back, inflates the layout and puts the text in its TextView,
 * falling back to a fixed no-data message when the arguments or the text are missing.
 */
package jp.tornelia.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.tornelia.R;

public class FragmentEmptyText extends FragmentBase {
    TextView mTextView;
    /**
     * Passing the text through arguments rather than a field keeps it when the system recreates
     * the fragment.
     */
    public static FragmentEmptyText newInstance(String message){
        Bundle bundle = new Bundle();
        bundle.putString("message", message);

        FragmentEmptyText fragment = new FragmentEmptyText();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = "";
        if(args!=null ){
            message = args.getString("message");
        }
        // A null from getString (key absent) and an empty string both fall back to the same
        // default text.
        if(message==null || message.length()==0){
            message="データがありません";
        }

        View v = inflater.inflate(R.layout.fragment_empty_text, container, false);
        mTextView = (TextView)v.findViewById(R.id.textViewMessage);
        mTextView.setText(message);

        return v;
    }

}
