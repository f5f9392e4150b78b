/*
 * Two-step guide overlay. It opens on the first guide image. The first tap on the root switches to
 * the second image and sets the button text to "完成". The next tap saves true under
 * "key_multi_guide" in preferences and closes. Event 14807 is sent whenever the fragment is
 * destroyed.
 */
package com.telnevia.b2s.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;

import app.frame.ViewHelper;
import z.store.ConfigStore.PrefsStore;

public class MultiGuideFragment extends BaseTitleFragment {

    public static final int REQUEST_MULTI_GUIDE = 2600;
    private ImageView outsideGuideView;
    private RelativeLayout rootLayout;

    /**
     * 0 while the first image shows, 1 after the switch; any tap in step 1 finishes the guide.
     */
    private int guideStep = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frg_multi_guide, null);
            rootLayout = (RelativeLayout) findView(R.id.mRlRoot);
            outsideGuideView = (ImageView) findView(R.id.mIvGuide);
            outsideGuideView.setImageResource(R.drawable.ic_multi_outside_guide0);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mRlRoot:
                if (guideStep == 0) {
                    ViewHelper.ViewUtil.setText(rootView, R.id.mBtn, "完成");
                    outsideGuideView.setImageResource(R.drawable.ic_multi_outside_guide1);
                    guideStep = 1;
                } else {
                    // Saving the flag before close records the guide as seen, so other code can
                    // check it later.
                    PrefsStore.putBoolean("key_multi_guide", "key_multi_guide", true);
                    close(false);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is sent on every destruction, whether or not the guide was finished, and runs after
        // the base cleanup.
        sendEvent(14807, 0, null);
    }
}
