/*
 * Shows a video part of a post detail as a cover image sized to the content width. A view holder
 * is kept as the row's tag. getView inflates layout_post_detail_video only when no view is reused;
 * bindViews wires the cover to the host click listener once, and bindContent loads the cover and
 * sets its size for each position. A black placeholder shows until the cover loads.
 */
package com.telnevia.b2s.forum;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.forum.PostDetailBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * @des 帖子详情页视频适配器
 */
public class PostDetailVideoAdapter extends AdapterGroup<PostDetailBean.Content> implements ViewHelper {

    private DisplayImageOptions imageOptions;
    private PageHost clickListener;

    public PostDetailVideoAdapter(PageHost host) {
        clickListener = host;
        items = new ArrayList<>();
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_black, 0, 0, 0, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_post_detail_video, parent, false);
            holder = new VideoHolder();
            holder.bindViews(convertView);
        } else {
            // bindViews put the holder on the row as its tag, which is what makes this lookup work
            // on reuse.
            holder = (VideoHolder) convertView.getTag();
        }
        if (position >= 0 && position < items.size()) {
            holder.bindContent(items.get(position));
        }
        return convertView;
    }

    private class VideoHolder {

        private RecycleImageView coverView;

        private void bindViews(View view) {
            view.setTag(this);
            coverView = (RecycleImageView) view.findViewById(R.id.riv_cover);
            coverView.setOnClickListener(clickListener);
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        private void bindContent(PostDetailBean.Content content) {
            if (content == null) {
                // A null part returns early, so a reused row keeps the cover and size of its
                // previous item.
                return;
            }
            coverView.init(content.cover, imageOptions);
            // The whole content bean is put on the cover so it travels with the clicked view.
            coverView.setTag(content);

            // The cast requires riv_cover's parent in the layout to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.width = DensityUtil.screenWidth - 2 * DensityUtil.dpToPx(15);
            if (content.height == 0 || content.width == 0) {
                // A missing width or height falls back to a square cover.
                layoutParams.height = layoutParams.width;
            } else {
                // Keeps the content's aspect ratio, taking the int product first. At width 990, a
                // video 1280 wide and 720 high gives 990 * 720 / 1280 = 556.875, cut to 556.
                layoutParams.height = (int) ((float)(layoutParams.width * content.height) / (float)content.width);
            }
            coverView.setLayoutParams(layoutParams);
        }
    }
}
