/*
 * Shows the picture-book album guide screen and inflates its layout only once, reusing it when the
 * view is created again. Tapping the image or the hide text closes the screen. The gift button
 * sends event 13106 with 1 and the share-close icon sends it with 0. Any other view's click goes
 * to the base class.
 */
package com.telnevia.b2s.picbook;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;

public class PicBookAlbumGuideFragment extends BaseTitleFragment implements View.OnClickListener {

    public static final int REQUEST_CODE = 0x3778;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            // The null parent inflates the layout without attaching it, and the cached rootView is
            // returned on every later call.
            rootView = inflater.inflate(R.layout.frag_pic_book_album_guide, null);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_image:
                close(true);
                return;
            case R.id.mBtnGift:
                sendEvent(13106, 1, null);
                return;
            case R.id.mTvHide:
                close(true);
                return;
            case R.id.share_close_iv:
                sendEvent(13106, 0, null);
                return;

        }
        super.onClick(v);
    }
}
