/*
 * Builds one full-width image row for each content part of a post detail. Each row is sized from
 * the part's own width and height, so the picture keeps its aspect ratio inside 15dp side padding
 * and 10dp vertical padding. A view is created once per row and then reused; on reuse, only the
 * image, the tags and the layout size are bound again. Every new view gets the host as its click
 * listener.
 */
package com.telnevia.b2s.forum;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.forum.PostDetailBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * @des 帖子详情页图片适配器
 */
public class PostDetailImageAdapter extends AdapterGroup<PostDetailBean.Content> implements ListConstants, ViewHelper {

    private PageHost clickListener;
    private DisplayImageOptions imageOptions;

    public PostDetailImageAdapter(PageHost clickListener) {
        this.clickListener = clickListener;
        items = new ArrayList<>();
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, 0, 0, 0, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecycleImageView image;
        if (convertView == null) {
            image = new RecycleImageView(parent.getContext());
            image.setId(R.id.generated_view);
            int padding15 = DensityUtil.dpToPx(15);
            int padding10 = DensityUtil.dpToPx(10);
            image.setBackgroundColor(Color.WHITE);
            image.setPadding(padding15, padding10, padding15, padding10);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(clickListener);
        } else {
            image = (RecycleImageView) convertView;
        }

        // Width left for the picture after the 15dp left and right padding set on new views. On a
        // 1080-px screen at 3 px per dp this is 1080 - 90 = 990.
        final int CONTENT_WIDTH = DensityUtil.screenWidth - DensityUtil.dpToPx(15 + 15);
        if (position >= 0 && position < items.size()) {
            PostDetailBean.Content part = items.get(position);
            // A null part or null value leaves a reused view showing whatever it was last bound
            // to.
            if (part != null && part.value != null) {
                int imageWidth = CONTENT_WIDTH;
                // Scales the part's height to CONTENT_WIDTH, taking the int product before the
                // float division. A part 800 wide and 400 high at 990 gives 400 * 990 / 800 = 495.
                int imageHeight = (int) ((float) (part.height * CONTENT_WIDTH) / part.width);
                image.init(ImageLoaderUtil.appendResizeParams(part.value, imageWidth, imageHeight), imageOptions);
                // The image URL, jump and extra are kept on the view itself, so they go along with
                // it when it is clicked.
                image.setTag(part.value);
                image.setTag(R.id.tag_string, part.jump);
                image.setTag(R.id.tag_extra, part.extra);

                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                // Adds the 10dp top and bottom padding to the picture height, so 495 becomes 555
                // at 3 px per dp.
                lp.height = imageHeight + DensityUtil.dpToPx(10 + 10);
                lp.width = DensityUtil.screenWidth;
                image.setLayoutParams(lp);
            }
        }
        return image;
    }
}
