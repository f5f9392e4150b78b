/*
 * Shows the page a reader sees after finishing a picture book: cover, learning days, open count,
 * the current user's avatar and name, and a share card with a code image. loadArguments parses the
 * sign result from the data argument and the book info from picbook_info, then fills the views,
 * and showShareText builds the highlighted days line. onClick shares the book, closes the page, or
 * opens StudyPicBooksAct with the same book info. onMessage handles the share result and reports a
 * successful share to PICTURE_BOOK_UPLOAD_RECORD_URL.
 */
package com.telnevia.b2s.picbook;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.StudyPicBooksAct;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.picbooks.PicBookSignBean;
import com.telnevia.b2s.bean.picbooks.PicBooksInfo;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class PicBookSignFrag extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback {
    public static final int REQ_SIGN_PAGE = 11000;
    public static final int REQ_SIGN_CODE = 11001;
    public static final int REQ_SIGN_SHARE = 11002;// 绘本分享回调

    public static final String PAGE_NAME = "绘本PDF页";

    private PicBookSignBean signBean;
    private PicBooksInfo picBooksInfo;

    private RecycleImageView coverView;
    private CustomTextView daysView, nameView, shareDaysView, countView;
    private RecycleImageView photoView, codeView, shareCoverView;
    private View shareLayout;

    private DisplayImageOptions coverOptions;
    private DisplayImageOptions codeOptions;
    private DisplayImageOptions avatarOptions;
    private ShareLink shareLink;
    private String picBookInfoJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated and filled only once per fragment instance; a later call returns
        // the same rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_picbook_sign, null);
            setTitle("绘本打卡页面");

            initViews();
            loadArguments();
        }
        return rootView;
    }

    private void initViews() {
        coverView = (RecycleImageView) findView(R.id.mIvBook);
        daysView = (CustomTextView) findView(R.id.mTvDays);

        shareLayout = findView(R.id.mRlShare);
        photoView = (RecycleImageView) findView(R.id.mIvPhoto);
        codeView = (RecycleImageView) findView(R.id.mIvCode);
        shareCoverView = (RecycleImageView) findView(R.id.mIvShareBook);
        nameView = (CustomTextView) findView(R.id.mTvName);
        shareDaysView = (CustomTextView) findView(R.id.mTvShareDays);
        countView = (CustomTextView) findView(R.id.mTvCount);
    }

    private void loadArguments() {
        Bundle b = getArguments();
        if (b == null) {
            return;
        }

        String signJson = b.getString("data");

        picBookInfoJson = b.getString("picbook_info");
        // The image options are built only when arguments exist, before the sign data is checked.
        coverOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default_transparent,
                DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F));
        codeOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.ic_share_code,
                DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F));
        avatarOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.icon_bear_photo,
                DensityUtil.dpToPx(200.0F), DensityUtil.dpToPx(200.0F), DensityUtil.dpToPx(200.0F), DensityUtil.dpToPx(200.0F));

        signBean = null;
        if (!TextUtils.isEmpty(signJson)) {
            signBean = JsonWrapper.fromJson(signJson, PicBookSignBean.class);
        }
        // If the data argument is empty, or parsing yields null, a diagnostic title is shown and
        // the method stops before any view is filled.
        if (signBean == null) {
            setTitleText("signBean == null");
            return;
        }
        // picBooksInfo stays null when picbook_info is absent. Sharing then falls back to an empty
        // button text.
        if (!TextUtils.isEmpty(picBookInfoJson)) {
            picBooksInfo = JsonWrapper.fromJson(picBookInfoJson, PicBooksInfo.class);
        }

        daysView.setText(signBean.learnDays);
        coverView.init(signBean.cover, coverOptions);

        countView.setText(signBean.openNum);

        // 用户头像
        UserBean user = PrefKeys.UserSession.getCurrentUser();
        // The avatar is loaded only when the stored user has one; the name is set either way.
        if (user.avatar != null) {
            photoView.init(user.avatar.path, avatarOptions);
        }
        nameView.setText(user.realName);

        codeView.init(signBean.code, codeOptions);
        shareCoverView.init(signBean.cover, coverOptions);

        showShareText();
    }

    private void showShareText() {
        String days = signBean.learnDays;
        // The day count follows an 11-character prefix, so both spans run from index 11 to 11 plus
        // its length; with days "7" that is 11 to 12. If days is null, the text reads "null" and
        // days.length() throws. The catch absorbs that and leaves the line without colour or size.
        SpannableString sp = new SpannableString("刚刚完成绘本阅读 第 " + days + " 天打卡");
        try {
            sp.setSpan(
                    new ForegroundColorSpan(rootView.getResources().getColor(
                            R.color.yellow_FFE637)),
                    "刚刚完成绘本阅读 第 ".length(),
                    "刚刚完成绘本阅读 第 ".length() + days.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(DensityUtil.dpToPx(20.0F)), "刚刚完成绘本阅读 第 ".length(),
                    "刚刚完成绘本阅读 第 ".length() + days.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        shareDaysView.setText(sp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mIvClose:
                close(true);
                break;
            case R.id.mIvShare:
                Logger2.onEvent(PAGE_NAME, "送绘本给好友");
                String positiveBtn = "";
                // shareLink 是个成员变量
                if (picBooksInfo != null && picBooksInfo.readAfterShare != null) {
                    // Without readAfterShare, positiveBtn stays empty and shareLink keeps whatever
                    // it held before, which is null until a share with book info has run.
                    positiveBtn = picBooksInfo.readAfterShare.url;
                    shareLink = picBooksInfo.readAfterShare;
                }
                ShareHelper.share(this, shareLink, "", positiveBtn);
                break;
            // 立即录绘本
            case R.id.mBtnRecord:
                Logger2.onEvent(PAGE_NAME, "立即录绘本按钮(绘本阅读完成页)");
                Intent intent = new Intent(getContext(), StudyPicBooksAct.class);
                // picBookInfoJson is passed on as the raw argument string, not re-serialised from
                // picBooksInfo.
                intent.putExtra("data", picBookInfoJson);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onMessage(int what, int errCode, Object errInfo) {
        // Only share results, message 103, are handled here. Other messages go to the base class.
        switch (what) {
            case 103:
                // errCode 0 means the share was cancelled and -1 that it failed; any other value
                // counts as success.
                if (errCode == 0) {
                    showToast("取消分享");
                } else if (errCode == -1) {
                    showToast("分享失败");
                } else {
                    AppUtils.showToast("分享成功");
                    setTitleText("收到分享成功的回调消息 >>> ");
                    // 调用接口,表示分享成功
                    if (signBean == null) {
                        return;
                    }
                    HttpRequest req = new HttpRequest();
                    req.setRequestCode(REQ_SIGN_SHARE).setCallback(this);
                    req.addParam("bookId", signBean.bookId);
                    req.addParam("type", 5);

                    req.setUrl(ApiUrls.PICTURE_BOOK_UPLOAD_RECORD_URL);
                    req.send(this);
                }
                break;
            default:
                super.onMessage(what, errCode, errInfo);
                break;
        }
    }

    /**
     * Replies to the share report are ignored, both errors and successes.
     */
    @Override
    public void onHttpError(int requestCode, int statusCode, String errMsg,
                            Throwable error) {
    }

    @Override
    public boolean onHttpOK(String json, BaseResponse rsp) {
        return false;
    }
}
