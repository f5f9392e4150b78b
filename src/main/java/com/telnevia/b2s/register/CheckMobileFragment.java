/*
 * Verifies a phone number by SMS or voice code for several account flows, chosen by the "type"
 * argument (register, reset password, WeChat register or unbind, close account, change or rebind
 * mobile). initData reads the arguments, does per-type setup, then either sends a code request or,
 * with the skip flag, starts the countdown at once. sendCodeRequest and submitCode each pick an
 * endpoint and request code by type, and this fragment receives every reply through onHttpOK or
 * onHttpError. The `sending` flag is shared by the send path, the retry button and the countdown
 * timer, so only one send or countdown is active at a time. Submission is driven by CodeInputView
 * reporting a complete code.
 */
package com.telnevia.b2s.register;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.ChangeNewMobileFragment;
import com.telnevia.b2s.bean.register.Register;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.CommonParams;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.KeyboardUtil;
import com.telnevia.b2s.view.CodeInputView;
import com.telnevia.b2s.view.CustomTextView;
import com.igexin.sdk.PushManager;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.utils.StringUtil;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * Acts as the HTTP callback for every request it sends and as the listener of its own
 * CodeInputView, so all results and input events come back through the overridden methods below.
 */
public class CheckMobileFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes,
		CodeInputView.OnCodeInputListener {
	
	/** 语音验证码的请求 **/
	private static final int REQ_VOICE_CALL = 1401;
	/** 确定取消对话框 **/
	private static final int REQ_DIALOG = 1402;
	/** 语音验证码的重试 **/
	private static final int REQ_VOICE_RETRY = 1403;
	/** 延迟弹出键盘 **/
	private static final int REQ_SHOW_INPUT = 1404;
	/** 获取手机验证码(登陆)的请求 **/
	private static final int REQ_LOGIN_CODE = 1405;
	/** 使用验证码登录的请求 **/
	private static final int REQ_LOGIN_VERIFY = 1406;
	/** 获取手机验证码(注销账号)的请求 **/
	private static final int REQ_CLOSE_CODE = 1407;
	/** 注销账号的请求 **/
	private static final int REQ_CLOSE_VERIFY = 1408;
	/** 获取手机验证码(微信注册)的请求 **/
	private static final int REQ_WX_CODE = 1409;
	/** 微信注册登录的请求 **/
	private static final int REQ_WX_VERIFY = 1410;
	/** 获取手机验证码(微信解绑)的请求 **/
	private static final int REQ_UNBIND_CODE = 1411;
	/** 微信解绑的请求 **/
	private static final int REQ_UNBIND_VERIFY = 1412;
	/** 获取手机验证码(更换手机号-老手机号)的请求 **/
	private static final int REQ_OLD_CODE = 1413;
	/** 获取手机验证码(更换手机号-新手机号)的请求 **/
	private static final int REQ_NEW_CODE = 1414;
	/** 老手机号验证码验证的请求 **/
	private static final int REQ_OLD_VERIFY = 1415;
	/** 修改手机号的请求 **/
	private static final int REQ_CHANGE_MOBILE = 1416;
	/** 获取验证码的请求 **/
	private static final int REQ_GET_CODE = 1417;
	/**
	 * Created lazily by initResultHelper, only for the register, WeChat register and rebind types;
	 * login-style verify results are handed to it, so those onHttpOK and onHttpError branches
	 * depend on the type having created it.
	 */
	private UserSession resultHelper;
	/** 请求id的基数 **/
	public static final int REQ_BASE = 1400;

	/** 倒计时的总时间和间隔 **/
	private static final long TIMEOUT_MS = 60000L, TICK_INTERVAL_MS = 100L;
	/** 发送验证码的结果回调 **/
	private static final int RESULT_SEND_CODE = 100;
	/** 密码找回时验证码验证的结果回调 **/
	private static final int RESULT_VERIFY = 101;
	/** 更多方式注册时验证码验证的请求 **/
	private static final int RESULT_REGISTER = 102;

	private static final int ERR_NEED_VERIFY = 10105;
	/** 取消对话框时需要重试语音验证码的错误码 **/
	private static final int ERR_VOICE_FALLBACK = 10106;

	/** 注册 **/
	public static final int TYPE_REGISTER = 1;
	/** 忘记密码 **/
	public static final int TYPE_RESET_PASSWORD = 2;
	/**
	 * Has no branch in initData, so a bind page keeps the default title and gets its code from the
	 * generic SMS branch with type 3.
	 */
	public static final int TYPE_BIND = 3;
	/** 更多方式注册 **/
	public static final int TYPE_OTHER_REGISTER = 4;
	/** 微信注册 **/
	public static final int TYPE_WX_REGISTER = 5;
	/** 申请注销账号 **/
	public static final int TYPE_CLOSE_ACCOUNT = 6;
	/** 微信解绑 **/
	public static final int TYPE_WX_UNBIND = 7;
	/** 更换手机号老手机号 **/
	public static final int TYPE_CHANGE_OLD = 8;
	/** 更换手机号新手机号 **/
	public static final int TYPE_CHANGE_NEW = 9;
	/** 重新绑定手机号 **/
	public static final int TYPE_REBIND = 10;

	/** openId **/
	public static final String KEY_OPEN_ID = "openId";
	/** accessToken **/
	public static final String KEY_ACCESS_TOKEN = "accesstoken";
	/** 老手机号验证码 **/
	public static final String KEY_OLD_CODE = "oldCode";
	/** 跳过发送验证码，直接开始倒计时 **/
	public static final String KEY_SKIP = "skip";

	/** 标题 **/
	private String titleText = "注册_验证手机号";
	/** 计时器 **/
	private CountDownTimer countDownTimer;
	/** 重新获取验证码的次数 **/
	private int resendCount = 0;
	/** 正在发送验证码 **/
	private boolean sending = false;
	/** 按钮点击限制 **/
	private ClickThrottle clickGuard = new ClickThrottle();

	/** 注册手机验证码验证的下个页面数据 **/
	private Register register;
	/** 手机号码 **/
	private String phoneNumber;
	/** 输入的验证码 **/
	private String inputCode;
	/** 用来显示手机号的标签 **/
	private CustomTextView tvPhone;
	/** 重新获取验证码的按钮 **/
	private CustomTextView tvTryGet;
	/** 显示在那个页面，注册、重置密码或者其他操作 **/
	private int type = TYPE_REGISTER;
	/**
	 * openId and accessToken are read only for TYPE_WX_REGISTER; oldCode is read only for
	 * TYPE_CHANGE_NEW and sent as "oldCode" next to the new code.
	 */
	private String openId, accessToken, oldCode;
	/** 验证码输入view **/
	private CodeInputView codeInput;
	/**
	 * Read from the "skip" argument; when true, initData starts the countdown without sending a
	 * code request.
	 */
	private boolean skipCountDown;

	/** 粘贴板管理器 **/
	private ClipboardManager clipboardManager;

	private int requestCounter = 0;
	/**
	 * Holds the error of the last failed voice-call request and is reset to -1 when a voice call
	 * succeeds; the dialog's cancel button triggers a retry only when it equals
	 * ERR_VOICE_FALLBACK.
	 */
	private int lastErrorCode = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView survives view recreation, so inflation, view binding and initData (including
		// the first code request) run only once per fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_reg_checkmobile_new, null);
			setPageName("手机验证页面");

			bindViews();

			initData();
		}

		return rootView;
	}

	/**
	 * Must run before initData, which writes the phone number to tvPhone and attaches the listener
	 * to codeInput.
	 */
	private void bindViews() {
		codeInput = (CodeInputView) findView(R.id.mCodeInputView);
		tvPhone = (CustomTextView) findView(R.id.mTvPhone);
		tvTryGet = (CustomTextView) findView(R.id.mTvTryGet);
	}

	private void initData() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			type = bundle.getInt("type", TYPE_REGISTER);
			Object data = bundle.getSerializable("data");
			// The "data" argument is either a Register, whose phoneNum is used, or a plain string
			// holding the number.
			phoneNumber = data instanceof Register ? ((Register) data).phoneNum : bundle.getString("data");
			skipCountDown = bundle.getBoolean("skip", false);
		}

		// Subscribes to event 17005; onMessage closes this page when it arrives, and the
		// change-mobile success branch sends that same event.
		registerEvent(17005);
		log("mType=" + type);
		tvPhone.setText(phoneNumber);

		codeInput.setListener(this);

		// 延迟弹出键盘
		sendMessage(REQ_SHOW_INPUT, 0, null, 300);

		// Types that do not set titleText keep the default, which also serves as the label for the
		// Logger2 events sent from this page.
		if (type == TYPE_REGISTER) {
			titleText = "注册_验证手机号";
			initResultHelper();
		} else if (type == TYPE_WX_REGISTER) {
			initResultHelper();
			openId = bundle.getString(KEY_OPEN_ID);
			accessToken = bundle.getString(KEY_ACCESS_TOKEN);
		} else if (type == TYPE_RESET_PASSWORD) {
			titleText = "";
		} else if (type == TYPE_OTHER_REGISTER) {
			titleText = "更多方式注册验证成功";
			Logger2.onEvent(titleText, "");
			// Kept for submitCode's other-register branch, which reads the class id from it.
			register = (Register) bundle.getSerializable("data");
		} else if (type == TYPE_CLOSE_ACCOUNT) {
			Logger2.onEvent(titleText, "");
		} else if (type == TYPE_WX_UNBIND) {
			Logger2.onEvent(titleText, "");
		} else if (type == TYPE_CHANGE_OLD) {
			Logger2.onEvent(titleText, "更换手机号-旧手机验证码");
		} else if (type == TYPE_CHANGE_NEW) {
			Logger2.onEvent(titleText, "更换新手机号");
			oldCode = bundle.getString(KEY_OLD_CODE);
		} else if (type == TYPE_REBIND) {
			initResultHelper();
			Logger2.onEvent(titleText, "");
			// Rebind clears the mTitle label.
			ViewHelper.ViewUtil.setText(rootView, R.id.mTitle, "");
		}

		// Marking sending as true here blocks the retry button until the timer's onFinish clears
		// it, just as after a real send.
		if (skipCountDown) {
			requestCounter++;
			sending = true;
			startCountDown(TIMEOUT_MS);
		} else {
			requestCode();
		}

		registerClipboardListener();
	}

	/**
	 * Whenever the primary clip changes, whatever its content, the paste button is shown;
	 * pasteFromClipboard then checks that the clip holds text.
	 */
	private void registerClipboardListener() {
		if(rootView == null) {
			return;
		}

		clipboardManager = (ClipboardManager) rootView.getContext().getSystemService(rootView.getContext().CLIPBOARD_SERVICE);
		clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvPaste, View.VISIBLE);
			}
		});
	}

	/**
	 * Idempotent, so several types can call it safely; closeAfterLogin is set and this fragment is
	 * registered as the session's listener.
	 */
	private void initResultHelper() {
		if (resultHelper != null) {
			return;
		}
		resultHelper = new UserSession(rootView.getContext());
		resultHelper.closeAfterLogin = true;
		resultHelper.setListener(this);
	}

	@Override
	public void onClick(View v) {
		// The throttle drops rapid repeat clicks before any branch runs.
		if (clickGuard.isFastClick()) {
			return;
		}

		switch (v.getId()) {
			case R.id.mBtnCancel:
				// Cancel asks for a voice retry only after the fallback error, then falls through
				// with no break into the Ok case, so both buttons dismiss the dialog.
				if (lastErrorCode == ERR_VOICE_FALLBACK) {
					retryVoiceCall();
				}

			case R.id.mBtnOk:
				dismissDialog(REQ_DIALOG);
				break;
			case R.id.mIvClose:
				Logger2.onEvent(titleText, "");
				// The same 3303 event is sent on back press, so both ways of leaving send it.
				sendEvent(3303, 0, null);
				close(true);
				break;
			case R.id.mTvVoice:
				// 语音验证码
				requestVoiceCall();
				break;
			case R.id.mTvPaste:
				pasteFromClipboard();
				break;
			case R.id.mTvTryGet:
				// While a send is pending or the countdown is running the tap is ignored;
				// otherwise the old entry is cleared before a new code is requested.
				if (sending) {
					return;
				}
				codeInput.clear();
				requestCode();
				break;
			case R.id.mRlBGRoot:
				setKeyboardVisible(false, (View) null);
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	private void pasteFromClipboard() {
		if (clipboardManager == null) {
			return;
		}

		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData == null) {
			return;
		}

		// Only the first clip item is used; item.getText returns null for non-text content, which
		// ends the paste.
		ClipData.Item item = clipData.getItemAt(0);
		if (item == null) {
			return;
		}

		// 非文本内容没有文字
		CharSequence text = item.getText();
		if (text == null) {
			return;
		}
		String code = text.toString();

		// 向输入框填入内容
		log("" + code);
		// The clipboard text is set as is; trimming happens later in submitCode.
		codeInput.setText(code);
	}

	@Override
	public void onMessage(int reqCode, int rspCode, Object extra) {

		switch (reqCode) {
			// Arrives from the delayed message posted in initData, giving the view time to lay out
			// before focus and the keyboard are requested.
			case REQ_SHOW_INPUT:
				codeInput.requestFocus();
				KeyboardUtil.showKeyboard(getContext(), codeInput);
				break;
			case 17005:
				close(false);
				break;
			default:
				break;
		}

		// The base class still sees every message after the local handling.
		super.onMessage(reqCode, rspCode, extra);
	}

	@Override
	public boolean onBackPressed() {
		sendEvent(3303, 0, null);
		return super.onBackPressed();
	}

	/**
	* @Description: 语音验证码
	*/
	private void requestVoiceCall() {
		// Checks network and phone number and shows loading; onHttpOK or onHttpError then shows a
		// dialog with the outcome.
		Logger2.onEvent(titleText, "");
		// 语音验证码
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return;
		}
		if (TextUtils.isEmpty(phoneNumber)) {
			showToast("请输入正确的手机号");
			return;
		}
		HttpRequest request = new HttpRequest();
		request.setUrl(ApiUrls.SEND_ACTIVE_YY_NOTICE_URL);
		request.setRequestCode(REQ_VOICE_CALL);
		request.addParam("mobile", phoneNumber);
		request.setCallback(this).send(this);

		showLoading(true);
	}

	/**
	* @Description:  提交验证码
	 */
	private void submitCode() {
		Logger2.onEvent(titleText, "");
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return;
		}
		if (TextUtils.isEmpty(phoneNumber)) {
			showToast("请输入正确的手机号");
			return;
		}
		// The trimmed code is kept in the field because the old-mobile verify success passes it on
		// as KEY_OLD_CODE.
		inputCode = codeInput.getText().trim();
		if (StringUtil.isEmpty(inputCode)) {
			showToast("");
			return;
		}
		showLoading(true);
		setKeyboardVisible(false, (View) null);

		HttpRequest request = new HttpRequest();
		// Register and rebind share the code-login endpoint; their reply goes to resultHelper,
		// which is created for both types.
		if(type == TYPE_REGISTER || type == TYPE_REBIND) {
			request.setRequestCode(REQ_LOGIN_VERIFY);//使用验证码登录
			request.setUrl(ApiUrls.LOGIN_MOBILE_URL);
			request.addParam("mobile", phoneNumber).addParam("code", inputCode);
			request.setCallback(this).send(this);
		} else if (type == TYPE_WX_REGISTER) {
			//微信注册登录
			request.setRequestCode(REQ_WX_VERIFY).setUrl(ApiUrls.THIRD_REGISTER_URL);
			request.addParam("mobile", phoneNumber).addParam("category", "").addParam("code", inputCode).addParam("openId", openId)
					.addParam("accessToken", accessToken).setCallback(this).send(this);
		} else if (type == TYPE_RESET_PASSWORD) {
			//mobile验证码
			request.setRequestCode(RESULT_VERIFY).setUrl(ApiUrls.VERIFY_FIND_PASSWORD_URL);
			request.addParam("mobile", phoneNumber).addParam("code", inputCode);
			request.setCallback(this).send(this);
		} else if (type == TYPE_OTHER_REGISTER) {
			//其他登录方式,进入的注册流程
			if (register == null) {
				return;
			}

            request.setRequestCode(RESULT_REGISTER).setUrl(ApiUrls.STUDENT_ACTIVE_ALT_URL);
            // An empty class id is sent when the Register has no classInfo; "step" is fixed at 2
            // here.
            String classId = (register.classInfo == null ? "" : register.classInfo.id);
            request.addParam("step", 2).addParam("mobile", phoneNumber).addParam("code", inputCode).addParam("classId", classId);
            request.setCallback(this).send(this);
		} else if (type == TYPE_CLOSE_ACCOUNT) {
			//注销账号
			request.setUrl(ApiUrls.USER_CLOSE_APPLY_URL).setRequestCode(REQ_CLOSE_VERIFY);
			request.addParam("mobile", phoneNumber).addParam("code", inputCode).setCallback(this).send(this);
		} else if (type == TYPE_CHANGE_OLD) {
			//更换手机号老手机号
			request.setUrl(ApiUrls.CHANGE_MOBILE_CHECK_CODE_URL).setRequestCode(REQ_OLD_VERIFY);
			// The old-mobile check and the WeChat unbind send only the code, without the mobile
			// number.
			request.addParam("code", inputCode).setCallback(this).send(this);
		} else if (type == TYPE_CHANGE_NEW) {
			//更换新手机号
			request.setUrl(ApiUrls.CHANGE_MOBILE_SAVE_URL).setRequestCode(REQ_CHANGE_MOBILE);
			request.addParam("oldCode", oldCode).addParam("newCode", inputCode).addParam("mobile", phoneNumber).setCallback(this).send(this);
		} else if (type == TYPE_WX_UNBIND) {
			//微信解绑
			request.setUrl(ApiUrls.WX_UNBIND_URL).setRequestCode(REQ_UNBIND_VERIFY);
			request.addParam("code", inputCode).setCallback(this).send(this);
		}
	}

	private String getClientId(){
		// Caches the push client id in CommonParams, so the PushManager lookup only runs while no
		// id is stored.
		String clientId = CommonParams.getGetuiId();
		if(TextUtils.isEmpty(clientId)){
			clientId = PushManager.getInstance().getClientid(rootView.getContext());
			CommonParams.setGetuiId(clientId);
		}
		return clientId;
	}

	private void requestCode() {
		Logger2.onEvent(titleText, "");
		//设置验证码按钮不可点击颜色
		ViewHelper.ViewUtil.setTextColor(tvTryGet, R.color.gray_999999);
		// Increments on every attempt, even when a check below returns early without sending.
		requestCounter++;
		int counter = requestCounter;

		// 重新获取验证码
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return;
		}
		if (TextUtils.isEmpty(phoneNumber)) {
			showToast("请输入正确的手机号");
			return;
		}
		setKeyboardVisible(false, (View) null);
		// Together with the countdown, this guard keeps at most one code request in flight.
		if (!sending) {
			sending = true;
			sendCodeRequest();
		}
	}

	/**
	* @Description:  获取验证码
	 */
	private void sendCodeRequest() {

		showLoading(false);
		HttpRequest request = new HttpRequest();
		// Six types use SEND_CHECK_HAWO_CODE_URL with a category string; the rest fall through to
		// SEND_SMS_URL with a numeric type.
		if(type == TYPE_REGISTER || type == TYPE_REBIND) {
			//登录、注册
			request.setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).setRequestCode(REQ_LOGIN_CODE);
			request.addParam("mobile", phoneNumber).addParam("category", "login");
			request.setCallback(this).send(this);
		} else if (type == TYPE_WX_REGISTER) {
			//微信注册
			request.setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).setRequestCode(REQ_WX_CODE);
			request.addParam("mobile", phoneNumber).addParam("category", "wx_register");
			request.setCallback(this).send(this);
		} else if (type == TYPE_CLOSE_ACCOUNT) {
			//注销
			request.setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).setRequestCode(REQ_CLOSE_CODE);
			request.addParam("mobile", phoneNumber).addParam("category", "apply_close_user");
			request.setCallback(this).send(this);
		} else if (type == TYPE_WX_UNBIND) {
			//微信解绑
			request.setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).setRequestCode(REQ_UNBIND_CODE);
			request.addParam("mobile", phoneNumber).addParam("category", "wx_unbind");
			request.setCallback(this).send(this);
		} else if (type == TYPE_CHANGE_OLD) {
			//更换手机号老手机号
			request.setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).setRequestCode(REQ_OLD_CODE);
			request.addParam("mobile", phoneNumber).addParam("category", "change_mobile_old");
			request.setCallback(this).send(this);
		} else if (type == TYPE_CHANGE_NEW) {
			//更换新手机号
			request.setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).setRequestCode(REQ_NEW_CODE);
			request.addParam("mobile", phoneNumber).addParam("category", "change_mobile_new");
			request.setCallback(this).send(this);
		} else {
			// Other register is sent as the register type: type 4 becomes 1, while reset password
			// stays 2 and bind stays 3.
			int msgType = (type != TYPE_OTHER_REGISTER ? type :TYPE_REGISTER);
			request.setUrl(ApiUrls.SEND_SMS_URL).setRequestCode(RESULT_SEND_CODE);
			request.addParam("mobile", phoneNumber).addParam("type", msgType);
			request.setCallback(this).send(this);
		}
	}

	/**
	* @Description: 开始计时
	 */
	public void startCountDown(long millisInFuture) {
		// The new timer replaces the one held in countDownTimer, which onDestroy and the
		// send-error path cancel.
		countDownTimer = new CountDownTimer(millisInFuture, TICK_INTERVAL_MS) {

			@Override
			public void onTick(long millisUntilFinished) {
				// The label shows the whole seconds left followed by ")".
				tvTryGet.setText("" + (millisUntilFinished / 1000) + ")");
			}

			@Override
			public void onFinish() {
				// onFinish is the normal place that clears sending, re-enables the retry button,
				// restores its label and blue color, and counts the resend; the send-error path
				// also calls it directly.
				CheckMobileFragment.this.resendCount++;
					tvTryGet.setEnabled(true);
					tvTryGet.setText(R.string.refresh_checkNum);

				ViewHelper.ViewUtil.setTextColor(tvTryGet , R.color.blue_07a2ee);
				sending = false;
			}
		}.start();
	}

	@Override
	public boolean onHttpOK(String msg, BaseResponse response) {
		hideLoading();
		switch (response.code) {
			case RESULT_SEND_CODE:
				log("获取验证码成功");
				//获取验证码成功 开始倒计时
				startCountDown(TIMEOUT_MS);
				break;
			case REQ_VOICE_CALL:
				//语音验证码
				lastErrorCode = -1;
				View contentView = View.inflate(rootView.getContext(), R.layout.dialog_double_button, null);
				ViewHelper.ViewUtil.setText(contentView, R.id.mTvTitle, "");
				ViewHelper.ViewUtil.setText(contentView, R.id.mTvContent, msg);
				ViewHelper.ViewUtil.setText(contentView, R.id.mBtnCancel, "");
				// A successful voice call shows only the cancel button, wired to onClick, which
				// then only dismisses the dialog.
				ViewHelper.ViewUtil.setVisibility(contentView, R.id.mBtnOk, View.GONE);
				ViewHelper.ViewUtil.setClickListener(contentView, R.id.mBtnCancel, this);
				showDialog(REQ_DIALOG, contentView, true, R.style.NormalDialog);
				break;
			case RESULT_VERIFY:
				//密码找回时验证码验证结果回调
				log("");
				// Closes this page, then opens SetNewPasswordFragment with the mobile and the
				// string from the reply's "data" field.
				close(false);
				String mobileKey = response.getString("data", "");
				//跳转到修改密码页面
				new PageHost.IntentBuilder(this, new SetNewPasswordFragment())
					.put("mobile", phoneNumber)
					.put("", mobileKey)
					.start();
				break;
			case RESULT_REGISTER:
				//结果返回的登录信息data
				Register register = response.getBean(Register.class, "data");
				// The Register parsed from "data" is given this page's phone number before being
				// passed on.
				register.phoneNum = phoneNumber;
				close(false);
				// RegisterInfoFragment gets type 2 for the other-register flow and 0 otherwise.
				int registerType = (type == TYPE_OTHER_REGISTER ? 2 : 0);
				//注册页面
				new PageHost.IntentBuilder(this, new RegisterInfoFragment())
						.put("data", register)
						.put("type", registerType)
						.start();
				break;
			case REQ_WX_VERIFY:
				//微信登录
				log("微信注册登录成功 >>> ");
				// Hands the reply to UserSession with first argument 2, where the code-login
				// branch uses 0.
				resultHelper.onLoginResult(2, phoneNumber, null, response);
				break;
			case REQ_LOGIN_CODE:
				//登录时获取验证码成功回调
				log("获取验证码方式的验证码成功 >>> ");
				startCountDown(TIMEOUT_MS);
				break;
			case REQ_LOGIN_VERIFY:
				//使用验证码check登录
				log("");
				resultHelper.onLoginResult(0, phoneNumber, null, response);
				break;
			case REQ_CLOSE_CODE:
				//申请注销账号获取验证码成功回调
				log("");
				startCountDown(TIMEOUT_MS);
				break;
			case REQ_CLOSE_VERIFY:
				//申请注销账号
				log("注销账号成功 >>> ");
				showToast("");
				// A successful close-account request sends four events and then closes the page.
				sendEvent(16703, 0, null);
				sendEvent(14902, 0, null);
				sendEvent(16601, 0, null);
				sendEvent(20201, 0, null);
				close(false);
				break;
			case REQ_WX_CODE:
				//微信注册获取验证码成功回调
				log("");
				startCountDown(TIMEOUT_MS);
				break;
			case REQ_UNBIND_CODE:
				//微信解绑获取验证码成功回调
				log("");
				startCountDown(TIMEOUT_MS);
				break;
			case REQ_UNBIND_VERIFY:
				//微信解绑
				log("微信解绑成功 >>> ");
				showToast("微信解绑成功");
				sendEvent(17004 , 0 , null);
				close(false);
				break;
			case REQ_OLD_CODE:
				//更换手机号获取老手机号验证码
				log("获取旧手机号验证码成功 >>> ");
				startCountDown(TIMEOUT_MS);
				break;
			case REQ_NEW_CODE:
				//更换手机号获取新手机号验证码
				log("获取新手机号验证码成功 >>> ");
				startCountDown(TIMEOUT_MS);
				break;
			case REQ_OLD_VERIFY:
				//老手机号验证码验证
				log("旧手机号验证码验证成功 >>> ");
				close(false);
				// Closes this page and passes the verified old code on to ChangeNewMobileFragment.
				new PageHost.IntentBuilder(this, new ChangeNewMobileFragment())
						.put(KEY_OLD_CODE, inputCode)
						.start();
				break;
			case REQ_CHANGE_MOBILE:
				//更换手机号修改手机号
				log("新手机号验证码验证成功并更改成功 >>> ");
				// Sending 17005 also reaches this fragment's own subscription, so onMessage closes
				// this page.
				sendEvent(17005 , 0 ,null);
				sendEvent(17004 , 0 ,null);
				break;
			case REQ_GET_CODE:
				log("获取验证码成功 >>> ");
				break;
			case REQ_VOICE_RETRY:
				// 语音验证重试
				showToast(TextUtils.isEmpty(msg) ? Integer.valueOf(R.string.register_artificial) : msg);
				break;
			}

		return false;
	}

	@Override
	public void onHttpError(int reqCode, int error, String msg, Throwable e) {
		hideLoading();
		switch (reqCode) {
			case REQ_VOICE_CALL:
				//语音验证码错误
				lastErrorCode = error;
				View dialogView = View.inflate(rootView.getContext(), R.layout.dialog_double_button, null);
				ViewHelper.ViewUtil.setText(dialogView, R.id.mTvTitle, "");
				ViewHelper.ViewUtil.setText(dialogView, R.id.mTvContent, msg);
				ViewHelper.ViewUtil.setText(dialogView, R.id.mBtnOk, "");
				ViewHelper.ViewUtil.setText(dialogView, R.id.mBtnCancel, "");
				ViewHelper.ViewUtil.setClickListener(dialogView, R.id.mBtnOk, this);
				ViewHelper.ViewUtil.setClickListener(dialogView, R.id.mBtnCancel, this);
				showDialog(REQ_DIALOG, dialogView, true, R.style.NormalDialog);
				break;
			case REQ_VOICE_RETRY:
				//语音重试
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case RESULT_SEND_CODE:
				//验证码请求错误
				log("");
				sending = false;
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				// Cancelling the timer and calling onFinish directly restores the label, color and
				// enabled state at once and counts this as a finished round.
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer.onFinish();
				}
				break;
			case RESULT_VERIFY:
				//密码找回验证码对话
				codeInput.clear();
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case RESULT_REGISTER:
				// On error code 10104 all pages close and LoginFragment opens with the phone
				// number; the toast is shown in every case.
				if (error == 10104) {
					closeAllPages();
					new PageHost.IntentBuilder(this, new LoginFragment())
							.put("", phoneNumber)
							.put("pwDesc","")
							.start();
				}

				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_LOGIN_CODE:
				log("");
				sending = false;
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_LOGIN_VERIFY:
				//使用验证码登录验证码错误
				log("");
				// The login error goes to UserSession before the input is cleared for another try.
				resultHelper.onLoginError(error, msg);
				codeInput.clear();
				break;
			case REQ_CLOSE_CODE:
				log("");
				sending = false;
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_CLOSE_VERIFY:
				log("");
				codeInput.clear();
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_WX_CODE:
				sending = false;
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_WX_VERIFY:
				//微信注册登录
				log("");
				codeInput.clear();
				resultHelper.onLoginError(error, msg);
				break;
			case REQ_UNBIND_CODE:
				log("");
				sending = false;
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_UNBIND_VERIFY:
				log("");
				codeInput.clear();
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_OLD_CODE:
				log("");
				sending = false;
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_NEW_CODE:
				log("");
				sending = false;
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_OLD_VERIFY:
				log("");
				codeInput.clear();
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
			case REQ_CHANGE_MOBILE:
				log("新手机号验证码验证成功并更改失败 >>> ");
				codeInput.clear();
				showToast(TextUtils.isEmpty(msg) ? "更改新手机号失败" : msg);
				break;
			case REQ_GET_CODE:
				showToast(TextUtils.isEmpty(msg) ? "" : msg);
				break;
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling stops ticks from writing to the retry label after the fragment is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	* @Description: 语音验证码重试
	 */
	public void retryVoiceCall() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception);
			return;
		}
		if (TextUtils.isEmpty(phoneNumber)) {
			showToast("请输入正确的手机号");
			return;
		}
		HttpRequest request = new HttpRequest();
		request.setUrl(ApiUrls.SEND_ACTIVE_YY_RETRY_URL);
		request.setRequestCode(REQ_VOICE_RETRY).addParam("mobile", phoneNumber).setCallback(this).send(this);
		showLoading(true);
	}


	@Override
	public void onTextChanged(String code) {

	}

	@Override
	public void onInputComplete(String code) {
		log("" + code);
		submitCode();
	}
}
