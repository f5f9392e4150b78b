/*
 * Lists reply images at full screen width, scaling each row's height from the reply's stored image
 * size. The image view itself is kept as the row's tag and reused, and each reply bean is stored
 * on its image.
 */
package com.telnevia.b2s.forum;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.forum.PostReplyBean;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * @des 评论区图片适配器
 */
public class PostImageAdapter extends AdapterGroup<PostReplyBean> implements ViewHelper {

    private PageHost host;
    public DisplayImageOptions imageOptions = null;
    /**
     * Screen width is read once at construction; every row fills it.
     */
    private int itemWidth;

    public PostImageAdapter(PageHost host) {
        this.host = host;
        items = new ArrayList<>();
        imageOptions = ImageLoaderUtil.simpleOptions(R.drawable.bg_default);
        itemWidth = DensityUtil.screenWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecycleImageView image;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_post_image, null);
            image = (RecycleImageView) convertView.findViewById(R.id.mIvBg);
            convertView.setTag(image);
        } else {
            image = (RecycleImageView) convertView.getTag();
        }
        // The cast requires the image's parent in item_post_image to be a LinearLayout. It runs
        // outside the try, so a mismatch is not caught.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
        PostReplyBean bean = items.get(position);
        image.setTag(bean);
        try {
            // Integer arithmetic: the product is computed before dividing. For example, a
            // 600-high, 800-wide image at width 1080 gives 600 * 1080 / 800 = 810. A zero
            // imageWidth falls back to wrapping the content height.
            lp.height = bean.imageWidth == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : bean.imageHeight * itemWidth / bean.imageWidth;
            lp.width = itemWidth;
            image.setLayoutParams(lp);
            image.init(bean.revImg, imageOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
