/*
 * Shows the signed-in user's profile page. On the first view creation it finds the views, wires
 * click handlers, registers event codes and requests user info. The HTTP callback stores the
 * parsed UserBean in the session and binds it into the views. Refreshes also happen on resume, on
 * retry, on a click of the error view and on reload events received in onMessage. Until a user has
 * loaded, failures show an inflated error overlay; after that, a missing network only toasts and
 * HTTP errors leave the old data. The static pollRedFlag fetches the same user info later in the
 * background and broadcasts when the red-flag count rose above the cached preference value.
 */
package com.telnevia.b2s.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.CheckPermissionsAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.fragment.HomePopupFragment;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.telnevia.b2s.fragment.SettingFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import z.store.ConfigStore;
import app.ext.frame.BackgroundThread;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.EventCenter;
import app.frame.ViewHelper;

import java.text.DecimalFormat;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 新版我的界面
 */
public class AccountFragment3 extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, HttpRequest.HttpOkListener, ApiCodes {

    /**
     * onClick asks this throttle first and drops the click when it reports a fast repeat, so a
     * double tap cannot open a page twice.
     */
    private ClickThrottle clickFilter = new ClickThrottle();
    private View dialogView;
    // 头像
    private RecycleImageView accountPhoto;
    private ImageView photoBgView;
    // 昵称
    private CustomTextView nickNameView;

    // 用户名
    private TextView userNameView;
    // 用户ID
    private TextView userIdView;
    // 学校
    private TextView schoolView;
    // 红旗
    private TextView redFlagText;
    // 星数量
    private TextView starText;
    // 绘本配音作品
    private TextView worksView;
    // 会员
    private ImageView vipIcon;
    // 热线
    private TextView hotLineText;
    // 微信绑定
    private ImageView wxBindIcon;
    // 手机绑定
    private ImageView phoneBindIcon;

    /**
     * Created lazily by showFlagGif when askRedFlag is 1, then recycled and set to null whenever
     * the static flag icon replaces it (event 2206 or askRedFlag not 1), and recycled in
     * onDestroy.
     */
    private GifDrawable flagGif;
    private RecycleImageView flagImage;

    /**
     * Container to which bindUserInfo appends one row per extension tab; those rows are told apart
     * from fixed rows by an ExtTabsBean tag.
     */
    private LinearLayout contentLayout;
    /**
     * Error overlay, null until showError first inflates and attaches it; hideError detaches it
     * and sets it back to null, so the next showError builds a new one.
     */
    private LinearLayout errorLayout;
    private UserBean.ExtTabsBean currentExtTab;

    /**
     * Last user parsed from the user-info response; null means nothing has loaded yet, which
     * decides between the error overlay and a toast or silence on failure.
     */
    private UserBean userBean;

    /**
     * Base of this fragment's request and event codes, giving 14901 for user info, 14902 for
     * reload and 14903 for the anti-addiction time.
     */
    public static final int REQUEST_CODE_BASE = 14900;
    // 获取用户信息
    private static final int REQUEST_CODE_USER_INFO = REQUEST_CODE_BASE + 1;

    /**
     * Event code that makes onMessage reload user info without the loading indicator.
     */
    public static final int REQUEST_CODE_RELOAD = REQUEST_CODE_BASE + 2;
    // 防沉迷时间
    public static final int REQUEST_CODE_ANTI_ADDICTION = REQUEST_CODE_BASE + 3;
    public static final String EMPTY_STRING = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view re-creations, so layout inflation, click wiring, event
        // registration and the first load run only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_new_account_outside, null);
            setPageName("学生端个人中心");
            initViews();
            refreshAll();
        }
        return rootView;
    }

    /**
     * Looks up the views bindUserInfo fills and makes this fragment the click listener for every
     * fixed entry; extension-tab rows get their listener later in bindUserInfo.
     */
    private void initViews() {
        contentLayout = (LinearLayout) findView(R.id.rl_content);
        hotLineText = (TextView) findView(R.id.mTvHotLine);
        accountPhoto = (RecycleImageView) findView(R.id.iv_account_photo);
        photoBgView = (ImageView) findView(R.id.iv_photo_bg);
        userNameView = (TextView) findView(R.id.tv_userName);
        userIdView = (TextView) findView(R.id.mTvUserID);
        schoolView = (TextView) findView(R.id.tv_user_school);
        redFlagText = (TextView) findView(R.id.tv_red_flag);
        starText = (TextView) findView(R.id.tv_star);
        flagImage = (RecycleImageView) findView(R.id.riv_flag_gif);
        worksView = (TextView) findView(R.id.mTvWorks);
        vipIcon = (ImageView) findView(R.id.mIvPicBookVip);
        nickNameView = (CustomTextView) findView(R.id.mTvNickName);
        wxBindIcon = (ImageView) findView(R.id.mIvBindWX);
        phoneBindIcon = (ImageView) findView(R.id.mIvBindPhone);
        dialogView = View.inflate(getActivity(), R.layout.dialog_title_content, null);

        // The user-name line is hidden in both branches; outside-system users also lose the school
        // line.
        if (UserBean.isOutSideSystem()) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.tv_user_school, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.tv_userName, View.GONE);
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.tv_userName, View.GONE);
        }
        // 红旗
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_flag, View.GONE);
        // 正式内容
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_root, View.GONE);


        // 红旗
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_flag, this);
        // 星
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_star, this);
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.right, this);
        // 客服
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.mTvService, this);
        // 教师帮助
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_tea_help, this);
        // 热线
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.mTvHotLine, this);
        // 我的绘本录音
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_my_picbook_record, this);
        // 防沉迷
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.mTvEyeProtection, this);
        // 我的礼物
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_my_gift, this);
        // 设置
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.mTvSetting, this);

        // 账号绑定
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlAccountBind, this);
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_user_name, this);

        // 财富值
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.mTvWealth, this);
        //检查运行环境
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.mTvCheckDevice, this);
    }

    /**
     * On first use it inflates the overlay and adds it to rootView, which must be a RelativeLayout
     * for the cast to work. It fills the parent except for a 50 dp top margin and routes
     * view_error clicks to onClick to retry. Types 0 and 1 set the same empty texts.
     */
    private void showError(int errType) {
        if (rootView == null) {
            return;
        }
        if (errorLayout == null) {
            // 错误界面
            errorLayout = (LinearLayout) View.inflate(rootView.getContext(), R.layout.error_layout_outside, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.topMargin = DensityUtil.dpToPx(50.0F);
            ((RelativeLayout) rootView).addView(errorLayout, layoutParams);
            ViewHelper.ViewUtil.setClickListener(rootView, R.id.view_error, this);
        }
        errorLayout.setVisibility(View.VISIBLE);
        if (errType == 0) {
            ViewHelper.ViewUtil.setText(errorLayout, R.id.tv_error_content1, EMPTY_STRING);
            ViewHelper.ViewUtil.setText(errorLayout, R.id.tv_error_content2, EMPTY_STRING);
        } else if (errType == 1) {
            ViewHelper.ViewUtil.setText(errorLayout, R.id.tv_error_content1, EMPTY_STRING);
            ViewHelper.ViewUtil.setText(errorLayout, R.id.tv_error_content2, EMPTY_STRING);
        }
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_root, View.GONE);
    }

    /**
     * Unlike loadUserInfo, which only hides the overlay, this removes it from its parent and drops
     * the reference, so showError inflates a new one next time.
     */
    private void hideError() {
        if (errorLayout == null) {
            return;
        }
        ViewHelper.ViewUtil.attachView(errorLayout, null, null);
        errorLayout = null;
    }

    /**
     * Registers every event code that onMessage handles before the first load, then loads with the
     * loading indicator. The new-version marker appears only when getUpdateState(true) returns 1.
     */
    private void refreshAll() {
        // 防沉迷时间
        registerEvent(REQUEST_CODE_ANTI_ADDICTION);
        // 重新加载数据监听
        registerEvent(REQUEST_CODE_RELOAD);
        registerEvent(2107);
        registerEvent(2206);
        // 是否vip
        registerEvent(5101);
        // 刷新
        registerEvent(5103);
        registerEvent(3503);
        // 修改头像成功
        registerEvent(2205);

        loadUserInfo(true);
        if (HomePopupFragment.getUpdateState(true) == 1) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvNewVer, View.VISIBLE);
        }
    }

    @Override
    public void onRetry() {
        super.onRetry();
        loadUserInfo(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume without the indicator, so the first display starts two loads: one
        // from onCreateView and one here.
        loadUserInfo(false);
    }

    /**
     * The connectivity check comes first. Offline, with nothing loaded, it shows error type 0;
     * offline with data loaded, it only toasts; in both cases it sends no request. Online, it
     * hides (but keeps attached) any overlay and sends code 14901, whose result comes back to
     * onHttpOK or onHttpError.
     */
    private void loadUserInfo(boolean showLoading) {
        if (!NetUtil.checkNet(rootView.getContext())) {
            if (userBean == null) {
                showError(0);
            } else {
                showToast("网络异常，请检查你的网络状况");
            }
            return;
        }
        if (showLoading) {
            showLoading(true);
        }
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        HttpRequest request = new HttpRequest().setCallback(this);
        request.setUrl(ApiUrls.USER_INFO_URL);
        request.setRequestCode(REQUEST_CODE_USER_INFO);
        request.send(this);
    }

    @Override
    public void onMessage(int what, int flag, Object obj) {
        switch (what) {
            case REQUEST_CODE_ANTI_ADDICTION:
                // 更新防沉迷时间
                updateEyeProtectionTime();
                break;
            case REQUEST_CODE_RELOAD:
                loadUserInfo(false);
                break;
            case 5103:
                loadUserInfo(false);
                break;
            case 5101:
                // VIP
                int isBuy = flag == 1 ? R.drawable.icon_vip : R.drawable.icon_vipgrey;
                UserBean user = PrefKeys.UserSession.getCurrentUser();
                if ("teacher".equals(user.role) || "hawo_user".equals(user.role)) {
                    isBuy = 0;
                }
                userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, isBuy, 0);
                break;
            case 2107:
                close(true);
                break;
            case 2206:
                if (flagGif != null) {
                    flagGif.recycle();
                    flagGif = null;
                    flagImage.setImageResource(R.drawable.icon_flag);
                }
                break;
            case 2205:
                // 修改头像
                UserBean.updateAvatar(accountPhoto, photoBgView);
                break;
            case 3503:
                // For 3503 an empty name leaves the method at once; otherwise only flag 1 replaces
                // the shown name, and any other flag leaves the text unchanged.
                String wxName = (String) obj;
                if (TextUtils.isEmpty(wxName)) {
                    return;
                }
                if (flag == 0) {
                    break;
                } else if (flag == 1) {
                    userNameView.setText(wxName);
                    break;
                }
                break;
            default:
                super.onMessage(what, flag, obj);
        }
    }

    @Override
    public void onClick(View view) {
        // Every branch below runs only after the throttle lets the click through, including the
        // error-view retry.
        if (clickFilter.isFastClick()) {
            return;
        }
        int id = view.getId();
        PageHost.IntentBuilder builder;
        switch (id) {
            //客服
            case R.id.mTvService:
                Logger2.onEvent("", "");
                builder = new PageHost.IntentBuilder(this, new WebFragment()).put("url", ApiUrls.HOT_QUESTION_URL).put("showRightTxt", "").put("softInput", true);
                builder.put("flags", 22);
                builder.start();
                break;
            case R.id.mTvHotLine:
                // 热线电话
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(""));
                startIntent(dialIntent);
                break;
            case R.id.mTvSetting:
                // setting
                Logger2.onEvent("", "");
                new PageHost.IntentBuilder(this, new SettingFragment()).start();
                break;
            case R.id.rl_tea_help:
                // 教师帮助
                builder = new PageHost.IntentBuilder(this, new WebFragment());
                builder.put("flags", 22);
                builder.put("url", "http://www.host.example/Wapnew/Introduce/teacherHelp");
                builder.start();
                break;
            case R.id.rl_flag:
                // 红旗
                if (userBean == null || userBean.stat == null) {
                    return;
                }
                new PageHost.IntentBuilder(this, new RedFlagFragment()).put("data", userBean.stat.redFlag).put("type", 1).start();
                break;
            case R.id.rl_star:
                if (UserBean.isOutSideSystem()) {
                    return;
                }
                if (userBean == null || userBean.stat == null) {
                    return;
                }

                // 星
                if (userBean.stat.starEnter == 0) {
                    return;
                }
                new PageHost.IntentBuilder(this, new RedFlagFragment()).put("type", 2).put("data", userBean.stat != null ? userBean.stat.star : 0).start();
                break;
            case R.id.rl_my_picbook_record:
                // 我的绘本录音
                Logger2.onEvent(EMPTY_STRING, "录音作品入口");
                new PageHost.IntentBuilder(this, new MyPicBookRecordFragment()).start();
                break;
            case R.id.rl_item_account:
                // 扩展按钮跳转
                Object tag = view.getTag();
                if (tag instanceof UserBean.ExtTabsBean) {
                    UserBean.ExtTabsBean extTab = (UserBean.ExtTabsBean) tag;
                    if (TextUtils.isEmpty(extTab.url)) {
                        return;
                    }
                    // A tab with needLogin 1 gets 16 | 2 = 18 as its flags; any other value gives
                    // 0 | 2 = 2.
                    int flag = extTab.needLogin == 1 ? 16 : 0;
                    new PageHost.IntentBuilder(this, new WebFragment()).put("url", extTab.url).put("flags", flag | 2).start();
                }
                break;
            case R.id.mTvEyeProtection:
                Logger2.onEvent(EMPTY_STRING, "");
                new PageHost.IntentBuilder(this, new EyeProtectionFragment()).start();
                break;
            case R.id.view_error:
                // Removes the overlay before reloading so that a new failure rebuilds it from
                // scratch.
                hideError();
                loadUserInfo(true);
                break;
            case R.id.rl_user_name:
                new PageHost.IntentBuilder(this, new UserInfoFragment()).start();
                break;
            case R.id.mRlAccountBind:
                //绑定
                SecondAct.gotoFrag(rootView.getContext(), 17000);
                break;
            case R.id.mTvWealth:
                new PageHost.IntentBuilder(this, new ParentModeFragment()).put("type", 6).start();
                break;
            case R.id.mTvCheckDevice:
                Logger2.onEvent("", "");
                startActivity(new Intent(this.rootView.getContext(), CheckPermissionsAct.class));
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public boolean onHttpOK(String response, BaseResponse ex) {
        int what = ex.code;
        hideLoading();
        if (what == REQUEST_CODE_USER_INFO) {
            UserBean oldUser = PrefKeys.UserSession.getCurrentUser();
            userBean = ex.getBean(UserBean.class, new String[]{"data"});
            PrefKeys.UserSession.saveUser(userBean);
            //保存信息
            if (oldUser != null && userBean != null && oldUser.isBuy != userBean.isBuy) {
                sendEvent(5101, userBean.isBuy, null);
            }
            bindUserInfo(userBean);
        }
        return false;
    }

    /**
     * A value of 1 shows the animated ask-flag GIF, reusing the existing drawable if there is one;
     * any other value frees the GIF and shows the static icon.
     */
    private void showFlagGif(int showFlag) {
        if (showFlag == 1) {
            if (flagGif == null) {
                flagGif = new GifDrawable();
            }
            flagGif.openGif(flagImage.getResources(), R.drawable.gif_ask_flag);
            flagImage.setImageDrawable(flagGif);
        } else {
            if (flagGif != null) {
                flagGif.recycle();
                flagGif = null;
            }
            flagImage.setImageResource(R.drawable.icon_flag);
        }
    }

    /**
     * Fills every view from the loaded user and makes the content visible. Role picks the branch:
     * teachers get the help row and no badge; other in-system users get the flag GIF, VIP badge
     * and extension tabs. Outside-system non-teachers skip both branches, so those views keep
     * their earlier state.
     */
    private void bindUserInfo(UserBean userBean) {
        if (rootView == null) {
            return;
        }
        if (userBean == null) {
            showError(1);
            return;
        }
        // Counts above 9999 are shown in ten-thousands with one decimal: a star count of 12345
        // becomes 1.2345, formatted as "1.2". Counts of 9999 or less show as whole numbers.
        DecimalFormat format = new DecimalFormat("0.0");
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_root, View.VISIBLE);
        // 头像
        UserBean.updateAvatar(userBean.avatar, accountPhoto, photoBgView);
        // 微信绑定
        wxBindIcon.setImageResource(userBean.wxIsBind ? R.drawable.ic_weixin5 : R.drawable.ic_weixin6);
        // 手机绑定
        phoneBindIcon.setImageResource(TextUtils.isEmpty(userBean.mobile) ? R.drawable.ic_mobile6 : R.drawable.ic_mobile5);
        // 学校
        schoolView.setText(userBean.school);
        nickNameView.setText(userBean.nickName);
        // 热线
        if (TextUtils.isEmpty(userBean.customer)) {
            hotLineText.setText(R.string.hotline);
        } else {
            hotLineText.setText(userBean.customer);
        }
        // 星
        UserBean.StarNumBean starNumBean = userBean.stat;
        if (starNumBean != null) {
            starText.setText(starNumBean.star > 9999 ? format.format(starNumBean.star / 10000.0) + EMPTY_STRING : starNumBean.star + EMPTY_STRING);
            redFlagText.setText(starNumBean.redFlag > 9999 ? format.format(starNumBean.redFlag / 10000.0) + EMPTY_STRING : starNumBean.redFlag + EMPTY_STRING);
            // Caches the shown red-flag count under the key pollRedFlag compares with, so only
            // flags gained after this display raise event 1913.
            ConfigStore.PrefsStore.putInt("flagNum", "flagNum", starNumBean.redFlag);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_flag_num, View.VISIBLE);
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_flag_num, View.GONE);
        }
        // The teacher branch hides the flag counts even when stats are present, undoing the
        // visibility set just above.
        if ("teacher".equals(userBean.role)) {
            // 教师
            // 红旗
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_flag_num, View.GONE);
            // 教师帮助
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_tea_help, View.VISIBLE);
            // vip
            userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            userNameView.setText(userBean.realName);
        } else if (!UserBean.isOutSideSystem()) {
            // 更新回答问题状态
            showFlagGif(userBean.askRedFlag);
            // 教师帮助
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_tea_help, View.GONE);
            // vip
            int isBuy = userBean.isBuy == 1 ? R.drawable.icon_vip : 0;
            userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, isBuy, 0);
            userNameView.setText(userBean.realName);
            // 扩展按钮
            for (int j = contentLayout.getChildCount() - 1; j >= 0; j--) {
                if (contentLayout.getChildAt(j).getTag() instanceof UserBean.ExtTabsBean) {
                    contentLayout.removeViewAt(j);
                }
            }
            if (userBean.extTabs != null) {
                int size = userBean.extTabs.size();
                for (int j = 0; j < size; j++) {
                    UserBean.ExtTabsBean extTabsBean = userBean.extTabs.get(j);
                    // The outer row view and its clickable child are both tagged. The outer tag is
                    // what the removal loop finds among contentLayout's direct children. The inner
                    // tag is what onClick reads for rl_item_account.
                    View view = getActivity().getLayoutInflater().inflate(R.layout.item_account_frg, null);
                    View parent = view.findViewById(R.id.rl_item_account);
                    TextView titleView = (TextView) view.findViewById(R.id.tv_item_title);
                    TextView lineTag = (TextView) view.findViewById(R.id.tv_item_tag);
                    view.findViewById(R.id.tv_item_line);
                    titleView.setText(extTabsBean.name);
                    lineTag.setText(extTabsBean.tag);
                    parent.setTag(extTabsBean);
                    view.setTag(extTabsBean);
                    parent.setOnClickListener(this);
                    contentLayout.addView(view);
                    ViewHelper.ViewUtil.setClickListener(rootView, R.id.rl_item_account, this);
                }
            }
        }
        // 用户ID
        userIdView.setText("" + userBean.uid);
        // 绘本配音
        worksView.setText(userBean.myPicRecordNum + EMPTY_STRING);
        // 绘本vip
        if (userBean.vipStatus == 0) {
            vipIcon.setVisibility(View.INVISIBLE);
        } else {
            vipIcon.setVisibility(View.VISIBLE);
            vipIcon.setImageResource(userBean.vipStatus == 1 ?
                    R.drawable.ic_picbook_vip : R.drawable.ic_picbook_vip_timeout);
        }

        // 防沉迷时间
        updateEyeProtectionTime();
    }

    /**
     * 更新防沉迷时间
     */
    private void updateEyeProtectionTime() {
        int time = ConfigStore.PrefsStore.getInt("AntAddiction_maxtime", "AntAddiction_maxtime");
        if (time == 0) {
            time = 50;
        }
        ViewHelper.ViewUtil.setText(rootView, R.id.mTvEyeProtectionTime, time == -1 ? EMPTY_STRING : (time + EMPTY_STRING));
    }

    @Override
    public void onHttpError(int what, int status, String callbackData, Throwable ex) {
        hideLoading();
        if (what == REQUEST_CODE_USER_INFO) {
            if (userBean == null) {
                showError(1);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Closes the fragment and returns true so the host does not handle the back press again.
        close(true);
        return true;
    }

    @Override
    public void onDestroy() {
        // Frees the GIF if one is still held before the base class tears down.
        if (flagGif != null) {
            flagGif.recycle();
        }
        super.onDestroy();
    }

    /**
     * 延迟查询红旗数量
     */
    public static void pollRedFlag() {
        BackgroundThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpRequest request = new HttpRequest();
                request.setCallback(new HttpRequest.HttpOkListener() {
                    @Override
                    public boolean onHttpOK(String response, BaseResponse ex) {
                        UserBean userBean = ex.getBean(UserBean.class, new String[]{"data"});
                        if (userBean != null) {
                            PrefKeys.UserSession.saveUser(userBean);
                            int redFlag = userBean.stat != null ? userBean.stat.redFlag : 0;
                            int cacheRedFlag = ConfigStore.PrefsStore.getInt("flagNum", "flagNum").intValue();
                            if (redFlag > cacheRedFlag) {
                                // 获得红旗通知
                                EventCenter.send(1913, redFlag, null);
                                ConfigStore.PrefsStore.putInt("flagNum", "flagNum", redFlag);
                            }
                        }
                        return true;
                    }
                });
                request.setUrl(ApiUrls.USER_INFO_URL).send((Object) null);
            }
        }, 15 * 1000);
    }
}
