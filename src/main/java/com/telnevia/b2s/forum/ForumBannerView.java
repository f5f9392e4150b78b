/*
 * Builds a list row with up to two side-by-side category banner images, each with an optional city
 * tag, and opens a category page when either image is tapped. The constructor inflates the layout
 * once, sizes both images to split the screen width, and wraps the row in a SingleViewGroup.
 * fillBanners then registers the row's item id, replaces the banner list and redraws. Each image's
 * tag holds the bean it shows, which is how onClick finds what to open.
 */
package com.telnevia.b2s.forum;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.forum.ForumBannerBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * Banner View
 */
public class ForumBannerView
        implements
            View.OnClickListener,
            ListConstants {

    private PageHost host;
    /**
     * The left image shows banners[0] and the right image banners[1]; any further entries are not
     * shown.
     */
    private RecycleImageView leftImage,rightImage; //大图
    private CustomTextView leftText,rightText;
    private ArrayList<ForumBannerBean> banners;

    private DisplayImageOptions imageOptions; //图片的显示配置

    /**
     * Event name under which banner taps are logged, with the category name as the label.
     */
    private String eventKey;

    /**
     * Wraps the inflated row so a composite list can place it; its groupIndex forms this row's
     * item id.
     */
    public SingleViewGroup holder;

    public ForumBannerView(PageHost host, String eventKey) {
        this.host = host;
        this.eventKey = eventKey;
        View item = LayoutInflater.from(host.getContext()).inflate(R.layout.layout_forum_banner, null);
        leftImage = (RecycleImageView) item.findViewById(R.id.riv_left);
        rightImage = (RecycleImageView) item.findViewById(R.id.riv_right);
        leftText = (CustomTextView) item.findViewById(R.id.tv_left);
        rightText = (CustomTextView) item.findViewById(R.id.tv_right);

        // 添加图片适配
        int imageWidth = (DensityUtil.screenWidth - DensityUtil.dpToPx(40)) / 2;
        // Each image gets half of the screen width minus 40dp, and its height keeps a 503:255
        // ratio: on a 1080px-wide screen at 3x density, (1080-120)/2 = 480 wide and
        // (int)(480*255/503.0) = 243 high.
        int imageHeight = (int) (imageWidth * 255 / 503.0f);
        // These casts require both images to sit in a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
        lp.width = imageWidth;
        lp.height = imageHeight;
        leftImage.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
        lp.width = imageWidth;
        lp.height = imageHeight;
        rightImage.setLayoutParams(lp);

        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);

        holder = new SingleViewGroup(item);
        // The same 5dp value, in pixels, is passed for all four size arguments of
        // buildPaddedOptions.
        int radius = DensityUtil.dpToPx(5);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, radius, radius, radius, radius);

        banners = new ArrayList<ForumBannerBean>();
    }

    /**
     * 绑定Banner
     */
    public void fillBanners(ArrayList<Long> itemIds, ArrayList<ForumBannerBean> items) {
        // Adds this row's single item id (sub-index 0 of its group) to the caller's list on every
        // call, before the data is bound.
        itemIds.add(CompositeAdapter.makeItemId(holder.groupIndex, 0));
        banners.clear();
        // Null items leave the list empty, which hides both images and tags.
        if (items != null) {
            banners.addAll(items);
        }
        refreshBanners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_left:
            case R.id.riv_right:
                // The tag is set by refreshBanners; a view with no bean yet is ignored, otherwise
                // SecondAct opens with request code 5400, type 1, the category id and the category
                // name.
                ForumBannerBean bean=(ForumBannerBean)v.getTag();
                if (bean!=null){
                    Logger2.onEvent(eventKey, bean.categoryName);
                    new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 5400)
                            .put("type", 1).put("id", bean.categoryId).put("data", bean.categoryName).start();
                }
                break;
            default:
                break;
        }
    }

    //刷新banner
    private void refreshBanners() {
        if (banners.size() == 0) {
            leftImage.setVisibility(View.GONE);
            rightImage.setVisibility(View.GONE);
            leftText.setVisibility(View.GONE);
            rightText.setVisibility(View.GONE);
        } else if (banners.size() == 1){
            leftImage.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.GONE);
            rightText.setVisibility(View.GONE);
            ForumBannerBean bean = banners.get(0);
            leftImage.init(bean.imageUrl,imageOptions);
            leftImage.setTag(bean);
            if (TextUtils.isEmpty(bean.tagCity)){
                leftText.setVisibility(View.GONE);
            }else{
                leftText.setVisibility(View.VISIBLE);
                leftText.setText(bean.tagCity);
            }
        } else {
            // Two or more banners use only the first two.
            leftImage.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.VISIBLE);
            ForumBannerBean beanLeft = banners.get(0);
            ForumBannerBean beanRight = banners.get(1);
            leftImage.init(beanLeft.imageUrl,imageOptions);
            rightImage.init(beanRight.imageUrl,imageOptions);

            // Each side's city tag is shown only when it is non-empty.
            if (TextUtils.isEmpty(beanLeft.tagCity)){
                leftText.setVisibility(View.GONE);
            }else{
                leftText.setVisibility(View.VISIBLE);
                leftText.setText(beanLeft.tagCity);
            }
            if (TextUtils.isEmpty(beanRight.tagCity)){
                rightText.setVisibility(View.GONE);
            }else{
                rightText.setVisibility(View.VISIBLE);
                rightText.setText(beanRight.tagCity);
            }

            leftImage.setTag(beanLeft);
            rightImage.setTag(beanRight);
        }
    }
}
