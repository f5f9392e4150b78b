package com.telnevia.b2s.forum;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;

/**
 * The last row of a list: a loading sign while more pages may come, a line saying there are no
 * more, or nothing.
 */
public class LoadMoreFooter {
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_NO_MORE = 2;

    private View content;

    /** Adds the layout as the list's footer, showing the loading sign. */
    public void attach(ListView listView, int layoutRes) {
        // The layout sits in a frame, so hiding it leaves an empty row of no height.
        FrameLayout frame = new FrameLayout(listView.getContext());
        content = LayoutInflater.from(listView.getContext()).inflate(layoutRes, frame, false);
        frame.addView(content);
        listView.addFooterView(frame, null, false);
        setState(STATE_LOADING);
    }

    public void setState(int state) {
        if (content == null) {
            return;
        }
        content.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
        content.findViewById(R.id.mPbLoading).setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        ((TextView) content.findViewById(R.id.mTvLoading)).setText(state == STATE_NO_MORE ? "没有更多了" : "正在加载...");
    }
}
