/*
 * Lets the user pick a cover frame for the temp video "video.mp4" by dragging a seek bar.
 * setupPreview opens the file with MediaMetadataRetriever, sets the bar's maximum to the duration
 * in milliseconds and starts it at a quarter of that. Each progress change snaps to a whole
 * second, extracts the nearest sync frame and shows it. The set-cover click writes that frame as
 * "cover.jpg" in the same temp directory, sends it as a REQUEST_SAVE_COVER event and closes the
 * page. A first-use tip is posted as a message, and a config flag keeps it from showing again.
 */
package com.telnevia.b2s.forum;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.StatConstants;
import com.telnevia.b2s.core.StoragePaths;

import app.frame.Logger2;
import app.frame.PageHost;
import z.store.ConfigStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(10)
public class VideoCoverFragment extends PageHost implements SeekBar.OnSeekBarChangeListener, StatConstants {
    /**
     * The three codes are consecutive from 5500. REQUEST_SAVE_COVER carries the chosen Bitmap as
     * its event payload.
     */
    public static final int REQUEST_FRAME_PREVIEW = 5500;
    public static final int REQUEST_SAVE_COVER = REQUEST_FRAME_PREVIEW + 1;
    public static final int REQUEST_COVER_TIP = REQUEST_FRAME_PREVIEW + 2;

    private MediaMetadataRetriever retriever;
    private SeekBar progressBar;
    private ImageView coverView;

    private TextView tipsText;

    /**
     * Starting at -1 ensures the first progress change, even to 0, extracts a frame.
     */
    private int lastPositionMs = -1;
    private Bitmap currentFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_video_cover, null);
            Logger2.onEvent("家长圈设置视频封面页", "进入");

            progressBar = (SeekBar) findView(R.id.mSbProgress);
            coverView = (ImageView) findView(R.id.mIvCover);
            progressBar.setOnSeekBarChangeListener(this);
            setupPreview();
        }
        return rootView;
    }

    private void setupPreview() {
        retriever = new MediaMetadataRetriever();

        //设置撑满，手机宽高一样
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverView.getLayoutParams();
        // The preview is square, the screen width on both sides, with center-crop scaling.
        params.width = DensityUtil.screenWidth;
        params.height = DensityUtil.screenWidth;
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        boolean isSet = new ConfigStore.ConfigKey("video").getBoolean("setcover");
        if (!isSet) {
            // The tip is posted through sendMessage and laid out in onMessage.
            sendMessage(REQUEST_COVER_TIP, 0, null, 0);
        }

        File file = new File(StoragePaths.getTempImageDir(), "video.mp4");
        // A missing file closes the page before setDataSource is called. The retriever has already
        // been created, so onDestroy still has one to release.
        if (!file.exists()){
            close(true);
            return;
        }
        retriever.setDataSource(file.getAbsolutePath());

        // The duration is a string of milliseconds, and a null or non-numeric value leaves the bar
        // at its defaults. For example, 20000 sets max 20000 and progress 5000. The listener is
        // already attached, so this first frame comes from the 5-second mark.
        String len = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            int lenInt = Integer.valueOf(len);
            progressBar.setMax(lenInt);
            progressBar.setProgress(lenInt / 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The retriever is released after super.onDestroy, and any throwable from either call
            // is rethrown unchecked.
            super.onDestroy();
            retriever.release();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onMessage(int type, int success, Object bean) {
        if (type == REQUEST_COVER_TIP) {
            tipsText = (TextView) findView(R.id.mTvTips);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsText.getLayoutParams();
            // The left margin is a quarter of the screen width minus 0.19166666 of the tip's
            // width. For example, a 1080 px screen and a 600 px tip give 270 - 115 = 155 px. The
            // bottom margin is 25dp.
            float x = tipsText.getWidth() * 0.19166666F;
            params.setMargins((int) ((DensityUtil.screenWidth / 4) - x), 0, 0, DensityUtil.dpToPx(25.0F));

            tipsText.setVisibility(View.VISIBLE);

            // Storing the flag means setupPreview skips the tip on later visits.
            ConfigStore.PrefsStore.putBoolean("video", "setcover", true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mTvSetCover) {
            Logger2.onEvent("家长圈设置视频封面页", "设置当前为封面");
            // If no frame has been extracted yet, nothing is saved or sent, but the page still
            // closes.
            if (currentFrame != null){
                saveCover(currentFrame);
                sendEvent(REQUEST_SAVE_COVER, 0, currentFrame);
            }
            close(true);
        }
    }

    /**
     * The frame is written at JPEG quality 100, and the stream is closed in finally. IO failures
     * are only logged, so onClick still sends the event.
     */
    private void saveCover(Bitmap currentFrame) {
        File file = new File(StoragePaths.getTempImageDir(),"cover.jpg");
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            try {
                currentFrame.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress snaps to whole seconds. For example, 5730 gives 5 and then 5000 ms, so moves
        // within the same second are skipped. getFrameAtTime takes microseconds, hence the
        // multiply by 1000L as a long.
        int sec = progress / 1000;
        int timeMs = sec * 1000;
        if (timeMs == lastPositionMs) {
            return;
        }
        lastPositionMs = timeMs;
        currentFrame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        coverView.setImageBitmap(currentFrame);
        // The first frame change after the tip appears hides it.
        if (tipsText != null && tipsText.getVisibility() == View.VISIBLE) {
            tipsText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean isTopLayer() {
        return true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
