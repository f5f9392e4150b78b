/*
 * Shows the signed-in user's masked mobile number and WeChat binding state, and lets the user bind
 * WeChat, start unbinding, or change the number. Binding goes through authorizeWeixin, which asks
 * UMShareAPI for platform info through a static AuthListenerWrapper. Its callbacks reach
 * onComplete, which posts the openid and access token to the bind API. A successful bind triggers
 * fetchUserInfo, whose response is saved to the user session and drawn by refreshViews.
 * loginState, onResume and a delayed REQUEST_WEIXIN_RESUME message hide the loading indicator when
 * no auth callback arrives after returning to the page.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.register.CheckMobileFragment;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/***
 * 账号管理
 */
public class AccountManagerFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback,UMAuthListener {
    public static final String LOG_TAG = "";

    //请求码
    public static final int REQUEST_BASE = 17000;
    /**
     * Each code is REQUEST_BASE plus an offset and serves as an HTTP request code, a message code
     * or a dialog id, so each must stay distinct within this page.
     */
    public static final int REQUEST_WEIXIN_RESUME = REQUEST_BASE + 1;
    public static final int REQUEST_WEIXIN_BIND = REQUEST_BASE + 2;
    public static final int REQUEST_USER_INFO = REQUEST_BASE + 3;
    public static final int REQUEST_REFRESH = REQUEST_BASE + 4;
    public static final int REQUEST_SYNC = REQUEST_BASE + 5;
    public static final int REQUEST_DIALOG_CANCEL = REQUEST_BASE + 6;

    private UMShareAPI shareApi;
    /**
     * Static, so one wrapper outlives fragment instances. authorizeWeixin points its delegate at
     * the current fragment, and onDestroy clears it.
     */
    private static AuthListenerWrapper authListener;
    private UserBean user;
    /**
     * Moves from 0 to 1 in authorizeWeixin and from 1 to 2 in onResume. It returns to 0 through
     * the resume message or cancelAuth.
     */
    private int loginState = 0;//0初始状态 1授权中 2授权返回
    private String openId;
    private String accessToken;

    private CustomTextView mobileText;
    private CustomTextView wxText;
    private ImageView wxIcon;
    private CustomButton wxButton;

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a recreated view reuses it and the setup below runs once
        // per fragment instance.
        if (rootView == null) {
            rootView = li.inflate(R.layout.frg_account_manager, null);

            setPageName("");
            setTitleText("");

            bindViews();

            loadUser();
        }
        return rootView;
    }

    private void bindViews() {
        mobileText = (CustomTextView) findView(R.id.mTvMobile);
        wxText = (CustomTextView) findView(R.id.mTvWX);
        wxIcon = (ImageView) findView(R.id.mIvWX);
        wxButton = (CustomButton) findView(R.id.mBtnWX);
    }

    private void loadUser() {
        // Registered before the null check, so refresh events are handled even when no cached user
        // exists.
        registerEvent(REQUEST_REFRESH);
        user = PrefKeys.UserSession.getCurrentUser();//加载本地缓存的用户信息
        if (user==null){
            return;
        } else{
            refreshViews();
        }
    }

    private void refreshViews() {
        // Runs only after user has been set, either from the session cache or from the user-info
        // response.
        wxIcon.setImageResource(user.wxIsBind? R.drawable.ic_weixin2: R.drawable.ic_weixin_gray);
        mobileText.setText(maskMobile(user.mobile));
        wxButton.setBackgroundResource(user.wxIsBind?R.drawable.selector_gray_btn:R.drawable.selector_green_btn);
        wxButton.setText(user.wxIsBind?"":"");
        wxText.setText(user.wxIsBind?"":"");
    }

    /**
     * Keeps the first three characters and everything from index 7 on, and puts four asterisks in
     * between: 12345678901 becomes 123****8901. Null or empty input returns null.
     */
    public String maskMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }
        StringBuilder s = new StringBuilder(mobile);
        s.delete(3, 7).insert(3, "****");
        return s.toString();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.left://返回
                Logger2.onEvent("", "");
                close(true);
                break;
            case R.id.mBtnWX://点击微信按钮
                Logger2.onEvent("", "");
                // Clicks that come before a user is loaded are ignored.
                if (null == user) {
                    return;
                }
                if (user.wxIsBind) {
                    if (!NetUtil.checkNet(getActivity())) {
                        showToast("没有连接网络,无法解绑");
                        return;
                    }
                    showUnbindDialog();
                } else {
                    if (!NetUtil.checkNet(getActivity())) {
                        showToast("没有连接网络,无法绑定");
                        return;
                    }
                    startWeixinLogin();
                }
                break;
            case R.id.mBtnMobileChange://手机号换绑
                Logger2.onEvent("", "");
                if (null == user) {
                    return;
                }
                if (!NetUtil.checkNet(getActivity())) {
                    showToast("没有连接网络,无法更换手机号");
                    return;
                }
                new PageHost.IntentBuilder(this,new CheckMobileFragment())
                        .put("type", 8)
                        .put("data", user.mobile)
                        .start();
                break;
            // The unbind dialog's cancel button closes the dialog and then opens the verification
            // page with type 7. The ok button only closes it.
            case R.id.mBtnCancel:
                dismissDialog(REQUEST_DIALOG_CANCEL);
                requestMobileCancel();
                break;
            case R.id.mBtnOk:
                dismissDialog(REQUEST_DIALOG_CANCEL);
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onMessage(int requestCode, int resultcode, Object obj) {
        switch (requestCode) {
            //授权返回后重置授权状态
            case REQUEST_WEIXIN_RESUME:
                // Arrives 2000 ms after onResume unless cancelAuth removed it first, so the
                // loading indicator does not stay up when no auth callback comes.
                loginState = 0;
                hideLoading();
                break;

            //定时刷新微信绑定状态
            case REQUEST_REFRESH:
                // A refresh event with resultcode 0 is sent again with resultcode 1 after 500 ms.
                // The user-info fetch, with loading shown, happens on that second pass.
                if (resultcode==0) {
                    sendMessage(REQUEST_REFRESH, 1, null, 500);
                } else {
                    fetchUserInfo(true);
                }
                break;
            default:
                super.onMessage(requestCode, resultcode,obj);
                break;
        }

    }

    public void startWeixinLogin() {
        // Authorization is tried only when Logger2 reports WeChat as installed; otherwise a toast
        // is shown.
        if (Logger2.isWeixinInstalled(rootView.getContext())) {
            authorizeWeixin(SHARE_MEDIA.WEIXIN);
        } else {
            showToast("");
        }
    }

    public void requestMobileCancel() {
        if (user == null) {
            return;
        }
        new PageHost.IntentBuilder(this, new CheckMobileFragment())
                .put("type", 7)
                .put("data", user.mobile)
                .start();
    }

    private void authorizeWeixin(SHARE_MEDIA media) {
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_exception2);
            return;
        }

        // initShareApi must run before setDelegate because it creates authListener on first use.
        // loginState is set to 1 so that onResume can detect the return from the auth screen.
        showLoading(true);
        initShareApi();
        loginState = 1;
        authListener.setDelegate(this);
        shareApi.getPlatformInfo(getActivity(), media, authListener);
    }


    private void initShareApi() {
        if (shareApi != null) {
            return;
        }
        // Created once per fragment. The static wrapper is created only if no earlier instance
        // made it, and it starts out bound to this fragment.
        shareApi = Logger2.share(this, 0).getShareApi();
        if (authListener == null) {
            authListener = new AuthListenerWrapper(this);
        }
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {

    }

    public static class AuthListenerWrapper implements UMAuthListener {
        private UMAuthListener delegate;

        public AuthListenerWrapper(UMAuthListener authListener) {
            delegate = authListener;
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Callbacks whose action equals 1 are dropped here and in the other two callbacks.
            // Every other action is passed to the current delegate, if there is one.
            if (action == 1) {
                return;
            }
            if (delegate != null) {
                delegate.onComplete(platform, action, data);
            }

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            if (action == 1) {
                return;
            }
            if (delegate != null) {
                delegate.onError(platform, action, t);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            if (action == 1) {
                return;
            }
            if (delegate != null) {
                delegate.onCancel(platform, action);
            }
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        /**
         * Called before each authorization, so callbacks reach the fragment that started it.
         */
        public void setDelegate(UMAuthListener delegate) {
            this.delegate = delegate;
        }
    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        // Reads the openid and access_token keys from the SDK result map. Both must be non-empty;
        // otherwise loading is hidden here and no bind is sent.
        openId = data.get("openid");
        accessToken = data.get("access_token");
        log("微信登录成功 >>> openid="+openId);
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken)) {
            showToast("");
            hideLoading();
            return;
        }

        //发起微信绑定请求
        bindWeixin(openId, accessToken);

    }

    @Override
    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        // Error and cancel both reset loginState through cancelAuth, which also removes any
        // pending resume message. Both then clear the stored authorization with deleteOauth, whose
        // callbacks go through the same wrapper.
        showToast("");
        cancelAuth();
        hideLoading();
        shareApi.deleteOauth(getActivity(),platform,authListener);
    }

    @Override
    public void onCancel(SHARE_MEDIA platform, int action) {
        showToast("");
        cancelAuth();
        shareApi.deleteOauth(getActivity(),platform,authListener);
        hideLoading();
    }

    /**
     * Returns true only when an authorization was in progress.
     */
    private boolean cancelAuth() {
        if (loginState != 0) {
            if (loginState == 2) {
                removeMessages(REQUEST_WEIXIN_RESUME);
            }
            loginState = 0;
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after authorizeWeixin counts. The 2000 ms delay gives an SDK
        // callback the chance to arrive and cancel the reset.
        if (loginState == 1) {
            loginState = 2;
            sendMessage(REQUEST_WEIXIN_RESUME, 0, null, 2000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delegate is cleared only if it still points at this fragment, so a newer instance's
        // delegate is left in place.
        if (authListener != null && authListener.delegate == this) {
            authListener.setDelegate(null);
        }
    }


    //微信绑定
    private void bindWeixin(String openId, String accessToken) {
        // The loading indicator shown in authorizeWeixin stays visible here. It is hidden by
        // onHttpError or after the follow-up user-info response.
        new HttpRequest().setUrl(ApiUrls.WX_BIND_URL)
                .setRequestCode(REQUEST_WEIXIN_BIND)
                .addParam("openId", openId)
                .addParam("accessToken", accessToken)
                .setCallback(this)
                .send(this);
    }

    //获取当前用户信息
    private void fetchUserInfo(boolean bool) {
        if (!NetUtil.checkNet(getActivity())) {
            showToast(getResources().getString(R.string.net_exception)+"");
            return;
        }
        // Passing true shows the loading indicator. The fetch after binding passes false because
        // loading is already showing.
        if (bool){
            showLoading(true);
        }

        HttpRequest request = new HttpRequest().setCallback(this);
        request.setUrl(ApiUrls.USER_INFO_URL);
        request.setRequestCode(REQUEST_USER_INFO);
        request.send(this);
    }


    @Override
    public boolean onHttpOK(String msg, BaseResponse result) {
        // The switch compares result.code with the request codes set in bindWeixin and
        // fetchUserInfo.
        switch (result.code) {
            //微信绑定
            case REQUEST_WEIXIN_BIND:
                log("微信绑定成功");
                showToast(TextUtils.isEmpty(msg)?"微信绑定成功":msg);
                fetchUserInfo(false);
                break;

            //当前用户信息获取
            case REQUEST_USER_INFO:
                // The fetched user replaces the cached one in the session before the views are
                // redrawn.
                user = result.getBean(UserBean.class, "data");
                PrefKeys.UserSession.saveUser(user);
                refreshViews();
                hideLoading();
                break;
        }
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int resultCode, String msg, Throwable error){
        // Loading is hidden for every failed request before the per-request toast.
        hideLoading();
        switch (requestCode){
            //微信绑定
            case REQUEST_WEIXIN_BIND:
                log("");
                showToast(TextUtils.isEmpty(msg)?"":msg);
                break;
            //当前用户信息获取
            case REQUEST_USER_INFO:
                log("获取用户信息失败");
                showToast(TextUtils.isEmpty(msg)?"获取用户信息失败":msg);
                break;
        }
    }

    //微信解绑
    private void showUnbindDialog() {
        View view = View.inflate(rootView.getContext(), R.layout.dialog_double_button,null);
        ViewHelper.ViewUtil.setText(view, R.id.mTvTitle, "");
        // The dialog text uses the masked number already shown in mobileText, not the raw
        // user.mobile.
        ViewHelper.ViewUtil.setText(view, R.id.mTvContent, String.format(getString(R.string.unbind_wx_dlg_content), mobileText.getText().toString().trim()));
        ViewHelper.ViewUtil.setText(view, R.id.mBtnOk, "");
        ViewHelper.ViewUtil.setText(view, R.id.mBtnCancel, "");
        ViewHelper.ViewUtil.setClickListener(view, R.id.mBtnOk, this);
        ViewHelper.ViewUtil.setClickListener(view, R.id.mBtnCancel, this);
        // Ok and cancel clicks arrive in onClick as R.id.mBtnOk and R.id.mBtnCancel.
        showDialog(REQUEST_DIALOG_CANCEL, view, true, R.style.NormalDialog);
    }
}
