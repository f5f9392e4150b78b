/*
 * Shows one growth level as a static card with its icon, a rating from its honor and its names.
 * bind compares the item's category with the user's current category, data.category: lower shows
 * the share button and the stage details, higher with a totalAward shows the details only, and
 * anything else hides both. The icon is picked from GrowthFragment's arrays by list index, lit
 * below the current category and grey otherwise.
 */
package com.telnevia.b2s.growth;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.growth.GrowBean;
import com.telnevia.b2s.fragment.GrowthFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;

import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 成长 等级 item
 */
public class GrowLevelItem extends GrowItemHolder implements ViewHelper {

    private RecycleImageView bearLevelImage;

    private ImageView stageDescIcon;

    private CustomTextView stageText;

    private RatingBar ratingBar;

    private TextView smallStageText;

    private FrameLayout shareLayout;

    /**
     * Fade options passed with the icon resource when bearLevelImage is initialised.
     */
    private DisplayImageOptions defaultImageOptions;

    public GrowLevelItem(PageHost listener) {
        super(listener);
        itemView = View.inflate(this.listener.getActivity(), R.layout.page_item_my_growth, null);
        itemView.setTag(this);
        bearLevelImage = (RecycleImageView) itemView.findViewById(R.id.riv_bear_level);
        ratingBar = (RatingBar) this.itemView.findViewById(R.id.mRatingBar);
        stageText = (CustomTextView) this.itemView.findViewById(R.id.mTvStage);
        smallStageText = (TextView) this.itemView.findViewById(R.id.mTvSmallStage);
        shareLayout = (FrameLayout) this.itemView.findViewById(R.id.fl_share);
        stageDescIcon = (ImageView) this.itemView.findViewById(R.id.mIvStageDesc);
        defaultImageOptions = ImageLoaderUtil.buildFadeOptions(R.drawable.bg_default);

        //大标签说明
        ViewUtil.setClickListener(itemView, R.id.fl_stagedes, this.listener);
        //分享
        ViewUtil.setClickListener(itemView, R.id.fl_share, this.listener);
    }

    /**
     * index both picks the list entry and indexes GrowthFragment's background arrays.
     */
    @Override
    public void bind(GrowBean data, int index) {
        super.bind(data, index);
        if (data == null || data.list == null || data.list.size() == 0) {
            return;
        }
        GrowBean.BigLevelBean bigLevelBean = data.list.get(index);

        if (bigLevelBean == null) {
            return;
        }

        //我当前的标签
        int currentLevelId = data.category;
        //如果是小于当前标签，显示分享
        if (bigLevelBean.category < currentLevelId) {
            ViewUtil.setVisibility(itemView, shareLayout.getId(), View.VISIBLE);
            updateStageVisibility(true);
        } else if (bigLevelBean.category > currentLevelId && bigLevelBean.totalAward != null) {
            ViewUtil.setVisibility(itemView, shareLayout.getId(), View.GONE);
            updateStageVisibility(true);
        } else {
            // Reached when the category equals the current one, or is higher with a null
            // totalAward.
            ViewUtil.setVisibility(itemView, shareLayout.getId(), View.GONE);
            updateStageVisibility(false);
        }


        ratingBar.setRating(bigLevelBean.honor);
        //标签名称
        stageText.setText(bigLevelBean.mainDanGrading + " ");
        //描述
        smallStageText.setText(bigLevelBean.curDanGrading);

        int levelBgImageResid = 0;

        //亮状态
        if (index < currentLevelId) {
            levelBgImageResid = GrowthFragment.LEVEL_BG_RES[index];
        } else {
            levelBgImageResid = GrowthFragment.LEVEL_BG_GREY_RES[index];
        }

        //第一等级比较特殊一点
        if (index == 0 && currentLevelId == 1 && bigLevelBean.honor == 0) {
            levelBgImageResid = GrowthFragment.LEVEL_BG_GREY_RES[index > 6 ? 6 : index];
        }

        //加载大标签图标
        bearLevelImage.init(levelBgImageResid, defaultImageOptions);
    }

    /**
     * Sets the four stage views to VISIBLE or GONE together, each looked up by its id through
     * ViewUtil.
     */
    private void updateStageVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        ViewUtil.setVisibility(itemView, stageDescIcon.getId(), visibility);
        ViewUtil.setVisibility(itemView, ratingBar.getId(), visibility);
        ViewUtil.setVisibility(itemView, smallStageText.getId(), visibility);
        ViewUtil.setVisibility(itemView, stageText.getId(), visibility);
    }

}
