/*
 * Collects password, Chinese name, nickname and gender to finish a registration or fill in an
 * existing user's details, then submits them and logs the user in. The "type" argument picks the
 * mode: 0 and 2 send the form with the Register passed as "data" (2 also needs a Chinese name),
 * and 1 sends a LoginBean's account to a separate endpoint. Each text watcher and gender tap
 * re-runs refreshCompleteState, which enables or disables the complete button, so onClick only
 * reaches a submit while the required fields look filled. On success the HTTP callback starts a
 * UserSession login with this fragment as its listener.
 */
package com.telnevia.b2s.register;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.LoginBean;
import com.telnevia.b2s.bean.register.Register;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.ClearableEditHelper;
import com.telnevia.b2s.view.CustomButton;
import com.gardenor.afast.utils.NetUtil;

/***
 * 注册信息填写
 */
public class RegisterInfoFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {
    /**
     * Registration data from the "data" argument for types 0 and 2; it supplies the class label,
     * extData, phone number and the oldUser flag.
     */
    private Register registerInfo;
    /**
     * Login data from the "data" argument for type 1; its account, pwd and role feed the request
     * and the follow-up login.
     */
    private LoginBean loginBean;
    private TextView maleText;
    private TextView femaleText;
    private CustomButton completeButton;
    /**
     * Mode read from the "type" argument; it drives visibility, button enabling, which submit runs
     * and how the response is handled.
     */
    private int type;
    /**
     * Set only by the gender taps; while empty or null it keeps the complete button disabled and
     * stops both submits.
     */
    private String gender;
    private String hintText = "";
    /**
     * True for type 1, or for types 0 and 2 when registerInfo.oldUser is 1; then the password is
     * neither required nor sent.
     */
    private boolean isOldUser = false;

    /**
     * Keeps the password sent with the register request so the success handler can log in with the
     * same value.
     */
    private String password = "";

    public static final int REQUEST_START = 1700;
    public static final int REQUEST_SUBMIT_INFO = 1701;
    public static final int REQUEST_REGISTER = 1702;

    /**
     * Each watcher keeps the clear helper's own handling through super and then re-evaluates
     * whether the complete button can be enabled.
     */
    private ClearableEditHelper passwordWatcher = new ClearableEditHelper() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            refreshCompleteState();
        }
    };
    private ClearableEditHelper nicknameWatcher = new ClearableEditHelper() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            refreshCompleteState();
        }
    };
    private ClearableEditHelper chineseNameWatcher = new ClearableEditHelper() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            refreshCompleteState();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates and initialises only once; later calls return the cached view with its current
        // field state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_reg_setuser, null);
            setPageName("注册流程setp4_补全用户信息/老师填充信息");
            setTitleText("");
            initTitleBar();
            initViews();
            // Runs after initViews because the refreshCompleteState call at its end needs
            // completeButton.
            initArguments();
        }

        return rootView;
    }

    private void initViews() {
        maleText = (TextView) findView(R.id.mTvMan);
        femaleText = (TextView) findView(R.id.mTvWoman);

        completeButton = (CustomButton) findView(R.id.mBtnCom);
    }

    private void initArguments() {
        Bundle bundle = getArguments();
        // Without arguments the watchers are never bound and the button keeps whatever state the
        // layout gives it.
        if (bundle == null) return;

        passwordWatcher.bind(rootView, R.id.mEdPw, R.id.mIvPwX);
        chineseNameWatcher.bind(rootView, R.id.mEdCn, R.id.mIvCnX);
        nicknameWatcher.bind(rootView, R.id.mEdEn, R.id.mIvEnX);

        // 0、2: 注册信息(2 时需填写中文名); 1: 老用户补全信息
        type = bundle.getInt("type", 0);
        // Types other than 0, 1 and 2 only reach refreshCompleteState, which changes nothing for
        // them.
        if (type == 0 || type == 2) {
            applyRegisterInfo(type, bundle);
        } else if (type == 1) {
            isOldUser = true;
            loginBean = (LoginBean) bundle.getSerializable("data");
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_hint, View.GONE);
            // 老用户去掉密码设置
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_pw, View.GONE);
            // 去掉班级信息
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvClass, View.GONE);
            // 中文名为必填
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_cn, View.VISIBLE);
        }
        // 初始化完信息后执行
        refreshCompleteState();
    }

    private void applyRegisterInfo(int type, Bundle bundle) {
        // Only type 2 shows the Chinese name row; type 0 hides it, and the same type later decides
        // whether realName is checked and sent.
        int visible = (type == 2) ? View.VISIBLE : View.GONE;

        // 根据注册类型，真实姓名隐藏或显示(type 为 2 时显示)
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_cn, visible);

        registerInfo = (Register) bundle.getSerializable("data");
        // With no Register in the arguments the class label and old-user handling are skipped, and
        // submitRegisterInfo later refuses to send.
        if (registerInfo == null) {
            return;
        }
        Register.Classes classInfo = registerInfo.classInfo;

        if (classInfo != null) {
            // The label is school name + class name, plus "-" and registerInfo.name when that is
            // non-empty; school "A", class "B", name "C" gives "AB-C".
            String className = TextUtils.isEmpty(registerInfo.name) ? "" : "-" + registerInfo.name;
            ViewHelper.ViewUtil.setText(rootView, R.id.mTvClass, registerInfo.school.name + ""
                    + classInfo.name + className);
        }

        // oldUser == 1 switches the registration into old-user mode, which removes the password
        // step from both the form and the request.
        if (registerInfo.oldUser == 1) {
            hintText = "老用户补充信息";
            isOldUser = true;
            // 老用户去掉密码设置
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_hint, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_pw, View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvMan:
                Logger2.onEvent(hintText, "");
                // The two selected states are set opposite each other, so only one gender view
                // shows as chosen after a tap.
                maleText.setSelected(true);
                femaleText.setSelected(false);
                gender = "";
                refreshCompleteState();
                break;
            case R.id.mTvWoman:
                Logger2.onEvent(hintText, "");
                maleText.setSelected(false);
                femaleText.setSelected(true);
                gender = "woman";
                refreshCompleteState();
                break;
            case R.id.mBtnCom:
                Logger2.onEvent(hintText, "");
                // Only reachable while the button is enabled, because setCompleteButtonState
                // removes this click listener otherwise.
                if (type == 0 || type == 2) {
                    submitRegisterInfo();
                } else if (type == 1) {
                    submitOldUserInfo();
                }
                break;
            case R.id.left:
                Logger2.onEvent(hintText, "");
                close(true);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    // 提交老用户，与`submitRegisterInfo`有较多重复
    private void submitOldUserInfo() {
        // Checks run in order: network, Chinese name, nickname, gender; the first failure shows a
        // toast and returns without a request.
        if (!NetUtil.checkNet(getActivity())) {
            showToast(R.string.net_exception);
            return;
        }

        String realName = chineseNameWatcher.getText();
        if (TextUtils.isEmpty(realName)) {
            showToast("请输入中文名");
            return;
        }


        String nickname = nicknameWatcher.getText();
        if (TextUtils.isEmpty(nickname)) {
            showToast("");
            return;
        }

        if (TextUtils.isEmpty(gender)) {
            showToast("");
            return;
        }

        // Hides the keyboard and shows the loading view before sending; both HTTP callbacks call
        // hideLoading.
        setKeyboardVisible(false, null);
        showLoading(true);
        HttpRequest request = new HttpRequest();
        request.setUrl(ApiUrls.TEACHER_ACTIVE_STATUS_URL);
        request.setRequestCode(REQUEST_REGISTER);
        // loginBean comes from the type 1 arguments; this request is tagged REQUEST_REGISTER,
        // which selects the login branch on success.
        request.addParam("mobile", loginBean.account);
        request.addParam("nickName", nickname);
        request.addParam("", gender);
        request.addParam("realName", realName);
        request.setCallback(this);
        request.send(this);
    }

    // 注册提交
    private void submitRegisterInfo() {
        if (!NetUtil.checkNet(getActivity())) {
            showToast(R.string.net_exception);
            return;
        }

        // registerInfo is null when the "data" argument was missing, so there is nothing to
        // submit.
        if (registerInfo == null) {
            log("mRegInfo >>> null");
            return;
        }

        // Reset on every attempt so a value from an earlier try is not reused; for old users it
        // stays null and is not sent.
        password = null;
        //老用户不需要再设置密码
        if (!isOldUser) {
            password = passwordWatcher.getText();
            if (TextUtils.isEmpty(password)) {
                showToast("请输入6位及以上的数字或字母");
                return;
            }
        }

        String realName = "";
        if (type == 2) {
            realName = chineseNameWatcher.getText();
            if (TextUtils.isEmpty(realName)) {
                showToast("请输入中文名");
                return;
            }
        }

        String nickname = nicknameWatcher.getText();
        if (TextUtils.isEmpty(nickname)) {
            showToast("");
            return;
        }

        if (TextUtils.isEmpty(gender)) {
            showToast("请选择学生性别");
            return;
        }

        setKeyboardVisible(false, null);
        showLoading(true);
        HttpRequest request = new HttpRequest();
        request.setUrl(ApiUrls.STUDENT_ACTIVE_URL);
        request.addParam("nickName", nickname);
        request.addParam("", gender);
        request.setRequestCode(REQUEST_SUBMIT_INFO);
        // Forwards registerInfo.extData unchanged with the new user details.
        request.addParam("", registerInfo.extData);
        request.addParam("step", 3);
        if (!isOldUser) {
            request.addParam("password", password);
        }
        if (type == 2) {
            request.addParam("realName", realName);
        }
        request.setCallback(this);
        request.send(this);
    }

    @Override
    public boolean onHttpOK(String action, BaseResponse response) {
        // Clears the loading view before branching so it is hidden on every path.
        hideLoading();

        // Branches on response.code, compared with this class's request-code constants.
        switch (response.code) {
            case REQUEST_SUBMIT_INFO:
                // Old users skip the automatic login: all pages close and the login page opens
                // with the registered phone number.
                if (isOldUser) {
                    closeAllPages();

                    new PageHost.IntentBuilder(this, new LoginFragment())
                            .put("", registerInfo.phoneNum).put("pwDesc", "").start();
                    break;
                }

                // The session needs a Context from rootView; without a view the response is
                // consumed and no login happens.
                if (rootView == null) return true;

                UserSession userSession = new UserSession(rootView.getContext());
                userSession.fromRegister = true;
                userSession.setListener(this);
                // Logs in with the phone number from registerInfo and the password kept by
                // submitRegisterInfo.
                userSession.login(registerInfo.phoneNum, password);
                break;
            case REQUEST_REGISTER:
                userSession = new UserSession(rootView.getContext());
                userSession.fromRegister = true;
                userSession.setListener(this);
                // Logs in with the stored account, password and role of the type 1 user.
                userSession.loginWithType(loginBean.account, loginBean.pwd, UserSession.DEFAULT_LOGIN_TYPE, loginBean.role);
                break;
        }
        return true;
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String action, Throwable error) {
        hideLoading();
        // Only register submissions get special error handling; any other failure just shows the
        // server message.
        if (requestCode == REQUEST_SUBMIT_INFO) {
            switch (errorCode) {
                // For error code 10104 old users go to the login page just as on success, while
                // new users see the message.
                case 10104:
                    // 老用户直接跳转登录页
                    if (isOldUser) {
                        closeAllPages();

                        new PageHost.IntentBuilder(this, new LoginFragment())
                                .put("", registerInfo.phoneNum).put("pwDesc", "").start();
                    } else {
                        showToast(TextUtils.isEmpty(action) ? "" : action);
                    }
                    break;
                default:
                    showToast(TextUtils.isEmpty(action) ? "" : action);

                    break;
            }
        } else {

            showToast(TextUtils.isEmpty(action) ? "" : action);
        }
    }

    /**
     * Fields are checked in priority order: for types 0 and 2 a missing password (new users only)
     * disables first, then a missing Chinese name for type 2, otherwise nickname and gender
     * decide; e.g. type 2, new user, password typed, Chinese name empty gives a disabled button.
     */
    private void refreshCompleteState() {
        if ((type == 0 || type == 2)) {
            if (!isOldUser && passwordWatcher.isEmpty()) {
                setCompleteButtonState(passwordWatcher.isEmpty());
            } else if (type == 2 && chineseNameWatcher.isEmpty()) {
                setCompleteButtonState(chineseNameWatcher.isEmpty());
            } else {
                setCompleteButtonState(nicknameWatcher.isEmpty()
                        || TextUtils.isEmpty(gender));
            }
        } else if (type == 1) { // 老用户, 中文名必填
            setCompleteButtonState(chineseNameWatcher.isEmpty()
                    || nicknameWatcher.isEmpty() || TextUtils.isEmpty(gender));
        }
    }

    /**
     * Disabling also detaches the click listener, so taps on a grey button never reach onClick.
     */
    private void setCompleteButtonState(boolean isEmpty) {
        if (isEmpty) {
            completeButton.setBackgroundResource(R.drawable.btn_rectangle_gray_b0b0b0);
            completeButton.setOnClickListener(null);
            completeButton.setClickable(false);
        } else {
            completeButton.setBackgroundResource(R.drawable.selector_green_btn);
            completeButton.setOnClickListener(this);
            completeButton.setClickable(true);
        }
    }

}
