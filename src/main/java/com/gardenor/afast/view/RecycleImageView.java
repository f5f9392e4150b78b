package com.gardenor.afast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The image view of the layouts and adapters. init(int) shows a drawable resource; the other forms
 * show an image url (http, file:// or a drawable resource) through the image loader.
 */
public class RecycleImageView extends ImageView {

    public RecycleImageView(Context context) {
        super(context);
    }

    public RecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(int resId) {
        setImageResource(resId);
    }

    public void init(String url) {
        init(url, null);
    }

    public void init(String url, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url, this, options);
    }

    public void init(int resId, DisplayImageOptions options) {
        init("drawable://" + resId, options);
    }
}
