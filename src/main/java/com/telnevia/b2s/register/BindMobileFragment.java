/*
 * Collects a mobile number after a third-party login. readArguments copies the login type, openId
 * and access token from the fragment arguments. Each edit of the number updates the submit
 * button's background. A tap validates the number, checks the network, then requests a
 * verification code with category "wx_register". On success it opens CheckMobileFragment, carrying
 * the same login data plus the number; rapid repeat taps are dropped by ClickThrottle.
 */
package com.telnevia.b2s.register;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.ClearableEditHelper;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;

/**
 * 三方登录绑定手机号界面
 * 
 */
public class BindMobileFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback {

	public static final String moduleTag = "ac";
	
	// 发送验证码
	public static final int requestSendCode = 1201;
	
	private static final String loginPageName = "登录页";
	
	public static final int requestBindMobile = 1200;

	
	// 输入框
	private EditText phoneInput;	

	// 提交按钮
	private CustomButton submitButton;
	private CustomTextView titleView, subTitleView;

	private String accessToken, openId;
	private String phoneNumber;
	private int loginType;
	
	
	//点击保护
	private ClickThrottle clickGuard = new ClickThrottle();
	//验证输入手机号
	private ClearableEditHelper phoneWatcher = new ClearableEditHelper() {
		
		// Runs after each edit, so the button look follows the current input length.
		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			updateSubmitState();
		}
		
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.frg_bind_mobile, null);
			setPageName("第三方登录绑定手机号页面");
			bindViews();
			// Called inside the null-rootView branch, so arguments are read only when the view is
			// first built.
			readArguments();
		}
		return rootView;
	}

	
	private void bindViews() {
		phoneWatcher.bind(rootView, R.id.editTxt_nickName, R.id.iv_nickName_x);
		phoneInput = (EditText) findView(R.id.editTxt_nickName);
		submitButton = (CustomButton) findView(R.id.mBtnLogin);
		titleView = (CustomTextView) findView(R.id.mTvTitle);
		subTitleView = (CustomTextView) findView(R.id.mTvSubTitle);
	}

	
	
	private void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			// Type defaults to 5 when absent. With no arguments at all, loginType stays 0 and
			// openId and accessToken stay null, and these are forwarded as they are.
			loginType = args.getInt("type", 5);
			openId = args.getString("openId");
			accessToken = args.getString("accesstoken");
		}
	}
	
	@Override
	public void onClick(View v) {
		// A tap that ClickThrottle counts as too fast is dropped before any branch runs.
		if (clickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();
		switch (id) {
			case R.id.mIvClose:
				// 直接点击返回
				Logger2.onEvent(loginPageName, "返回");
				close(true);
				break;
			case R.id.mBtnLogin:
				// 绑定手机
				Logger2.onEvent(loginPageName, "绑定");
				// validatePhone returns true for bad input, so true stops here. It also stores the
				// trimmed number in phoneNumber, which requestSendCode reads, so it must run
				// first.
				if (validatePhone()) {
					return;
				}
				if (!checkNetwork()) {
					return;
				}
				// 发送验证码
				requestSendCode();
				break;
			// 点击背景
			case R.id.mRlBGRoot:
				setKeyboardVisible(false, (View) null);
				break;
			default:
				super.onClick(v);
		}

	}

	// 判断输入
	private boolean validatePhone() {
		phoneNumber = phoneInput.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNumber)) {
			showToast("请输入手机号");
			return true;
		}
		// Only lengths under 11 are rejected here; 12 or more characters pass, and the button look
		// is not consulted.
		if (phoneNumber.length() < 11) {
			showToast("请输入正确手机号");
			return true;
		}
		return false;
	}
	
	
	
	@Override
	public void onMessage(int flag, int action, Object obj) {
		super.onMessage(flag, action, obj);
	}

	
	private void updateSubmitState() {
		boolean isEmpty = phoneWatcher.isEmpty();
		// Length is taken untrimmed from the watcher: 10 characters keep ic_login, and exactly 11
		// gives ic_login_selected.
		int len = phoneWatcher.getText().length();
		setSubmitEnabled(!isEmpty && len == 11);
	}

	/**
	 * Only the background changes; setEnabled is never called, so the button receives clicks in
	 * both states.
	 */
	private void setSubmitEnabled(boolean ok) {
		if (ok) {
			submitButton.setBackgroundResource(R.drawable.ic_login_selected);
		} else {
			submitButton.setBackgroundResource(R.drawable.ic_login);
		}
	}

	
	public boolean checkNetwork () {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return false;
		}
		return true;
	}
	
	// 发送验证码
	public void requestSendCode() {
		HttpRequest request = new HttpRequest();
		// phoneNumber is the value validatePhone stored just before this call.
		request.setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).setRequestCode(requestSendCode).addParam("mobile", phoneNumber)
				.addParam("category", "wx_register").setCallback(this).send(this);
	}
	
	
	@Override
	public boolean onHttpOK(String json, BaseResponse resp) {
		int code = resp.code;
		if (code == requestSendCode) {
			// Title text is changed before the code-entry page is started.
			setTitleText("获取验证码成功 >>> ");
			// 跳转到输入验证码页面
			new PageHost.IntentBuilder(this, new CheckMobileFragment()).put("type", loginType)
					.put("data", phoneNumber).put("openId", openId).put("accesstoken", accessToken).put("skip", true).start();
		}

		return false;
	}

	
	
	@Override
	public void onHttpError(int flag, int errid, String errmsg, Throwable e) {
		// Only send-code failures show a toast; an empty message falls back to a default text.
		if (flag == requestSendCode) {
			showToast(TextUtils.isEmpty(errmsg) ? "获取验证码失败" : errmsg);
		}

	}

}
