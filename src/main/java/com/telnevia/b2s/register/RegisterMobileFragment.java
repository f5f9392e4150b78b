/*
 * Runs a phone-verification screen used for registration, password recovery and account
 * activation. The user enters a mobile number, requests an SMS or voice code, then submits the
 * number and the code. The mode read from the fragment arguments picks the title, hint, request
 * URL, parameters and next page. Every request sets this fragment as its callback, so results
 * return through onHttpOK and onHttpError, keyed by the request codes below. A 60-second countdown
 * on the code button, guarded by the counting flag, blocks a new SMS request until the countdown
 * ends or the request fails.
 */
package com.telnevia.b2s.register;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.LoginBean;
import com.telnevia.b2s.bean.register.Register;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.ClearableEditHelper;
import com.telnevia.b2s.view.CustomButton;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.utils.StringUtil;

/**
 * Implements HttpCallback so each request it sends reports back here and is told apart by its
 * request code.
 */
public class RegisterMobileFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback,
	ApiCodes
{
	/**
	 * Request codes tag each HttpRequest. These four run from 100 to 103, while those built on
	 * REQUEST_BASE are 1401 and 1403, so the two ranges never overlap.
	 */
	private static final int  REQUEST_GET_CODE        = 100;
	private static final int  REQUEST_VERIFY_PASSWORD = REQUEST_GET_CODE + 1;
	private static final int  REQUEST_REGISTER_VERIFY = REQUEST_VERIFY_PASSWORD + 1;
	private static final int  REQUEST_ACTIVATE_VERIFY = REQUEST_REGISTER_VERIFY + 1;
	public static final int   REQUEST_BASE            = 1400;
	private static final int  REQUEST_VOICE_CODE      = REQUEST_BASE + 1;

	public static final int   MODE_REGISTER           = 1;
	public static final int   MODE_FIND_PASSWORD      = 2;
	public static final int   MODE_ACTIVATE           = 3;
	public static final int   MODE_REGISTER_OTHER     = 4;                                            // 更多方式注册
	/**
	 * Both voice-code dialogs share this id, so dismissDialog(DIALOG_ID) closes whichever one is
	 * showing.
	 */
	private static final int  DIALOG_ID               = REQUEST_BASE + 2;
	private static final int  REQUEST_UNBIND          = REQUEST_BASE + 3;
	/**
	 * The countdown ticks every 100 ms over 60 s; onTick derives the seconds label from it.
	 */
	private static final long TICK_INTERVAL_MS        = 100;
	private static final long COUNTDOWN_MS            = 60 * 1000L;
	private static final int ERROR_CODE_SET_PASSWORD = 10105;
	/**
	 * When a voice-code failure carries this code, the dialog's "人工服务" button also sends the
	 * cancelAccount request.
	 */
	private static final int ERROR_CODE_LOCKED = 10106;

	/**
	 * Prefix for Logger2 events. initArguments replaces it per mode, and MODE_ACTIVATE keeps this
	 * default.
	 */
	private String  statName         = "注册_验证手机号"; // 统计事件前缀
	private int     finishCount      = 0;
	/**
	 * True from the moment an SMS request is sent until the countdown finishes or the request
	 * fails; requestCode checks it before sending.
	 */
	private boolean counting         = false;
	private ClickThrottle clickGuard = new ClickThrottle();
	private int     type             = MODE_REGISTER;

	private CountDownTimer countDownTimer;
	private TextView       timerText;
	private EditText       phoneInput;
	private EditText       codeInput;
	private String         phone;
	private String         code;
	private CustomButton   nextButton;
	private LoginBean      loginBean;
	private Register       register;
	private int            voiceClickCount  = 0;                                                       // 获取验证码点击次数，第二次起显示语音验证码入口
	private Object pendingData;
	/**
	 * Set to -1 after a voice request succeeds and to its errCode after one fails; the dialog's
	 * cancel button reads it.
	 */
	private int lastErrorCode = -1;
	private String describe;

	/**
	 * Each edit re-evaluates whether Next is enabled; codeWatcher below does the same for the code
	 * field.
	 */
	private ClearableEditHelper phoneWatcher = new ClearableEditHelper() {
		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			updateNextButton();
		}
	};

	private ClearableEditHelper codeWatcher = new ClearableEditHelper() {
		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			updateNextButton();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and set up only on the first call; later calls return the same
		// hierarchy with its inputs kept.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_reg_checkmobile, null);
			setPageName("手机验证页面");
			initTitleBar();

			initViews();
			initArguments();
		}
		return rootView;
	}

	// 初始化View
	private void initViews() {
		codeInput = (EditText) findView(R.id.mEdCode);
		timerText = (TextView) findView(R.id.mTvTime);
		phoneInput = (EditText) findView(R.id.mEdPhone);
		nextButton = (CustomButton) findView(R.id.mBtnNext);
	}

	// 处理传入参数
	private void initArguments() {
		Bundle args = getArguments();
		// With no arguments, the watchers are not bound and updateNextButton does not run, so the
		// mode stays MODE_REGISTER.
		if (args == null) {
			return;
		}

		type = args.getInt("type", MODE_REGISTER);
		phoneWatcher.bind(rootView, R.id.mEdPhone, R.id.mIvPhoneX);
		codeWatcher.bind(rootView, R.id.mEdCode, R.id.mIvCodeX);
		if (type == MODE_REGISTER) {
			setTitleText("注册");
			statName = "注册_验证手机号";
			register = (Register) args.getSerializable("data");
			Register.Classes classInfo = register != null ? register.classInfo : null;
			// The class label shows only when both register and classInfo exist, formatted as
			// school-class-name.
			if (register != null && classInfo != null) {
				ViewUtil.setVisibility(rootView, R.id.mTvClass, View.VISIBLE);
				ViewUtil.setText(rootView, R.id.mTvClass, register.school.name + "-" + classInfo.name + "-" + register.name);
			}
			ViewUtil.setText(rootView, R.id.tv_hint, "请绑定一个家长的手机号");
		} else if (type == MODE_FIND_PASSWORD) {
			statName = "找回密码_验证手机号";
			setTitleText("找回密码");
			ViewUtil.setVisibility(rootView, R.id.mTvClass, View.GONE);
			ViewUtil.setText(rootView, R.id.tv_hint, "请输入您注册时绑定的手机号码");
		} else if (type == MODE_ACTIVATE) {
			setTitleText("激活");
			loginBean = (LoginBean) args.getSerializable("data");

			ViewUtil.setText(rootView, R.id.tv_hint, "请绑定手机号");

			if (loginBean != null) {
				// The watchers are bound above, so this prefill already triggers updateNextButton.
				phoneInput.setText(loginBean.account);
			}
		} else if (type == MODE_REGISTER_OTHER) {
			statName = "更多方式注册验证成功";
			Logger2.onEvent(statName,"计算事件");
			setTitleText("注册");
			register = (Register) args.getSerializable("data");

			describe = args.getString("describe");
			if (!TextUtils.isEmpty(describe)) {
				ViewUtil.setVisibility(rootView, R.id.mTvClass, View.VISIBLE);
				ViewUtil.setText(rootView, R.id.mTvClass, describe);
			}
			ViewUtil.setText(rootView, R.id.tv_hint, "请绑定一个家长的手机号");
		}
		// Sets Next's starting state after any prefill; in activation mode it stays disabled until
		// a code is typed.
		updateNextButton();
	}

	@Override
	public void onClick(View v) {
		// Rapid repeated taps are dropped before any branch runs.
		if (clickGuard.isFastClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.left:
			Logger2.onEvent(statName, "返回");
			// Sends the same event as onBackPressed, so both ways out notify alike.
			sendEvent(3303, 0, null);
			close(true);
			break;
		case R.id.mBtnCancel:
			// After a voice failure this button reads "人工服务" and, for code 10106, sends
			// cancelAccount before dismissing. After a voice success lastErrorCode is -1, so it
			// only dismisses.
			if (lastErrorCode == ERROR_CODE_LOCKED) {
				cancelAccount();
			}

			dismissDialog(DIALOG_ID);
			break;

		case R.id.mBtnOk:
			dismissDialog(DIALOG_ID);
			break;

		case R.id.mBtnNext:
			Logger2.onEvent(statName, "下一步");
			verifyCode();
			break;
		case R.id.mTvTime:
			Logger2.onEvent(statName, "获取验证码");
			requestCode();
			break;
		case R.id.mTvVoice:
			Logger2.onEvent(statName, "获取语音验证码");
			requestVoiceCode();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		sendEvent(3303, 0, null);
		return super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	// 获取语音验证码
	private void requestVoiceCode() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return;
		}

		// The phone is read from the watcher; an empty value stops the request before any loading
		// is shown.
		phone = phoneWatcher.getText();

		if (TextUtils.isEmpty(phone)) {
			showToast("请输入正确的手机号");
			return;
		}

		HttpRequest request = new HttpRequest();
		// 发送语音验证码
		request.setUrl(ApiUrls.SEND_ACTIVE_YY_NOTICE_URL);
		request.setRequestCode(REQUEST_VOICE_CODE).addParam("mobile", phone).setCallback(this).send(this);
		showLoading(true);
	}

	// 校验手机号，验证码
	private void verifyCode() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return;
		}

		phone = phoneWatcher.getText();

		if (TextUtils.isEmpty(phone)) {
			showToast("请输入正确的手机号");
			return;
		}

		// The code is trimmed before the empty check, so a code of only spaces is rejected.
		code = codeInput.getEditableText().toString().trim();
		if (StringUtil.isEmpty(code)) {
			showToast("请输入正确的验证码");
			return;
		}

		// Loading is shown only after validation passes, so an early return never leaves a spinner
		// behind.
		showLoading(true);
		setKeyboardVisible(false, null);

		HttpRequest request = new HttpRequest();
		if (type == MODE_REGISTER) {
			request.setRequestCode(REQUEST_REGISTER_VERIFY).setUrl(ApiUrls.STUDENT_ACTIVE_ALT_URL);
			// classId comes from classInfo, else from the first entry of classes, else null. For
			// example, with no classInfo and classes [A, B], A's id is sent.
			String classId = null;
			if (register.classInfo != null) {
				classId = register.classInfo.id;
			} else if (register.classes != null && register.classes.size() > 0) {
				classId = register.classes.get(0).id;
			}
			request.addParam("step", 2).addParam("mobile", phone).addParam("code", code).addParam("extData", register.extData).addParam("classId", classId)
				.setCallback(this).send(this);
		} else if (type == MODE_FIND_PASSWORD) {
			request.setRequestCode(REQUEST_VERIFY_PASSWORD).setUrl(ApiUrls.VERIFY_FIND_PASSWORD_URL);
			request.addParam("mobile", phone).addParam("code", code).setCallback(this).send(this);
		} else if (type == MODE_ACTIVATE) {
			request.setRequestCode(REQUEST_ACTIVATE_VERIFY).setUrl(ApiUrls.TEACHER_ACTIVE_MOBILE_URL);
			request.addParam("mobile", phone).addParam("code", code).setCallback(this).send(this);
		} else if (type == MODE_REGISTER_OTHER) {
			request.setRequestCode(REQUEST_REGISTER_VERIFY).setUrl(ApiUrls.STUDENT_ACTIVE_ALT_URL);
			// The more-ways path defaults to "", looks only at classInfo and sends no extData.
			String classId = "";
			if (register.classInfo != null) {
				classId = register.classInfo.id;
			}
			request.addParam("step", 2).addParam("mobile", phone).addParam("code", code).addParam("classId", classId).setCallback(this).send(this);
		}
	}

	// 获取验证码
	private void requestCode() {
		// The counter rises before the network and phone checks, so the second tap shows the voice
		// entry even if that tap then fails validation.
		voiceClickCount++;
		if (voiceClickCount == 2) {
			ViewUtil.setVisibility(rootView, R.id.mTvVoice, View.VISIBLE);
		}

		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return;
		}

		phone = phoneWatcher.getText();
		if (TextUtils.isEmpty(phone)) {
			showToast("请输入正确的手机号");
			return;
		}

		setKeyboardVisible(false, null);
		// The button is greyed here; the countdown's onFinish restores its look.
		timerText.setBackgroundResource(R.drawable.btn_rectangle_gray4);
		ViewUtil.setTextColor(timerText, R.color.gray_888888);
		// While a countdown runs, further taps send no new SMS request.
		if (!counting) {
			counting = true;
			requestSmsCode();
		}
	}

	private void requestSmsCode() {
		HttpRequest request = new HttpRequest();
		request.setUrl(ApiUrls.SEND_SMS_URL);
		// 区分更多注册方式
		int smsType = type == MODE_REGISTER_OTHER ? MODE_REGISTER : type;
		request.setRequestCode(REQUEST_GET_CODE).addParam("mobile", phone).addParam("type", smsType).setCallback(this).send(this);
		// The countdown starts as soon as the request is sent, without waiting for the reply; a
		// failure resets it in onHttpError.
		startCountDown(COUNTDOWN_MS);
	}

	public void startCountDown(long millis) {
		countDownTimer = new CountDownTimer(millis, TICK_INTERVAL_MS) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division floors the value: 59950 ms shows "59s", and the final ticks
				// under 1000 ms show "0s".
				timerText.setText(millisUntilFinished / 1000 + "s");
			}

			@Override
			public void onFinish() {
				// onHttpError also calls onFinish directly, so this restore runs both when the
				// countdown ends and when the SMS request fails.
				finishCount = finishCount + 1;
				timerText.setEnabled(true);
				timerText.setText(R.string.refresh_checkNum);
				timerText.setBackgroundResource(R.drawable.bg_rectangle_code);
				ViewUtil.setTextColor(timerText, R.color.security_code);

				counting = false;
			}
		};
		countDownTimer.start();
	}

	@Override
	public boolean onHttpOK(String message, BaseResponse response) {
		hideLoading();
		// Branches on response.code against the request codes; loading is hidden first in every
		// case.
		switch (response.code) {
			case REQUEST_GET_CODE:
				log("获取验证码成功");
				break;

			case REQUEST_REGISTER_VERIFY:
				Register registerData = response.getBean(Register.class, new String[]{"data"});
				// Attaches the entered phone to the parsed Register before passing it on.
				registerData.phoneNum = phone;
				close(false);
				// This page closes first. RegisterInfoFragment gets type 2 for the more-ways
				// registration and 0 for normal registration.
				new IntentBuilder(this, new RegisterInfoFragment()).put("data", registerData).put("type", (type == MODE_REGISTER_OTHER) ? 2 : 0).start();
				break;

			case REQUEST_UNBIND:
				showToast(TextUtils.isEmpty(message) ? R.string.register_artificial : message);
				break;
			case REQUEST_VOICE_CODE:
				// Reset so that dismissing this info dialog does not trigger cancelAccount.
				lastErrorCode = -1;
				View messageView = View.inflate(rootView.getContext(), R.layout.dialog_double_button, null);
				ViewUtil.setText(messageView, R.id.mTvTitle, "提示");
				ViewUtil.setText(messageView, R.id.mTvContent, message);
				ViewUtil.setText(messageView, R.id.mBtnCancel, "我知道了");
				ViewUtil.setVisibility(messageView, R.id.mBtnOk, View.GONE);
				ViewUtil.setClickListener(messageView, R.id.mBtnCancel, this);

				showDialog(DIALOG_ID, messageView, true, R.style.NormalDialog);
				break;

			case REQUEST_VERIFY_PASSWORD:
				log("跳转至修改密码");
				// extData inside the data object goes with the phone to SetNewPasswordFragment.
				// This page stays open underneath.
				String extData = response.getString("data", "extData");
				new IntentBuilder(this, new SetNewPasswordFragment()).put("mobile", phone).put("extData", extData).start();
				break;

			case REQUEST_ACTIVATE_VERIFY:
				close(false);
				// Type 1 marks activation, and the LoginBean from the arguments is passed on.
				new IntentBuilder(this, new RegisterInfoFragment()).put("data", loginBean).put("type", 1).start();
				break;
		}
		// Returns false on every path.
		return false;
	}

	@Override
	public void onHttpError(int id, int errCode, String error, Throwable excp) {
		hideLoading();
		switch (id) {
			case REQUEST_GET_CODE:
				log("获取验证码失败");
				showToast(TextUtils.isEmpty(error) ? "获取验证码失败" : error);

				// 获取验证码错误，重置倒计时
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer.onFinish();
				}
				break;

			case REQUEST_VOICE_CODE:

				break;

			case REQUEST_UNBIND:
				showToast(TextUtils.isEmpty(error) ? "提交失败，请重试" : error);
				break;

			case REQUEST_REGISTER_VERIFY:
				// Error 10104 closes every page and opens login with the phone prefilled; the
				// toast below still shows.
				if (errCode == 10104) {
					// 跳转到登录界面使用密码登录
					closeAllPages();
					new IntentBuilder(this, new LoginFragment()).put("ac", phone).put("pwDesc", "请输入Acme密码").start();
				}
				showToast(TextUtils.isEmpty(error) ? "验证失败" : error);
				break;

			case REQUEST_VERIFY_PASSWORD:
				showToast(TextUtils.isEmpty(error) ? "验证失败" : error);
				break;
			case REQUEST_ACTIVATE_VERIFY:
				showToast(TextUtils.isEmpty(error) ? "验证失败" : error);
				break;
		}

		// A voice failure is handled after the switch: the code is recorded and a two-button
		// dialog opens. Ok dismisses it, and Cancel may call cancelAccount.
		if (id == REQUEST_VOICE_CODE) {
			lastErrorCode = errCode;

			View messageView = View.inflate(rootView.getContext(), R.layout.dialog_double_button, null);
			ViewUtil.setText(messageView, R.id.mTvTitle, "提示");
			ViewUtil.setText(messageView, R.id.mTvContent, error);
			ViewUtil.setText(messageView, R.id.mBtnOk, "以后再说");
			ViewUtil.setText(messageView, R.id.mBtnCancel, "人工服务");
			ViewUtil.setClickListener(messageView, R.id.mBtnOk, this);
			ViewUtil.setClickListener(messageView, R.id.mBtnCancel, this);

			showDialog(DIALOG_ID, messageView, true, R.style.NormalDialog);
		}
	}

	/**
	 * Re-reads the phone from the input instead of reusing the stored one; the reply shows as a
	 * toast through REQUEST_UNBIND.
	 */
	public void cancelAccount() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return;
		}

		phone = phoneWatcher.getText();

		if (TextUtils.isEmpty(phone)) {
			showToast("请输入正确的手机号");
			return;
		}

		HttpRequest request = new HttpRequest();
		request.setUrl(ApiUrls.SUGGEST_ACTIVE_URL);
		request.setRequestCode(REQUEST_UNBIND).addParam("mobile", phone).setCallback(this).send(this);
		showLoading(true);
	}

	private void updateNextButton() {
		// Next is enabled only while both the phone and code fields are non-empty.
		setNextDisabled(phoneWatcher.isEmpty() || codeWatcher.isEmpty());
	}

	private void setNextDisabled(boolean disabled) {
		if (disabled) {
			nextButton.setBackgroundResource(R.drawable.btn_rectangle_gray_b0b0b0);
			// Removing the listener as well as clickability keeps taps from reaching onClick while
			// the button is disabled.
			nextButton.setOnClickListener(null);
			nextButton.setClickable(false);
		} else {
			nextButton.setBackgroundResource(R.drawable.selector_green_btn);
			nextButton.setOnClickListener(this);
			nextButton.setClickable(true);
		}
	}
}
