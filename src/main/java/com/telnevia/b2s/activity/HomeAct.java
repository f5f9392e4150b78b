/*
 * Main entry activity that routes the user between the start, guide, login and main tab screens.
 * onCreate resets app components after a restore, starts the push SDK and registers its receiver,
 * then picks a first fragment from the kFID extra. onNewIntent reads the same extra to log out,
 * re-login, switch role or refresh the main tab. gotoHomeFrag is the shared path to
 * MainTabFragment, and when the activity is not resumed it relaunches itself with kFID 1800, which
 * comes back through one of those two switches. Permission results are rebroadcast through
 * EventCenter.
 */
package com.telnevia.b2s.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.LoginBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.fragment.MainTabFragment;
import com.telnevia.b2s.fragment.StartFragment;
import com.telnevia.b2s.register.RegisterInfoFragment;
import com.telnevia.b2s.register.GuideFragment;
import com.telnevia.b2s.register.LoginFragment;
import com.telnevia.b2s.service.GetuiReceiver;
import com.telnevia.b2s.util.AntiAddictionMonitor;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;

import z.store.ConfigStore;
import app.frame.BaseAct;
import app.frame.SpeechRecorder;
import app.frame.EventCenter;
import app.frame.ActivityStack;

public class HomeAct extends BaseAct implements ListConstants, PrefKeys{

    public static final int AC_REQUEST_PERMISSIONS_RESULT = 20001;
    private static final int FID = 20000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that an activity recreated from saved state gets its
        // application components reset first.
        reApplicationInit(savedInstanceState);
        SpeechRecorder.init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cnt);
        //初始化个推sdk
        PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
        //注册GetuiReceiver消息接收类
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), GetuiReceiver.class);

        mCntId = R.id.scr_cnt;
        AntiAddictionMonitor.resetDailyIfNewDay();
        onEnterCreate(savedInstanceState);
    }

    private void reApplicationInit(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            MainApplication.getInstance().resetComponent();
        }
    }

    protected void onEnterCreate(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            // Defaults to 1000, the plain start screen, when kFID is absent, and values not listed
            // push nothing. For example, 1100 is handled like 1001: the user sees the main tab or
            // the guide depending on login state.
            int fid = intent.getIntExtra("kFID", 1000);
            switch (fid) {
                case -1800:
                    gotoHomeFrag();
                    break;
                case 1100:
                case 1001:
                    onActMsg(1001, null, intent.getIntExtra("type", 0), null);
                    break;
                case 1800: {
                    ConfigStore.ConfigKey config = new ConfigStore.ConfigKey("userinfo");
                    // 1800 is the value gotoHomeFrag and fixOpen relaunch with; with autologin off
                    // the user lands on the start screen instead.
                    boolean isAuto = config.getBoolean("autologin");
                    if (isAuto) {
                        gotoHomeFrag();
                    } else {
                        pushFragment(new StartFragment(), 0);
                    }
                    break;
                }
                case 1000:
                    pushFragment(new StartFragment(), 0);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        super.onClick(view);
    }

    @Override
    public int onActMsg(int nMsg, Object oArg, int nArg1, Object oArg2) {
        switch (nMsg)
        {
            // Message 120 jumps to the main tab; handled and unhandled messages alike return 1.
            case 120:{
                gotoHomeFrag();
            } return 1;

            case 1001:{
                // Logged-in users skip the guide. nArg1 carries the launching intent's type extra,
                // and 1 stacks the login screen over the guide.
                if (PrefKeys.UserSession.isLoggedIn()) {
                    //自动登录
                    autoLogin();
                    gotoHomeFrag();
                    } else {
                        pushFragment(new GuideFragment(), 0);
                        //引导页直接跳转到登陆
                        if (nArg1 == 1) {
                            pushFragment(new LoginFragment(), 2);
                        }
                    }
            }
            return 1;
            default: {
                super.onActMsg(nMsg, oArg, nArg1, oArg2);
            }
        }

        return 1;
    }

    public void gotoHomeFrag() {
        // Fragments are only swapped while resumed; otherwise the activity relaunches itself with
        // kFID 1800, which reaches onNewIntent or onEnterCreate depending on whether this instance
        // is reused.
        if (mIsResume) {
            // 直接跳转
            popAll();
            MainTabFragment mMainTabFragment = new MainTabFragment();
            mMainTabFragment.setArguments(getIntent().getExtras());
            mMainTabFragment.handleArguments(getIntent().getExtras());
            pushFragment(mMainTabFragment, 0);
        } else {
            // 重新启动
            Intent intent = new Intent(HomeAct.this, HomeAct.class);
            intent.putExtra("kFID", 1800);
            startActivity(intent);
        }
    }

    /**
     * 自动登录
     */
    private  void autoLogin(){
        UserSession.setAutoLogin(false);
    }
    private void onLogout() {
        popAll();
        UserSession.logout();
        pushFragment(new GuideFragment(), 0);
    }
    private void onLogin() {
        popAll();
        UserSession.logout();
        pushFragment(new GuideFragment(), 0);
        pushFragment(new LoginFragment(), 2);
    }
    /**
     * Logs out and rebuilds guide, login and RegisterInfoFragment (type 1) with a LoginBean
     * holding the saved account, password and opposite role.
     */
    private void onLoginSelectIdentityFrag(){
        popAll();
        ConfigStore.ConfigKey config = new ConfigStore.ConfigKey("userinfo");
        String phone = config.getString("account");
        String pwd = config.getString("password");
        String role = config.getString("role");

        LoginBean data = new LoginBean();
        data.account = phone;
        data.pwd = pwd;
        // 切换为另一种身份
        if (!TextUtils.isEmpty(role)){
             if (role.equals(UserSession.ROLE_STUDENT)){
                 role = UserSession.ROLE_PARENT;
             }else {
                 role = UserSession.ROLE_STUDENT;
             }
        }
        data.role = role;

        UserSession.logout();
        pushFragment(new GuideFragment(), 0);
        pushFragment(new LoginFragment(), 2);

        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putSerializable("data", data);
        RegisterInfoFragment mLoginFrag = new RegisterInfoFragment();
        mLoginFrag.setArguments(bundle);
        pushFragment(mLoginFrag, 2);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Defaults to 0, which matches no branch, so an intent without kFID changes nothing. 1100
        // logs out to the guide, 1200 logs out and opens login, 7900 switches role, and 1800
        // refreshes or rebuilds the main tab.
        int fid = intent.getIntExtra("kFID", 0);
        if (fid == 1100) {
            onLogout();
        }else if (fid == 1200){
            onLogin();
        }else if (fid == 7900){
            onLoginSelectIdentityFrag();
        }else if (fid == 1800) {
            // Looked up with its class name as the tag; when found, it only receives the new
            // extras instead of the stack being rebuilt.
            MainTabFragment mMainTabFragment = (MainTabFragment) getSupportFragmentManager().findFragmentByTag(MainTabFragment.class.getName());
            if (mMainTabFragment != null) {
                mMainTabFragment.handleArguments(intent.getExtras());
            } else {
                //MainTabFragment未实例化
                this.popAll();
                MainTabFragment mTabFrag = new MainTabFragment();
                mTabFrag.setArguments(intent.getExtras());
                pushFragment(mTabFrag, 0);
            }
        }
    }

    /**
     * HomeAct不存在时重新启动HomeAct。
     * @param context
     * @return 是否进行了修复
     */
    public static boolean fixOpen(Context context) {
        boolean fixed = false;
        // Relaunches with kFID 1800 only when no HomeAct is on the ActivityStack, and returns true
        // just in that case.
        if (null == ActivityStack.instance.findActivity(HomeAct.class)) {
            Intent intent = new Intent(context, HomeAct.class);
            intent.putExtra("kFID", 1800);
            context.startActivity(intent);
            fixed = true;
        }
        return fixed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code reaches EventCenter listeners; the permission names and grant
        // results are not forwarded.
        EventCenter.send(AC_REQUEST_PERMISSIONS_RESULT, requestCode, null);
    }
}
