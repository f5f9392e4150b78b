/*
 * Shows an after-class learning-details popup, plus a share card in an inflated ViewStub that is
 * captured as a bitmap for sharing to WeChat Moments. On the first view creation it finds both
 * sets of views, parses the "data" argument JSON into a share bean, reads the current user, and
 * fills both panels. The share button posts REQUEST_SHARE with a 500 ms delay, and onMessage then
 * captures the card and shares it. Message 103 reports the share outcome; on success, a star
 * request is sent. When that request succeeds, this popup is replaced by AfterClassStarFragment.
 * The back button is always swallowed.
 */
package com.telnevia.b2s.course;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.course.AfterClassShareBean;
import com.telnevia.b2s.bean.course.AfterClassStarBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Desc：学习详情弹窗
 */
public class LearningDetailsFragment extends PageHost implements ListConstants, HttpRequest.HttpCallback,
        ApiCodes {

    public static String TAG = "LearningDetailsFrag";

    /**
     * Request codes follow on from 17400: star 17401, share 17402, extra 17403.
     */
    public static final int REQUEST_BASE = 17400;
    public static final int REQUEST_STAR = REQUEST_BASE + 1;    //打星
    public static final int REQUEST_SHARE = REQUEST_BASE + 2;   //朋友圈分享
    public static final int REQUEST_EXTRA = REQUEST_BASE + 3;

    public static final String KEY_CLASS_RECORD = "k_class_record";
    public static final String KEY_CLASS_TIME = "k_class_time";
    public static final String KEY_RECORD_CLASS_ANSWER = "k_record_class_answer";
    public static final String KEY_RECORD_CLASS_MSG = "k_record_class_MSG";

    private ImageView closeView;
    private CustomTextView classNumText;
    private CustomTextView answerNumText;
    private CustomTextView classTimeText;
    private CustomTextView interactionText;
    private CustomTextView nameText;
    private CustomTextView punchDaysText;
    private RecycleImageView photoView;
    private ImageView star01View;
    private ImageView star02View;
    private ImageView star03View;
    private ImageView star04View;
    private ImageView star05View;

    /**
     * Five star views in order; index i is selected when i < getStar. The share panel keeps the
     * same layout in mShareStarViews.
     */
    private ArrayList<ImageView> mStarViews = new ArrayList<ImageView>();

    private AfterClassShareBean shareBean;
    private UserBean userBean;
    private DisplayImageOptions photoOptions;
    private ClickThrottle clickGuard = new ClickThrottle();

    private ViewStub shareViewStub;
    private View shareView;
    // 朋友圈分享
    private CustomTextView shareClassNumText;
    private CustomTextView shareAnswerNumText;
    private CustomTextView shareClassTimeText;
    private CustomTextView shareInteractionText;
    private CustomTextView shareNameText;
    private CustomTextView shareDaysText;
    private RecycleImageView sharePhotoView;
    private RecycleImageView shareIconView;
    private CustomTextView shareDescText;
    private ImageView shareStar01View;
    private ImageView shareStar02View;
    private ImageView shareStar03View;
    private ImageView shareStar04View;
    private ImageView shareStar05View;
    private ArrayList<ImageView> mShareStarViews = new ArrayList<ImageView>();
    private RelativeLayout shareRootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_learning_details, null);
            initViews();
            loadArguments();
        }
        return rootView;
    }

    private void initViews() {
        classNumText = (CustomTextView) findView(R.id.mTvClassNum);
        answerNumText = (CustomTextView) findView(R.id.mTvClassAnswerNum);
        classTimeText = (CustomTextView) findView(R.id.mTvClassTime);
        interactionText = (CustomTextView) findView(R.id.mTvClassInteraction);
        nameText = (CustomTextView) findView(R.id.mTvName);
        punchDaysText = (CustomTextView) findView(R.id.mTvPunchDays);
        photoView = (RecycleImageView) findView(R.id.mIvPhoto);
        closeView = (ImageView) findView(R.id.mIvClose);
        star01View = (ImageView) findView(R.id.mIvStar01);
        star02View = (ImageView) findView(R.id.mIvStar02);
        star03View = (ImageView) findView(R.id.mIvStar03);
        star04View = (ImageView) findView(R.id.mIvStar04);
        star05View = (ImageView) findView(R.id.mIvStar05);

        // 分享视图
        initShareViews();

        mStarViews.add(star01View);
        mStarViews.add(star02View);
        mStarViews.add(star03View);
        mStarViews.add(star04View);
        mStarViews.add(star05View);

        mShareStarViews.add(shareStar01View);
        mShareStarViews.add(shareStar02View);
        mShareStarViews.add(shareStar03View);
        mShareStarViews.add(shareStar04View);
        mShareStarViews.add(shareStar05View);

        closeView.setOnClickListener(this);
    }

    private void loadArguments() {
        Bundle args = getArguments();
        if (args == null) {
            close(false);
            return;
        }
        String data = args.getString("data");
        shareBean = JsonWrapper.fromJson(data, AfterClassShareBean.class);
        if (shareBean == null) {
            close(false);
            return;
        }

        userBean = PrefKeys.UserSession.getCurrentUser();
        // Avatar options for both panels, with the 300 size converted from dp to pixels.
        photoOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, DensityUtil.dpToPx(300.0F));
        // 初始化我的数据
        bindDetails();
        // 初始化分享数据
        bindShareDetails();
    }

    private void bindDetails() {
        classTimeText.setText(shareBean.accumCourseTime);
        classNumText.setText(shareBean.accumCourseNum);
        answerNumText.setText(shareBean.accumAnswerTimes);
        interactionText.setText(shareBean.interactiveTimes);

        // The day count reuses accumCourseNum, e.g. 12 gives "打卡第12天".
        punchDaysText.setText("打卡第" + shareBean.accumCourseNum + "天");

        // Without a user or avatar, the photo view is left untouched, and the name falls back to
        // an empty string.
        if (null != userBean && null != userBean.avatar) {
            photoView.init(userBean.avatar.path, photoOptions);
        }
        nameText.setText(null != userBean ? userBean.realName : "");

        // Sets both panels' stars. For example, getStar 3 selects indexes 0 to 2 and clears 3 and
        // 4. The loop assumes both lists hold the same number of views.
        for (int i = 0; i < mStarViews.size(); i++) {
            ImageView starView = mStarViews.get(i);
            ImageView shareStarView = mShareStarViews.get(i);
            if (i < shareBean.getStar) {
                starView.setSelected(true);
                shareStarView.setSelected(true);
            } else {
                starView.setSelected(false);
                shareStarView.setSelected(false);
            }
        }
    }

    private void bindShareDetails() {
        shareClassTimeText.setText(shareBean.accumCourseTime);
        shareClassNumText.setText(shareBean.accumCourseNum);
        shareAnswerNumText.setText(shareBean.accumAnswerTimes);
        shareInteractionText.setText(shareBean.interactiveTimes);
        // A null user leaves only the "我家宝宝 " prefix.
        shareNameText.setText("我家宝宝 " + (null != userBean ? userBean.realName : ""));
        shareDaysText.setText("在“ExampleLearn”学习的第" + shareBean.accumCourseNum + "天");
        shareDescText.setText(shareBean.shareTitle);

        if (null != userBean && null != userBean.avatar) {
            sharePhotoView.init(userBean.avatar.path, photoOptions);
        }

        // shareUrl is decoded as Base64 image bytes for the share icon. Bad Base64 throws and is
        // caught, leaving the icon as it was, while undecodable bytes yield a null bitmap that
        // clears it.
        try {
            byte[] qrCode = Base64.decode(shareBean.shareUrl, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    qrCode, 0, qrCode.length);
            shareIconView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Repeats the share-star selection that bindDetails already applied, with the same rule.
        for (int i = 0; i < mShareStarViews.size(); i++) {
            ImageView starView = mShareStarViews.get(i);
            if (i < shareBean.getStar) {
                starView.setSelected(true);
            } else {
                starView.setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The throttle runs before the id dispatch, so rapid taps on close are dropped too.
        if (clickGuard.isFastClick()) {
            return;
        }

        int id = v.getId();
        switch (id) {
            case R.id.mIvClose:
                close(false);
                break;
            case R.id.mBtnShare:
                // The share is posted as a delayed message rather than run here; the capture
                // happens 500 ms later in onMessage.
                sendMessage(REQUEST_SHARE, 0, null, 500);
                break;
            default:
                super.onClick(v);
                break;
        }

    }

    @Override
    public void onMessage(int arg, int stat, Object extra) {
        switch (arg) {
            case REQUEST_SHARE:
                shareToWeixinCircle(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            // Message 103 carries the share outcome in stat: -1 means failed, 0 means cancelled,
            // and any other value counts as success and requests the reward stars.
            case 103:
                if (stat == -1) {
                    showToast("分享失败");
                } else if (stat == 0) {
                    showToast("取消分享");
                } else {
                    AppUtils.showToast("分享成功");
                    // 加星请求
                    requestStar();
                }
                break;
        }
    }

    private void initShareViews() {
        // A ViewStub can be inflated only once, so this guard keeps a second call from inflating
        // it again.
        if (null == shareViewStub) {
            shareViewStub = (ViewStub) findView(R.id.mVsbShareView);
            shareView = shareViewStub.inflate();

            shareRootLayout = (RelativeLayout) shareView.findViewById(R.id.mRlShareView);

            shareClassNumText = (CustomTextView) shareView.findViewById(R.id.mTvShareClassNum);
            shareAnswerNumText = (CustomTextView) shareView.findViewById(R.id.mTvShareClassAnswerNum);
            shareClassTimeText = (CustomTextView) shareView.findViewById(R.id.mTvShareClassTime);
            shareInteractionText = (CustomTextView) shareView.findViewById(R.id.mTvShareClassInteraction);
            shareNameText = (CustomTextView) shareView.findViewById(R.id.mTvShareName);
            shareDaysText = (CustomTextView) shareView.findViewById(R.id.mTvSharePunchDays);
            sharePhotoView = (RecycleImageView) shareView.findViewById(R.id.mIvSharePhoto);
            shareIconView = (RecycleImageView) shareView.findViewById(R.id.mIvShareIcon);
            shareDescText = (CustomTextView) shareView.findViewById(R.id.mTvShareDesc);
            shareStar01View = (ImageView) findView(R.id.mIvShareStar01);
            shareStar02View = (ImageView) findView(R.id.mIvShareStar02);
            shareStar03View = (ImageView) findView(R.id.mIvShareStar03);
            shareStar04View = (ImageView) findView(R.id.mIvShareStar04);
            shareStar05View = (ImageView) findView(R.id.mIvShareStar05);
        }
    }

    /**
     * 分享截图到指定平台
     */
    private void shareToWeixinCircle(SHARE_MEDIA shareMedia) {
        Logger2.onEvent(TAG, "朋友圈分享");
        // The bitmap comes from the laid-out share card, so the card must already be bound before
        // sharing.
        Bitmap bitmap = ScreenShotUtil.capture(shareRootLayout);
        Logger2.share(this, 2)
                .setImage(bitmap).setContent("").setExtras(null, null, null).shareTo(shareMedia);
    }

    /**
     * 请求点星
     */
    private void requestStar() {
        // The loading indicator shown here is hidden again in both onHttpOK and onHttpError.
        showLoading(true);
        HttpRequest request = new HttpRequest()
                .setCallback(this);
        request
                .setRequestCode(REQUEST_STAR)
                .setUrl(ApiUrls.AFTER_CLASS_SHARE_SUCCESS_URL)
                .addParam("appointId", shareBean.appointId);
        request.send(this);
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        switch (response.code) {
            // On a REQUEST_STAR match, the star bean under "data" is parsed. This popup closes and
            // AfterClassStarFragment opens with the bean re-serialized as its "data" argument.
            case REQUEST_STAR:
                AfterClassStarBean starBean = response.getBean(AfterClassStarBean.class,
                        new String[]{"data"});
                close(false);
                new IntentBuilder(this, new AfterClassStarFragment())
                        .put("data", JsonWrapper.toJsonString(starBean)).start();
                break;
        }
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String message, Throwable t) {
        hideLoading();
        switch (requestCode) {
            // A failed star request just closes the popup, with no star screen.
            case REQUEST_STAR:
                close(false);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, so the popup leaves only through close or the
        // share flow.
        return true;
    }

}
