/*
 * Shows video in a TextureView and fits the frame to the view by rotating and scaling the view
 * itself, not the frame. Callers store the displayed frame size, source frame size, surface size,
 * scale mode and orientation in fields. adjustScale then posts a task to the UI thread that reads
 * those fields and sets the view's rotation, scaleX and scaleY. adjustScale runs on every size
 * change, and from setOrientation when adjust is true. setPicSize and setScaleMode only store
 * values, so they take effect at the next adjustScale.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.utils.VideoSizeUtils;

/**
 * Video Preview View based on Texture View.
 */

public class YCTexVideoPreview extends TextureView implements YCVideoPreview {
    YCConstant.ScaleMode mScaleMode = YCConstant.ScaleMode.AspectFit;
    int mPicWidth = 0;  //after rotate
    int mPicHeight = 0;  //after rotate
    int mSrcPicWidth = 0;  //before rotate
    int mSrcPicHeight = 0;  //before rotate
    int mSurfaceWidth = 0;
    int mSurfaceHeight = 0;
    /**
     * Stored and returned for callers; the scaling code in this class does not read it.
     */
    VideoSizeUtils.Size mEncodeSize;
    YCSpVideoView.OrientationType mOrientationType = YCSpVideoView.OrientationType.Normal;
    /**
     * Degrees passed to setRotation when the rotated branch of adjustScale is taken.
     */
    int mRotateAngle = 90;

    /**
     * Constructor
     */
    public YCTexVideoPreview(Context context) {
        super(context);
    }

    /**
     * Set size of raw video frame;
     */
    public void setPicSize(int displayWidth, int displayHeight, int srcWidth, int srcHeight) {
        mPicWidth = displayWidth;
        mPicHeight = displayHeight;

        mSrcPicWidth = srcWidth;
        mSrcPicHeight = srcHeight;
    }

    /**
     * Get video encode size
     *
     * @return video encode size
     */
    public VideoSizeUtils.Size getVideoEncodeSize() {
        return mEncodeSize;
    }

    /**
     * Set video encode size
     *
     */
    public void setVideoEncodeSize(VideoSizeUtils.Size size) {
        mEncodeSize = size;
    }

    /**
     * Set preview surface size. Usually equals to preview view size.
     */
    public void setSurfaceSize(int displayWidth, int displayHeight) {
        mSurfaceWidth = displayWidth;
        mSurfaceHeight = displayHeight;
    }

    /**
     * Set scale mode.
     */
    public void setScaleMode(YCConstant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
    }

    /**
     * Get scale mode.
     */
    public YCConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The new view size becomes the surface size before the scale is recomputed, so
        // adjustScale sees the current dimensions.
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        adjustScale();
    }


    @Override
    public void setOrientation(YCSpVideoView.OrientationType orientationType, int rotateAngle, boolean adjust) {
        mOrientationType = orientationType;
        mRotateAngle = rotateAngle;
        if ( adjust) {
            adjustScale();
        }
    }


    /**
     * Scale the video display so that it fits in the on screen view.
     */
    public void adjustScale() {
        post(new Runnable() {

            /**
             * Runs on the view's UI thread.
             */
            @Override
            public void run() {
                // Nothing is done until both the frame size and the surface size are known; a zero
                // height or width would make the ratios below infinite or NaN.
                if (mPicHeight <= 0 || mPicWidth <= 0 || mSurfaceWidth <= 0 || mSurfaceHeight <= 0) {
                    return;
                }
                double surfaceRatio, picRatio;
                picRatio = mPicWidth * 1.0 / mPicHeight;

                float postRotateScaleX = 1.0f;
                float postRotateScaleY = 1.0f;
                // The view is rotated when orientation is forced, or in Auto mode when frame and
                // surface disagree on portrait versus landscape. A rotated view's axes are swapped
                // on screen, so the surface ratio is taken as height/width and the post-rotate
                // factors stretch the view's width to the surface height. Example: surface
                // 1080x1920 and frame 1280x720 in Auto give (false) != (true), so surfaceRatio =
                // 1920/1080 ≈ 1.778, postRotateScaleX ≈ 1.778 and postRotateScaleY = 0.5625.
                if ( mOrientationType == YCSpVideoView.OrientationType.Force ||
                        ( mOrientationType == YCSpVideoView.OrientationType.Auto &&
                                (( mPicWidth < mPicHeight) != (mSurfaceWidth < mSurfaceHeight )))) {
                    surfaceRatio = mSurfaceHeight * 1.0 / mSurfaceWidth;
                    postRotateScaleX = mSurfaceHeight * 1.0f / mSurfaceWidth;
                    postRotateScaleY = mSurfaceWidth * 1.0f / mSurfaceHeight;
                    setRotation(mRotateAngle);
                }
                else {
                    surfaceRatio = mSurfaceWidth * 1.0 / mSurfaceHeight;
                    setRotation(0);
                }

                float targetScaleX = 1.0f;
                float targetScaleY = 1.0f;
                // AspectFit shrinks one axis so the whole frame is visible. Example: frame 640x480
                // (ratio 1.333) on an unrotated 1920x1080 surface (ratio 1.778) gives targetScaleX
                // = 1.333/1.778 = 0.75 and Y = 1, leaving bars at the sides. ClipToBounds instead
                // enlarges one axis: the same input gives Y = 1.333, which crops the top and
                // bottom.
                if (mScaleMode == YCConstant.ScaleMode.AspectFit) {
                    if (picRatio > surfaceRatio) {
                        targetScaleX = 1.0f;
                        targetScaleY = (float) (surfaceRatio / picRatio);
                    } else {
                        targetScaleX = (float) (picRatio / surfaceRatio);
                        targetScaleY = 1.0f;
                    }
                } else if (mScaleMode == YCConstant.ScaleMode.ClipToBounds) {
                    if (picRatio > surfaceRatio) {
                        targetScaleX = (float) (picRatio / surfaceRatio);
                        targetScaleY = 1.0f;
                    } else {
                        targetScaleX = 1.0f;
                        targetScaleY = (float) (surfaceRatio / picRatio);
                    }
                } else {
                    targetScaleX = 1.0f;
                    targetScaleY = 1.0f;
                }
                // When source and displayed frames differ in orientation, the source width and
                // height are swapped so each is compared with the matching display dimension.
                // Example: display 1280x720 and source 720x1280 give a source factor of 1280/1280
                // = 1 on X.
                boolean srcTurned = (mSrcPicWidth < mSrcPicHeight) != (mPicWidth < mPicHeight);
                setScaleX(targetScaleX * postRotateScaleX * (srcTurned ? mSrcPicHeight : mSrcPicWidth) / mPicWidth);
                setScaleY(targetScaleY * postRotateScaleY * (srcTurned ? mSrcPicWidth : mSrcPicHeight) / mPicHeight);
            }
        });
    }

    @Override
    public Bitmap getPreviewScreenshot() {
        // TextureView.getBitmap renders the content at the requested size, so the screenshot has
        // the displayed frame size whatever scale is set on the view.
        return getBitmap(mPicWidth, mPicHeight);
    }

}
