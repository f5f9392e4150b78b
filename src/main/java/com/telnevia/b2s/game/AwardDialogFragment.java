/*
 * Shows one of three game reward dialogs, chosen by the "id" argument, each built from a ViewStub
 * in one shared layout: an award card, a progress list for the map, box and key pieces, and a
 * share card. The award card leads on to the list when awardIndex is 3. The list's open-box action
 * posts a delayed message, and onMessage answers it by showing the share card. Share buttons
 * capture part of the share card as an image and hand it to the share builder. A share result
 * arriving as message 103 either toasts or sends a request to the game share URL.
 */
package com.telnevia.b2s.game;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.game.GameItemBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 奖励对话框
 */
public class AwardDialogFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback {
    /**
     * 两张图片的对话框
     */
    public static final int TYPE_TWO_PIC = 1;
    /**
     * 显示碎片收集进度的对话框
     */
    public static final int TYPE_LIST = 2;
    /**
     * 分享对话框
     */
    public static final int TYPE_SHARE = 3;

    /**
     * PRAISE_TEXTS, AWARD_PREFIXES, BOX_NAMES, AWARD_SUFFIXES and STAR_COUNTS are parallel arrays
     * indexed by awardIndex (0 to 3). For example, index 2 gives title "太给力啦", content
     * "历经磨难，你终于找到了" + red "宝箱" + "，还差一把钥匙", category "宝箱" and stars "+200".
     */
    public static final String[] PRAISE_TEXTS = new String[]{"不错哦", "不错哦", "太给力啦", "太棒啦"};
    public static final String[] AWARD_PREFIXES = new String[]{"", "经过你的努力，获得了", "历经磨难，你终于找到了",
            "经过坚持不懈的努力，你终于获得了"};
    public static final String[] BOX_NAMES = new String[]{"", "宝箱地图", "宝箱", "宝箱钥匙"};
    public static final String[] AWARD_SUFFIXES = new String[]{"", "，快去找到宝箱吧", "，还差一把钥匙", "，赶快去开启宝箱吧！"};
    public static final String[] STAR_COUNTS = new String[]{"", "+100", "+200", "+300"};

    /**
     * What code for the delayed message that openBox posts and onMessage turns into the share
     * dialog.
     */
    public static final int REQUEST_OPEN_BOX = 10000;

    /**
     * Lets onClick drop taps that come too soon after the previous one, so one tap can't fire a
     * dialog action twice.
     */
    private ClickThrottle clickLimiter = new ClickThrottle();
    private ArrayList<GameItemBean> gameItems;
    private DisplayImageOptions avatarOptions;

    /**
     * Set by showListDialog and read by onClick to decide whether the list's button opens the box
     * or the dialog just closes.
     */
    private boolean canOpenBox = false;
    private int awardIndex;
    private int dialogType;
    private Animation unusedAnimation;

    private View twoPicView;

    private ImageView picImage;
    private TextView titleText;
    private TextView contentText;
    private TextView starCountText;
    private TextView categoryText;
    private Button okButton;
    private ImageView awardCloseIcon; // 关闭按钮

    private View listDialogView;
    private TextView listSubtitleText;
    private TextView mapPieceText;
    private TextView boxPieceText;
    private TextView keyPieceText;
    private Button openBoxButton;
    private ImageView listCloseIcon; // 关闭按钮

    private View shareDialogView;
    private TextView shareSubtitleText;
    private TextView wechatText;
    private TextView wechatCircleText;
    private TextView qqText;
    private TextView nameText;
    private RecycleImageView photoImage;
    private ImageView shareCloseIcon; // 关闭按钮
    private View phoneBgView;// 手机背景图
    private View shareCaptureView; // 用于截图分享的部分View

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so the layout is inflated and the arguments are parsed
        // only once per fragment instance. The stubs that parseArguments inflates are looked up
        // inside this layout.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_award_dialog, null);
            setPageName("闯关游戏每一关完成时的弹框");
            initAvatarOptions();
            parseArguments();
        }

        return rootView;
    }

    private void initAvatarOptions() {
        avatarOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, 300);
    }

    /**
     * Reads "index" into awardIndex, "id" into dialogType and "data" as a JSON list of game items.
     * If the arguments are missing, dialogType stays 0, which matches no type, so no dialog is
     * shown.
     */
    private void parseArguments() {
        Bundle args = getArguments();
        String json = "";
        if (args != null) {
            awardIndex = args.getInt("index");
            dialogType = args.getInt("id");
            json = args.getString("data");
        }

        gameItems = JsonWrapper.parseList(json, GameItemBean.class);
        if (dialogType == TYPE_TWO_PIC) {
            showTwoPicDialog();
        } else if (dialogType == TYPE_LIST) {
            showListDialog();
        } else if (dialogType == TYPE_SHARE) {
            showShareDialog();
        }
    }

    /**
     * 显示两张图片的对话框
     */
    private void showTwoPicDialog() {
        // ViewStub.inflate may only be called once because the stub leaves the hierarchy, so the
        // inflated view and its children are cached and later calls only refresh the text.
        if (twoPicView == null) {
            twoPicView = ((ViewStub)findView(R.id.vs_dialog_two_pic)).inflate();
            titleText = (TextView)twoPicView.findViewById(R.id.tv_dialog_title);
            contentText = (TextView)twoPicView.findViewById(R.id.tv_dialog_con);
            starCountText = (TextView)twoPicView.findViewById(R.id.tv_award_star_count);
            categoryText = (TextView)twoPicView.findViewById(R.id.tv_award_category);
            picImage = (ImageView)twoPicView.findViewById(R.id.iv_pic1);
            okButton = (Button)twoPicView.findViewById(R.id.award_btn_dialog_ok);
            awardCloseIcon = (ImageView)twoPicView.findViewById(R.id.award_iv_dialog_close);
        }

        // Sets the image drawable's level to awardIndex, so one ImageView can show different art
        // for each award.
        picImage.getDrawable().setLevel(awardIndex);
        titleText.setText(PRAISE_TEXTS[awardIndex]);
        updateAwardText();
        categoryText.setText(BOX_NAMES[awardIndex]);
        starCountText.setText(STAR_COUNTS[awardIndex]);
    }

    private void updateAwardText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(AWARD_PREFIXES[awardIndex]);
        AppUtils.appendColor(builder, BOX_NAMES[awardIndex], 0xFFFF7171);
        builder.append(AWARD_SUFFIXES[awardIndex]);
        contentText.setText(builder);
    }

    /**
     * 显示宝箱地图、宝箱、宝箱钥匙碎片的收集进度
     */
    private void showListDialog() {
        // The result is stored in the field because onClick later needs it for the open-box and
        // close buttons.
        canOpenBox = isAllPiecesCollected();
        if (listDialogView == null) {
            listDialogView = ((ViewStub)findView(R.id.vs_dialog_list)).inflate();
            listSubtitleText = (TextView)listDialogView.findViewById(R.id.tv_dialog_subtitle);
            mapPieceText = (TextView)listDialogView.findViewById(R.id.tv_map_piece);
            boxPieceText = (TextView)listDialogView.findViewById(R.id.tv_box_piece);
            keyPieceText = (TextView)listDialogView.findViewById(R.id.tv_key_piece);
            openBoxButton = (Button)listDialogView.findViewById(R.id.btn_open_box);
            listCloseIcon = (ImageView)listDialogView.findViewById(R.id.open_iv_dialog_close);

        }

        String subtitle = canOpenBox ? "已满足开启条件" : "去冒险获得碎片吧";
        listSubtitleText.setText(subtitle);
        // Counts are shown only for exactly three items, taken in order as map, box and key
        // pieces, each out of 12.
        if (gameItems != null && gameItems.size() == 3) {
            mapPieceText.setText(gameItems.get(0).completedNum + "/12");
            boxPieceText.setText(gameItems.get(1).completedNum + "/12");
            keyPieceText.setText(gameItems.get(2).completedNum + "/12");
        }

        openBoxButton.setBackgroundResource(canOpenBox ? R.drawable.selector_green_btn : R.drawable.btn_rectangle_gray1);
    }

    /**
     * Returns true only if every item has completedNum equal to 12. With a null or empty list the
     * loop never runs, so the result is true.
     */
    private boolean isAllPiecesCollected() {
        int gameCount = gameItems == null ? 0 : gameItems.size();
        boolean completed = true;
        for (int i = 0; i < gameCount; i++) {
            if (gameItems.get(i).completedNum != 12) {
                completed = false;
            }
        }

        return completed;
    }

    /**
     * 显示分享的对话框
     */
    private void showShareDialog() {
        if (shareDialogView == null) {
            shareDialogView = ((ViewStub)findView(R.id.vs_dialog_share)).inflate();
            shareSubtitleText = (TextView)shareDialogView.findViewById(R.id.tv_dialog_share_subtitle);
            wechatText = (TextView)shareDialogView.findViewById(R.id.tv_wechat);
            wechatCircleText = (TextView)shareDialogView.findViewById(R.id.tv_wechat_circle);
            nameText = (TextView)shareDialogView.findViewById(R.id.tv_name);
            photoImage = (RecycleImageView)shareDialogView.findViewById(R.id.iv_photo);
            qqText = (TextView)shareDialogView.findViewById(R.id.tv_qq);
            shareCloseIcon = (ImageView)shareDialogView.findViewById(R.id.share_iv_dialog_close);
            phoneBgView = shareDialogView.findViewById(R.id.iv_phone_bg);
            shareCaptureView = shareDialogView.findViewById(R.id.ll_share_view);
        }

        // The user's real name fills the greeting line. The phone background is rotated by
        // AnimUtil with 5000 as its duration argument.
        UserBean userBean = PrefKeys.UserSession.getCurrentUser();
        nameText.setText(userBean.realName + "，恭喜你！");
        AnimUtil.rotate(phoneBgView, 5000);

        UserBean userBean2 = PrefKeys.UserSession.getCurrentUser();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("因为你在守卫大熊国宝藏任务中的英勇表现，挽救了大熊国的损失,");
        AppUtils.appendColor(builder, "赠送你勇者相框一枚", 0xFFFF7171);
        builder.append("!");
        shareSubtitleText.setText(builder);
        // The avatar is loaded with avatarOptions, which use the bear photo drawable and 300 from
        // initAvatarOptions.
        AppUtils.loadAvatar(photoImage, userBean2.avatar, avatarOptions);
    }

    @Override
    public void onClick(View v) {
        if (clickLimiter.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.award_btn_dialog_ok:
            case R.id.award_iv_dialog_close:
                // When awardIndex is 3, the award card is swapped for the piece-progress list in
                // the same fragment. Any other index sends event 9604 and closes the fragment.
                if (twoPicView != null) twoPicView.setVisibility(View.GONE);
                if (awardIndex == 3) {
                    showListDialog();
                } else {
                    sendEvent(9604, 0, null);
                    close(false);
                }
                break;
            case R.id.btn_open_box:
                // Without all pieces the open-box button does nothing and the list stays up.
                // Otherwise the case falls through into the close-icon case below, which hides the
                // list and calls openBox.
                if (!canOpenBox) {
                    return;
                }
            case R.id.open_iv_dialog_close:
                if (listDialogView != null) listDialogView.setVisibility(View.GONE);
                // For the close icon, canOpenBox decides the path: if the box can't be opened yet
                // the fragment closes, otherwise closing also opens the box.
                if (!canOpenBox) {
                    close(false);
                    return;
                }

                openBox();
                break;
            case R.id.share_iv_dialog_close:
                if (shareDialogView != null) shareDialogView.setVisibility(View.GONE);
                close(false);
                break;
            case R.id.tv_wechat:
                shareTo(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.tv_wechat_circle:
                shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.tv_qq:
                shareTo(SHARE_MEDIA.QQ);
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Sends event 9605, then posts REQUEST_OPEN_BOX with a 1000 delay. onMessage shows the share
     * dialog when it arrives.
     */
    private void openBox() {
        // 1秒后显示分享对话框
        sendEvent(9605, 0, null);
        sendMessage(REQUEST_OPEN_BOX, 0, null, 1000);
    }

    private void shareTo(SHARE_MEDIA media) {
        // The image shared is a capture of shareCaptureView, so it contains the name, avatar and
        // subtitle filled in by showShareDialog.
        Bitmap shareImage = ScreenShotUtil.capture(shareCaptureView);
        Logger2.share(this, 2).setImage(shareImage).setContent("我获得了勇者相框").setExtras(
                null,
                null, null).shareTo(media);
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
            case REQUEST_OPEN_BOX:
                sendEvent(9609, 0, null);
                showShareDialog();
                break;
            // In arg1, 0 means cancelled and -1 means failed. Any other value is taken as success
            // and sends a request to the game share URL, with this fragment as the callback.
            case 103: // 分享结果
                if (arg1 == 0) { // 0取消 -1失败
                    showToast("取消分享");
                } else if (arg1 == -1) {
                    showToast("分享失败");
                } else {
                    new HttpRequest().setCallback(this).setUrl(ApiUrls.GAME_SUPER_SHARE_URL).send(this);
                }
                break;
        }
    }

    @Override
    public void onHttpError(int flag, int errType, String desc, Throwable e) {

    }

    @Override
    public boolean onHttpOK(String json, BaseResponse br) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // For the award card, back returns true without calling the base handler, so the user must
        // leave through its OK or close button.
        if (dialogType == TYPE_TWO_PIC) {
            return true;
        }
        return super.onBackPressed();
    }
}
