/*
 * Registration step that sends a verification code to the phone number passed in the arguments,
 * then submits the phone, password and typed code to the registration endpoint. initData reads
 * "ac" and "pw" from the arguments, and the code field's text watcher switches the next button on
 * and off as the field fills or empties. The requesting flag and a 60-second countdown stop a
 * second code request until the timer finishes or the send request fails. A successful submission
 * schedules a delayed REQUEST_CODE_SUCCESS message, and onMessage handles it by logging in through
 * UserSession with the same credentials.
 */
package com.telnevia.b2s.register;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.ClearableEditHelper;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.ViewHelper.ViewUtil;

/**
 * Both network requests report back through onHttpOK and onHttpError, which tell them apart by
 * request code.
 */
public class CheckCodeFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes
{
    private static final String PAGE_NAME = "注册页";
    /**
     * Codes in the 14400 block: REQUEST_GET_CODE and REQUEST_SUBMIT_CODE tag the HTTP requests,
     * REQUEST_CODE_SUCCESS tags the delayed message, and REQUEST_DIALOG_CANCEL identifies the
     * dialogs.
     */
    public static final int REQUEST_START = 14400;
    public static final int REQUEST_DIALOG_CANCEL = 14401;
    public static final int REQUEST_GET_CODE = 14402;
    public static final int REQUEST_SUBMIT_CODE = 14403;
    public static final int REQUEST_CODE_SUCCESS = 14404;
    /**
     * A 100 ms tick keeps the seconds label current; with integer division, 59,950 ms remaining
     * shows "59s".
     */
    private static final long TICK_INTERVAL_MS = 100;
    private static final long COUNTDOWN_MS = 60 * 1000;
    private ClearableEditHelper codeInput;
    private CustomButton btnNext, btnTime;
    private CustomTextView tvPhone;
    private CountDownTimer countDownTimer;
    /**
     * Set when a code request starts; only the countdown's onFinish or a failed network check
     * clears it.
     */
    private boolean requesting = false;
    private String phone; // 手机号
    private String password; // 密码
    private UserSession registerTask;
    private View mobileDialogView;// 错误对话框
    private CustomTextView tvDialogTitle, tvDialogContent; // 错误对话框
    private View codeDialogView; // 验证手机弹框
    private CustomTextView tvCodePhone;
    private ClickThrottle clickGuard = new ClickThrottle();

    public CheckCodeFragment() {
        super();
        // The watcher is subclassed so that every edit re-evaluates whether the next button may be
        // used.
        this.codeInput = new ClearableEditHelper()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                super.afterTextChanged(s);
                refreshNextButton();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and initialised only once per fragment instance, so the entry event
        // is logged once and later calls reuse the same rootView.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frg_openregister_checkcode, null);
            Logger2.onEvent(PAGE_NAME, "进入");
            initViews();
            initData();
        }
        return rootView;
    }

    /**
     * 初始化View
     */
    private void initViews()
    {
        setPageName("获取验证码");
        initTitleBar();
        setTitle((Object) "获取验证码");
        // The field must be bound here, before initData calls refreshNextButton, which reads it.
        this.codeInput.bind(rootView, R.id.mEdCode, R.id.mIvCodeX);
        btnNext = (CustomButton) findView(R.id.mBtnNext);
        tvPhone = (CustomTextView) findView(R.id.mTvPhone);
        btnTime = (CustomButton) findView(R.id.mBtnTime);
    }

    private void initData()
    {
        Bundle bdl = getArguments();
        if (null != bdl)
        {
            // Without arguments, phone and password stay null and are sent that way.
            phone = bdl.getString("ac");
            password = bdl.getString("pw");
        }

        // This session object is used later in onMessage to log in after registration succeeds.
        registerTask = new UserSession(rootView.getContext());

        tvPhone.setText(phone);
        refreshNextButton();
    }

    private void refreshNextButton()
    {
        boolean noCheckCode = this.codeInput.isEmpty();
        setNextDisabled(noCheckCode);
    }

    /**
     * Disabling also removes the listener, so taps on mBtnNext never reach onClick while the code
     * field is empty.
     */
    private void setNextDisabled(boolean disable)
    {
        if (disable)
        {
            btnNext.setBackgroundResource(R.drawable.btn_rectangle_gray_b0b0b0);
            btnNext.setOnClickListener(null);
            btnNext.setClickable(false);
        }
        else
        {
            btnNext.setBackgroundResource(R.drawable.selector_green_btn);
            btnNext.setOnClickListener(this);
            btnNext.setClickable(true);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Rapid repeat taps are dropped before any dispatch, so double taps cannot send duplicate
        // requests.
        if (clickGuard.isFastClick())
            return;
        switch (v.getId())
        {
            case R.id.left:
                Logger2.onEvent(PAGE_NAME, "返回");
                close(true);
                break;

            case R.id.mBtnCancel: // 取消
                dismissDialog(REQUEST_DIALOG_CANCEL);
                break;
            // Confirming the phone dialog closes it first and then asks for a code.
            case R.id.mBtnOk: // 确定电话
                dismissDialog(REQUEST_DIALOG_CANCEL);
                requestCheckCode();
                break;

            case R.id.mBtnTime:
                Logger2.onEvent(PAGE_NAME, "获取验证码");
                requestCheckCode();
                break;

            case R.id.mBtnNext:
                Logger2.onEvent(PAGE_NAME, "下一步");
                submitRegister();
                break;
            default:
                super.onClick(v);
                break;
        }
    }


    /**
     * 获取验证码
     */
    private void requestCheckCode()
    {
        // While a request or its countdown is active, further taps on the time button do nothing.
        if (this.requesting)
        {
            return;
        }
        this.requesting = true;
        if (rootView == null)
            return;
        if (!NetUtil.checkNet(rootView.getContext()))
        {
            this.requesting = false;
            showToast(Integer.valueOf(R.string.net_exception));
            return;
        }
        showLoading(true);

        new HttpRequest()
                .setCallback(this)
                .setRequestCode(REQUEST_GET_CODE)
                .addParam("mobile", phone)
                .setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).send((Object) this);
        // The countdown starts as soon as the request is sent, not when it succeeds; onHttpError
        // resets it if the send fails.
        startCountDown(COUNTDOWN_MS);
    }

    private void submitRegister()
    {
        if (rootView == null)
            return;
        if (!NetUtil.checkNet(rootView.getContext()))
        {
            showToast(Integer.valueOf(R.string.net_exception));
            return;
        }
        String codecontent = this.codeInput.getText();
        showLoading(true);
        HttpRequest request = new HttpRequest().setCallback(this).setRequestCode(REQUEST_SUBMIT_CODE);
        request.addParam("mobile", phone).addParam("password", password).addParam("code", codecontent);
        request.setUrl(ApiUrls.DO_HAWO_REG_URL).send((Object) this);
    }

    /**
     * 开始倒计时
     *
     */
    public void startCountDown(long totalTime)
    {
        btnTime.setBackgroundResource(R.drawable.btn_rectangle_gray9);
        btnTime.setTextColor(0xff999999);

        // onTick rewrites the label with the whole seconds left, and onFinish restores the
        // button's look and clears requesting so a new code can be requested.
        countDownTimer = new CountDownTimer(totalTime, TICK_INTERVAL_MS)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // For example, 45,300 ms remaining shows "45s".
                btnTime.setText((millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish()
            {
                btnTime.setEnabled(true);
                btnTime.setText(R.string.refresh_checkNum);
                btnTime.setBackgroundResource(R.drawable.btn_rectangle_green1);
                btnTime.setTextColor(0xff56cc42);
                requesting = false;
            }
        }.start();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling stops tick callbacks from touching the button after the fragment is
        // destroyed.
        if (null != countDownTimer)
        {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onHttpOK(String jsonResult, BaseResponse response)
    {

        // The response's code is matched against the request constants; the submit branch does not
        // hide the loading indicator, so it stays visible through the delay and the login.
        switch (response.code)
        {

            case REQUEST_GET_CODE:
                hideLoading();
                showToast("获取验证码成功");
                break;

            case REQUEST_SUBMIT_CODE:
                // The success handling runs in onMessage about 2000 ms later.
                sendMessage(REQUEST_CODE_SUCCESS, 0, null, 2000);
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errCode, String errAlert, Throwable errJson)
    {
        hideLoading();
        switch (requestCode)
        {
            case REQUEST_GET_CODE:
                showToast(TextUtils.isEmpty(errAlert) ? "获取验证码失败" : errAlert);

                // The timer is cancelled and onFinish is called directly, so the button resets and
                // requesting clears at once, letting the user retry without waiting.
                if (null != this.countDownTimer)
                {
                    this.countDownTimer.cancel();
                    this.countDownTimer.onFinish();
                }
                break;

            case REQUEST_SUBMIT_CODE:
                showToast(TextUtils.isEmpty(errAlert) ? "提交失败" : errAlert);
                break;

            default:
                break;
        }
    }

    /**
     * 错误对话框
     */
    private void showErrorDialog(String message)
    {
        // The dialog view is inflated on first use and reused after that; only its text is
        // refreshed.
        if (mobileDialogView == null)
        {
            mobileDialogView = View.inflate(rootView.getContext(), R.layout.dialog_openreg, null);
            tvDialogTitle = (CustomTextView) mobileDialogView.findViewById(R.id.mTvTitle);
            tvDialogContent = (CustomTextView) mobileDialogView.findViewById(R.id.mTvContent);
            ViewUtil.setClickListener(mobileDialogView, R.id.mBtnConfirm, this);
        }
        tvDialogTitle.setText("");
        tvDialogContent.setText(message);
        showDialog(REQUEST_DIALOG_CANCEL, mobileDialogView, true, R.style.NormalDialog);
    }

    /**
     * 显示手机错误对话框
     */
    private void showMobileDialog()
    {
        if (codeDialogView == null)
        {
            codeDialogView = View.inflate(rootView.getContext(), R.layout.dialog_openreg_mobile, null);
            tvCodePhone = (CustomTextView) codeDialogView.findViewById(R.id.mTvCodePhone);
            ViewUtil.setClickListener(codeDialogView, R.id.mBtnCancel, this);
            ViewUtil.setClickListener(codeDialogView, R.id.mBtnConfirm, this);
        }
        // The phone is set on each showing, so the dialog always shows the current number.
        tvCodePhone.setText(phone);
        showDialog(REQUEST_DIALOG_CANCEL, codeDialogView, true, R.style.NormalDialog);
    }


    @Override
    public void onMessage(int requestCode, int resultCode, Object obj)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SUCCESS:
                // The session is flagged as coming from registration and reports back to this
                // fragment before logging in with the phone and password from the arguments.
                registerTask.fromRegister = true;
                registerTask.setListener(this);
                registerTask.login(phone, password);
                break;
        }
        // super is called for every message, including after a successful registration.
        super.onMessage(requestCode, resultCode, obj);
    }
}
