/*
 * Shows a weekly activity ranking popup that compares the user's entry with another entry, then
 * plays a timed intro sequence. onCreateView inflates the layout once, binds the views and fills
 * them from a JSON string in the "data" argument. fillData then queues four delayed messages, and
 * onMessage turns each one into an animation step. The steps run at 200, 350, 850 and 1050 ms:
 * fade in the rank layout, shift the two side panels outward, slide them back with a light effect,
 * then reveal the description, bar, rank numbers, share and close buttons with a sound. The share
 * button captures rankLayout as a bitmap for the share dialog.
 */
package com.telnevia.b2s.active;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.activetask.ActDlgBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.util.SlowStopInterpolator;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.gardenor.afast.view.RecycleImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * 功能: 活跃排行弹窗
 */

public class ActiveRankFragment extends PageHost implements ListConstants{
    /**
     * Parsed from the "data" argument in fillData; stays null when the arguments are missing or
     * parsing fails.
     */
    private ActDlgBean rankData;

    public RelativeLayout rankLayout;
    public RelativeLayout rankLeftLayout;
    public RelativeLayout rankRightLayout;
    private ImageView lightView;
    private CustomTextView myRankText;
    private CustomTextView myNameText;
    private RecycleImageView myPhotoView;
    private ImageView myPhotoBgView;
    private CustomTextView otherRankText;
    private CustomTextView otherNameText;
    private RecycleImageView otherPhotoView;
    private ImageView otherPhotoBgView;
    public ImageView rankLightView;
    public ImageView rankDescView;
    public ImageView rankBarView;
    private CustomTextView myActiveText;
    private CustomTextView otherActiveText;

    /**
     * Avatar display options built in fillData, with the bear photo as placeholder and 200 dp
     * converted to pixels as the size argument; both avatars share them.
     */
    private DisplayImageOptions avatarOptions;

    public static final String PAGE_NAME = "活跃任务首页";

    /**
     * Message codes for the animation steps. Their numeric order differs from their firing order:
     * ANIM_SLIDE_IN is queued at 350 ms, before ANIM_SLIDE_OUT at 850 ms.
     */
    public static final int ANIM_BASE = 12300;      //动画最基础ID
    public static final int ANIM_ICON = ANIM_BASE + 1; //显示排行布局
    public static final int ANIM_SLIDE_OUT = ANIM_BASE + 2; //左右头像滑回原位
    public static final int ANIM_SHOW_BUTTONS = ANIM_BASE + 3; //动画出按钮
    public static final int ANIM_SLIDE_IN = ANIM_BASE + 4; //左右头像移到两侧

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates and fills only on the first call; later calls return the cached rootView, so
        // the data is not parsed again and the animations are not queued twice.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_acttask_rank_rise, null);
            bindViews();
            fillData();
        }
        return rootView;
    }

    private void bindViews() {
        rankLayout = (RelativeLayout) findView(R.id.mRlRank);
        rankLeftLayout = (RelativeLayout) findView(R.id.mRlRankLeft);
        rankRightLayout = (RelativeLayout) findView(R.id.mRlRankRight);
        lightView = (ImageView) findView(R.id.mIvLight);
        myRankText = (CustomTextView) findView(R.id.mTvMyRank);
        myNameText = (CustomTextView) findView(R.id.mTvMyName);
        myPhotoView = (RecycleImageView) findView(R.id.mIvMyPhoto);
        myPhotoBgView = (ImageView) findView(R.id.mIvPhotoBg);
        otherRankText = (CustomTextView) findView(R.id.mTvOtherRank);
        otherNameText = (CustomTextView) findView(R.id.mTvOtherName);
        otherPhotoView = (RecycleImageView) findView(R.id.mIvOtherPhoto);
        otherPhotoBgView = (ImageView) findView(R.id.mOtherIvPhotoBg);
        rankLightView = (ImageView) findView(R.id.mIvRankLight);
        rankDescView = (ImageView) findView(R.id.mIvRankDesc);
        rankBarView = (ImageView) findView(R.id.mIvRankBar);
        myActiveText = (CustomTextView) findView(R.id.mTvMyActive);
        otherActiveText = (CustomTextView) findView(R.id.mTvOtherActive);
    }

    private void fillData() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // Returning early here leaves every text as laid out and queues no animation message, so
        // the popup stays static.
        rankData = JsonWrapper.fromJson(bundle.getString("data"), ActDlgBean.class);
        if (rankData == null) {
            return;
        }

        AnimUtil.alpha((View) lightView);
        AnimUtil.rotate((View) lightView);

        avatarOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, screen.dpToPx(200.0F));

        // Each side is filled on its own; a null entry leaves that side's texts and avatar
        // untouched.
        ActDlgBean.WeekRankInfo myRank = rankData.myWeekRankInfo;
        ActDlgBean.WeekRankInfo otherRank = rankData.otherWeekRankInfo;
        if (myRank != null) {
            myRankText.setText(myRank.weekRankNum);
            myNameText.setText(myRank.realName);
            myActiveText.setText(myRank.activitys);
            //头像框
            UserBean.updateAvatar(myRank.avatar, myPhotoView, myPhotoBgView, avatarOptions);
        }
        if (otherRank != null) {
            otherRankText.setText(otherRank.weekRankNum);
            otherNameText.setText(otherRank.realName);
            otherActiveText.setText(otherRank.activitys);
            //头像框
            UserBean.updateAvatar(otherRank.avatar, otherPhotoView, otherPhotoBgView, avatarOptions);
        }
        // The delays in ms set the sequence: layout at 200, panels outward at 350, panels back at
        // 850 (500 ms later), results at 1050.
        sendMessage(ANIM_ICON, 0, null, 200);
        sendMessage(ANIM_SLIDE_IN, 0, null, 350);
        sendMessage(ANIM_SLIDE_OUT, 0, null, 850);
        sendMessage(ANIM_SHOW_BUTTONS, 0, null, 1050);
    }



    /**
     * 功能: 将左右两侧布局移到两边的起始位置
     */
    public void slideInRank() {
        // Both panels use the same dimension so they move symmetrically, the left one by -fDis and
        // the right one by +fDis.
        float fDis = rootView.getResources().getDimension(R.dimen.pk_passed_tranAnim);
        AnimUtil.translate(rankLeftLayout, -fDis, -fDis, 0, true, 0);
        AnimUtil.translate(rankRightLayout, fDis, fDis, 0, true, 0);
    }

    /**
     * 功能: 左右两侧布局滑回原位，并播放排名光效
     */
    public void slideOutRank() {
        float fDis = rootView.getResources().getDimension(R.dimen.pk_passed_tranAnim);
        // Translates each panel from its offset back to 0, reversing the shift made by
        // slideInRank.
        AnimUtil.translate(rankLeftLayout, -fDis, 0);
        AnimUtil.translate(rankRightLayout, fDis, 0);
        AnimUtil.alpha((View) rankLightView);
        AnimUtil.rotate((View) rankLightView);
    }

    /**
     * 功能: 显示排名说明、排名条及分享和关闭按钮
     */
    public void showResultButtons() {
        // One alpha animation is built here and added to the description set and to both
        // rank-number sets, so all three fade with the same settings.
        AlphaAnimation a = AnimUtil.alpha((View) null);
        ScaleAnimation s = AnimUtil.scale(null, 5.0f, 1.0f);
        playScaleIn(rankDescView, a, s);
        AnimUtil.scale(rankBarView, 0.0f, 1.0f);
        // The rank numbers come in from opposite sides, 50 dp away: the other entry's number from
        // the left, the user's from the right.
        float distance = screen.dpToPx(50.0F);
        TranslateAnimation leftAnim = AnimUtil.translate(null, -distance, 0);
        TranslateAnimation rightAnim = AnimUtil.translate(null, distance, 0);
        playSlideIn(otherRankText, a, leftAnim);
        playSlideIn(myRankText, a, rightAnim);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mBtnShare, View.VISIBLE);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvClose, View.VISIBLE);
    }

    /**
     * Makes v visible, then plays alpha and scale together for 400 ms. The set is built with
     * shareInterpolator true, so its duration and slow-stop interpolator apply to both children.
     */
    public static void playScaleIn(View v, AlphaAnimation a,  ScaleAnimation s) {
        v.setVisibility(View.VISIBLE);
        AnimationSet animSet = new AnimationSet(true);
        animSet.setDuration(400);
        animSet.setInterpolator(new SlowStopInterpolator());
        animSet.addAnimation(a);
        animSet.addAnimation(s);
        v.startAnimation(animSet);
    }

    /**
     * Works like playScaleIn but pairs the alpha with a translation, so the view fades in while
     * moving into place.
     */
    public static void playSlideIn(View v, AlphaAnimation a, TranslateAnimation map) {
        v.setVisibility(View.VISIBLE);
        AnimationSet tmpAnim = new AnimationSet(true);
        tmpAnim.setDuration(400);
        tmpAnim.setInterpolator(new SlowStopInterpolator());
        tmpAnim.addAnimation(a);
        tmpAnim.addAnimation(map);
        v.startAnimation(tmpAnim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mIvClose:
                close(true);
                break;
            case R.id.mBtnShare:
                Logger2.onEvent(PAGE_NAME, "炫耀一下吧");
                // Captures rankLayout as a bitmap, which becomes the share image with empty text.
                Bitmap b = ScreenShotUtil.capture(rankLayout);
                Logger2.share(this, 2).setImage(b).setContent("").show();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onMessage(int code, int type, Object data) {
        // Dispatches the delayed messages queued in fillData; any other code goes to the parent.
        switch (code) {
            case ANIM_ICON:
                AnimUtil.alpha(rankLayout);
                break;
            case ANIM_SLIDE_IN:
                slideInRank();
                break;
            case ANIM_SLIDE_OUT:
                slideOutRank();
                break;
            case ANIM_SHOW_BUTTONS:
                showResultButtons();
                // The rank sound starts together with the final reveal.
                MediaPlayerManager.playResource(getActivity(), R.raw.pk_rank);
                break;
            default:
                super.onMessage(code, type, data);
                break;
        }
    }
}
