/*
 * Builds the settings screen, routes every tap through onClick by view id, and reacts to app
 * events delivered to onMessage. On creation it registers two event ids, asks SyncManager for
 * version data and shows the current update state, and a saved config entry may add a time-limited
 * link row. The checkingUpdate flag separates a user-started version check from the passive one,
 * and only a set flag lets a version result show a toast or start the download. Logging out runs
 * in a fixed order: close the dialog, clear downloads, open the home activity and close this page,
 * then cancel notifications and end the session.
 */
package com.telnevia.b2s.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.DebugFragment;
import com.telnevia.b2s.account.DeleteAccountFragment;
import com.telnevia.b2s.account.PrivacyAgreementFragment;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.core.UserSession;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomTextView;

import java.util.ArrayList;

import app.download.DownloadManager;
import app.frame.Logger2;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.http.CookieUtils;
import z.store.ConfigStore;

public class SettingFragment extends BaseTitleFragment {
    /**
     * Id shared by showDialog and dismissDialog, so the logout dialog can be closed from its own
     * buttons.
     */
    public static final int DIALOG_LOGOUT = 1001;
    public static final String SETTING_TITLE = "设置";
    private CustomTextView cleanView;
    private CustomTextView tvUpdate;
    private PopupWindow popupWindow;
    /**
     * Set only by the update button and cleared when a version result with errCode 7 arrives;
     * refreshVersionState reads it.
     */
    private boolean checkingUpdate = false;

    /**
     * First entry parsed from the stored "setting" config; it stays null when that config is
     * missing or empty, and the link click then does nothing.
     */
    private AppVersionBean.ExamineSet examineSet;

    public static final int REQUEST_UPDATE_CHECK = 2300;
    /**
     * Taken from the root view once and reused by logout, goHome and the cache popup, including
     * after the page has been closed.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_setting, null);
            context = rootView.getContext();
            setPageName("设置页面");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        setTitleText(SETTING_TITLE);
        initTitleBar();
        cleanView = findView(R.id.mRlClean);
        tvUpdate = findView(R.id.mTvUpdate);

        if (AppConfig.DEBUG) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlDeBug, View.VISIBLE);
        }
    }

    private void initData() {
        setTitleText(SETTING_TITLE);

        // Events are registered before the version request so that its result can reach onMessage.
        registerEvent(20601);
        registerEvent(20001);
        SyncManager.requestVersion();
        // Shows the cached state right away, and the fresh result arrives later through event
        // 20601.
        refreshVersionState();
        ConfigStore.ConfigKey configKey = new ConfigStore.ConfigKey("app");
        configKey.load();
        String setting = configKey.getString("setting");
        // Each early return leaves the link row as the layout defines it.
        if (TextUtils.isEmpty(setting)) {
            return;
        }
        ArrayList<AppVersionBean.ExamineSet> list = JsonWrapper.parseList(setting,
                AppVersionBean.ExamineSet.class);
        if (list == null || list.size() == 0) {
            return;
        }
        AppVersionBean.ExamineSet examineSet = list.get(0);
        if (examineSet == null) {
            return;
        }
        this.examineSet = examineSet;
        // Times are compared in seconds and the end second itself still counts: endTime 1000 with
        // now 1000 shows the row, but now 1001 does not.
        if (examineSet.endTime >= SyncManager.nowSeconds()) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvDynamic, View.VISIBLE);
            ViewHelper.ViewUtil.setText(rootView, R.id.mTvDynamic, examineSet.name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 注销账号
            case R.id.mRlDelAccount:
                Logger2.onEvent("设置", "注销账号");
                startFragment(new DeleteAccountFragment(), 2);
                break;
            // 确认清除缓存
            case R.id.mBtnConfirm:
                // No break here, so after clearing, control falls through to the cancel case and
                // the popup is dismissed either way.
                clearCache();
            case R.id.mBtnVerCancel:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            // 清除缓存
            case R.id.mRlClean:
                Logger2.onEvent("设置", "清除缓存");
                showCleanPopup();
                break;
            // 遇到问题
            case R.id.mRlHelp:
                Logger2.onEvent("设置", "帮助");
                new PageHost.IntentBuilder(this, new WebFragment())
                        .put("title", "帮助")
                        .put("url", "http://form.mikecrm.com/sbmRZm")
                        .put("flags", 1)
                        .start();
                break;
            // 关于我们
            case R.id.mRlAbout:
                Logger2.onEvent("设置", "关于我们");
                startFragment(new AboutFragment(), 2);
                break;
            // 登出
            case R.id.btn_login_out:
                showLogoutDialog();
                break;

            case R.id.mBtnCancel:
                // 取消登出
                dismissDialog(DIALOG_LOGOUT);
                break;

            case R.id.mBtnOk:
                // 登出
                Logger2.onEvent("设置", "退出登录");
                dismissDialog(DIALOG_LOGOUT);
                // Downloads are cleared before goHome closes this page, and the session logout
                // runs last.
                DownloadManager.getInstance().clear();
                goHome();
                logout();
                break;
            // app更新
            case R.id.mTvUpdate:
                Logger2.onEvent("设置", "检测新版本");
                // Marks this as a user-started check so the coming version result can show a toast
                // or start downloading.
                checkingUpdate = true;
                SyncManager.requestVersion();
                break;
            case R.id.mRlPrivacyAgreement:
                Logger2.onEvent("设置", "隐私协议");
                startFragment(new PrivacyAgreementFragment(), 2);
                break;
            case R.id.mRlAuxiliary:
                Logger2.onEvent("设置", "辅助功能");
                startFragment(new AuxiliaryFragment(), 2);
                break;
            case R.id.mRlDeBug:
                startFragment(new DebugFragment(), 2);
                break;
            case R.id.mRlMsgNotify:
                Logger2.onEvent("设置", "消息通知");
                new PageHost.IntentBuilder(this,
                        new MsgNotifyFragment()).start();
                break;
            case R.id.mTvDynamic:
                if (examineSet == null) return;
                Logger2.onEvent("设置",examineSet.name);
                new PageHost.IntentBuilder(this, new WebFragment())
                        .put("title", examineSet.name)
                        .put("url", examineSet.examineUrl)
                        .start();
                break;
            case R.id.mTvRecommend:
                Logger2.onEvent("设置", "推荐度");
                startFragment(new RecommendFragment(), 2);
                break;
            default:
                Logger2.onEvent("设置", "返回");
                super.onClick(v);
                break;
        }
    }


    private View logoutDialogView;

    /**
     * 确认登出
     */
    private void showLogoutDialog() {
        if (rootView == null) {
            return;
        }
        // The dialog view is inflated once and reused, and its title and listeners are set again
        // on every show.
        if (logoutDialogView == null) {
            logoutDialogView = View.inflate(rootView.getContext(),
                    R.layout.dialog_common_new_two_button, null);
        }
        if (logoutDialogView == null) {
            return;
        }
        ViewHelper.ViewUtil.setText(logoutDialogView, R.id.mTvTitle, "确定退出吗？");
        ViewHelper.ViewUtil.setVisibility(logoutDialogView, R.id.mTvDesc, View.GONE);
        ViewHelper.ViewUtil.setClickListener(logoutDialogView, R.id.mBtnOk, this);
        ViewHelper.ViewUtil.setClickListener(logoutDialogView, R.id.mBtnCancel, this);
        showDialog(DIALOG_LOGOUT, logoutDialogView, true,
                R.style.NormalDialog);
    }

    /**
     * 登出
     */
    private void logout() {
        showLoading(true);

        // 取消所有通知
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app posted before the session logout starts.
        nManager.cancelAll();
        new UserSession(context) {
            @Override
            public void onFinish(int requestId, boolean succ) {
                // Runs whether succ is true or false, so the WebView cookie is reset after any
                // logout result.
                CookieUtils.setWebViewCookie(null, "");
            }
        }.logout();
    }

    private void goHome() {
        if (rootView == null) {
            return;
        }
        // The account component is logged out before HomeAct is started and this page closes.
        MainApplication.getInstance().getComponent().account.logout();
        Intent intent = new Intent(context, HomeAct.class);
        intent.putExtra("kFID", 1100);
        context.startActivity(intent);
        close(true);
    }

    // 清除缓存
    private void showCleanPopup() {
        if (context == null) {
            return;
        }
        // A new content view is built on each show, while the PopupWindow itself is created once
        // and reused.
        View vPopView = View.inflate(context,
                R.layout.pop_version_updata_menu, null);
        ViewHelper.ViewUtil.setText(vPopView, R.id.mBtnConfirm, "清除缓存");
        ViewHelper.ViewUtil.setClickListener(vPopView, R.id.mBtnConfirm, this);
        ViewHelper.ViewUtil.setClickListener(vPopView, R.id.mBtnVerCancel, this);

        // 淡入动画效果
        Animation ani = AnimationUtils.loadAnimation(context,
                R.anim.fade_in);
        vPopView.startAnimation(ani);
        // Tapping the popup's own background dismisses it as well.
        vPopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        if (popupWindow == null) {
            popupWindow = new PopupWindow(context);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // An empty background drawable together with outside touch and focus lets a touch
            // outside the window dismiss it, including on older Android versions that need a
            // background for this.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
        }
        popupWindow.setContentView(vPopView);
        // Shown at the bottom of the root view's window, at full width and height.
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        popupWindow.update();
    }

    private void clearCache() {
        // Deletes the directories one after another on the calling thread, so the toast appears
        // only after every delete call has returned.
        StoragePaths.deleteDir(StoragePaths.getDownloadDir());
        StoragePaths.deleteDir(StoragePaths.getTaskDir());
        StoragePaths.deleteDir(StoragePaths.getAacDir());
        StoragePaths.deleteDir(StoragePaths.getPdfDir());
        StoragePaths.deleteDir(StoragePaths.getVideoDir());
        StoragePaths.deleteDir(StoragePaths.getLogDir());
        StoragePaths.deleteDir(StoragePaths.getPicbooksDir());
        StoragePaths.deleteDir(StoragePaths.getAppraisalDir());
        StoragePaths.deleteDir(StoragePaths.getAppraisalCacheDir());
        // 清除缓存
        StoragePaths.deleteDir(StoragePaths.getCacheFileDir());
        StoragePaths.deleteDir(StoragePaths.getCacheDir());
        StoragePaths.deleteDir(StoragePaths.getClassroomDir());

        StoragePaths.deleteDir(StoragePaths.getPkTaskDir());
        StoragePaths.deleteDir(StoragePaths.getGiftPicbookDir());
        StoragePaths.deleteDir(StoragePaths.getAiCourseDir());
        AppUtils.showToast("清除成功");
    }

    @Override
    public void onMessage(int requestId, int errCode, Object result) {
        switch (requestId) {
            case 20001:
                // Event 20001 starts the download service no matter what checkingUpdate holds.
                HomePopupFragment.startDownloadService();
                break;
            case 20601:
                // Only errCode 7 refreshes the label and clears checkingUpdate; other codes leave
                // a manual check marked as pending.
                if (errCode == 7) {
                    refreshVersionState();
                    checkingUpdate = false;
                }
                break;
            default:
                super.onMessage(requestId, errCode, result);
        }

    }

    private void refreshVersionState() {
        // A non-zero state from getUpdateState(true) is treated as an update being available.
        if (HomePopupFragment.getUpdateState(true) != 0) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvNewVer, View.VISIBLE);
            tvUpdate.setText("更新到最新版本");
            if (checkingUpdate) {
                // When the permission check returns true the method returns without starting the
                // download; when it returns false the download service starts.
                if (PermissionUtil.checkFragmentPermissions(this,
                        new int[]{18937})) {
                    return;
                }
                HomePopupFragment.startDownloadService();
            }
        } else {
            // The toast appears only for a user-started check, while the passive check at startup
            // updates the label silently.
            if (checkingUpdate) {
                showToast("当前已是最新版本");
            }
            tvUpdate.setText("已是最新版本");
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvNewVer, View.INVISIBLE);
        }
    }

}
