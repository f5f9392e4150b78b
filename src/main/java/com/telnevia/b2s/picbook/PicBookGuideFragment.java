/*
 * Shows the picture-book guide screen, inflating its layout once and reusing it on later calls.
 * Tapping the hide text closes the screen, and any other click is handed to the base class
 * handler.
 */
package com.telnevia.b2s.picbook;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;

public class PicBookGuideFragment extends BaseTitleFragment implements View.OnClickListener {
    public static final int REQUEST_CODE = 0x3778;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built only while rootView is null, so it survives view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_pic_book_guide, null);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvHide:
                close(true);
                return;
        }
        super.onClick(v);
    }
}
