/*
 * Drives a phone-number login page with two modes: an SMS-code flow that asks the server to check
 * the number and then opens a verification page, and a password login through UserSession. A third
 * mode uses WeChat authorization. Text watchers, the mode flags loginMode and codeLoginMode, and
 * the compliance checkbox together decide whether the login button looks enabled and whether a
 * login may start. Server replies come back through onHttpOK and onHttpError, keyed by request
 * code, and page events arrive through onMessage. WeChat callbacks pass through a static
 * AuthListenerWrapper, and shareState tracks whether an authorization round trip is still waiting
 * for its result.
 */
package com.telnevia.b2s.register;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.AccountCache;
import com.telnevia.b2s.account.AccountHistoryAdapter;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.UserSession;
import com.telnevia.b2s.fragment.PermissionDialogFragment;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.SharedPrefs;
import com.telnevia.b2s.view.ClearableEditHelper;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import z.store.ConfigStore.ConfigKey;
import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 登录页
 *
 */

public class LoginFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener
														  , CompoundButton.OnCheckedChangeListener
														  , TextView.OnEditorActionListener, ListConstants
														  , HttpRequest.HttpCallback, UMAuthListener {

	private static final String PAGE_NAME_LOGIN = "登录页";
	/**
	 * The code button counts down for 60 seconds and redraws every 100 ms; the label shows whole
	 * seconds only.
	 */
	private static final long COUNTDOWN_MS = 60000L;
	private static final long TICK_INTERVAL_MS = 100L;

	private UserSession loginPresenter;
	private EditText accountEdit;
	private EditText passwordEdit;
	private EditText codeEdit;
	private LinearLayout scrollLayout;
	private RelativeLayout passwordLayout;
	private ImageView passwordToggleIcon;
	private TextView countDownText;
	private TextView complianceText;
	private CheckBox complianceCheckBox;
	private ListView accountListView;
	private CountDownTimer countDownTimer;
	private UMShareAPI shareApi;
	private CustomTextView titleText;
	private CustomTextView subTitleText;
	private CustomTextView switchModeText;
	private CustomTextView extraText;
	private CustomButton loginButton;
	private CustomTextView findPasswordText;
	private AccountHistoryAdapter accountAdapter;

	private View accountHistoryView;
	/**
	 * Set while an SMS request or its countdown is running, so repeated taps on the code button
	 * send nothing until onFinish clears it.
	 */
	private boolean codeSending;
	/**
	 * True only after MSG_JOIN_DONE supplies a verification code; editing the account or password
	 * clears it again through hideCodeLayout.
	 */
	private boolean codeLoginMode;
	/**
	 * Holds MODE_CODE (0) or MODE_PASSWORD (1); it starts at 0, so the page opens in code mode
	 * unless the arguments ask for password mode.
	 */
	private int loginMode;
	/**
	 * Bracketed agreement names collected by setupCompliance; showComplianceDialog shows them as
	 * the dialog text.
	 */
	private StringBuilder complianceNames = new StringBuilder();
	/**
	 * Builds up across layout passes, so each pass only adds the distance the target still sits
	 * below the visible area.
	 */
	private int scrollOffset;

	// 分享平台索引
	private int platformIndex;

	// 账号输入框管理器
	private ClearableEditHelper accountWatcher = new ClearableEditHelper() {

		// Any edit to the account hides the code row and re-checks the button, because a code
		// entered earlier no longer matches the changed credentials.
		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			hideCodeLayout();
			refreshLoginButton();
		}

	};


	private String phone;
	private String password;
	private boolean complianceChecked;
	private boolean passwordVisible;
	private int scrollTopMargin;

	private String verifyCode;

	// 密码输入框管理器
	private ClearableEditHelper passwordWatcher = new ClearableEditHelper() {

		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			hideCodeLayout();
			refreshLoginButton();
		}

	};

	/**
	 * Editing the code only refreshes the button; it must not call hideCodeLayout, which would
	 * clear codeLoginMode while the code is being typed.
	 */
	private ClearableEditHelper codeWatcher = new ClearableEditHelper() {

		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			refreshLoginButton();
		}

	};

	/**
	 * Static, so one wrapper outlives each fragment instance; startThirdPartyLogin points it at
	 * the current fragment and onDestroy detaches it.
	 */
	private static AuthListenerWrapper authListener;
	private String openId;
	private String accessToken;
	private FragmentActivity activity;
	/**
	 * platformIndex indexes this array: 4 maps to SHARE_MEDIA.WEIXIN, and index 0 holds the
	 * Integer 0, which never equals a SHARE_MEDIA, so callbacks arriving while platformIndex is 0
	 * are ignored.
	 */
	private static final Object[] PLATFORM_ORDER;
	private boolean paused;
	private static final int PLATFORM_WEIXIN = 4;
	public static final int MSG_SHOW_BIND_PHONE = 1202;
	/**
	 * 0 means idle, 1 means authorization has started, and 2 means the page resumed while waiting,
	 * with a MSG_RESET_SHARE timeout pending.
	 */
	private int shareState;
	private String sharePlatformName;
	private ClickThrottle clickGuard = new ClickThrottle();
	public static final int MSG_ARGS_UPDATE = 1200;
	public static final int MSG_SMS_SENT = 1201;
	public static final int MSG_OPEN_REGISTER = 1203;
	public static final int MSG_REFRESH_INPUT = 1204;
	public static final int MSG_RESET_SHARE = 1205;
	public static final int MSG_CURSOR_POSITION = 1206;
	public static final int MSG_SCROLL_MARGIN = 1207;
	public static final int MSG_TEACHER_LEAVE = 1208;
	public static final int MSG_JOIN_DONE = 1209;
	public static final int MSG_CHAT = 1210;
	public static final int MSG_GET_CODE_TYPE = 1211;
	private String phoneNumber;
	private static final int MODE_CODE = 0;
	private static final int MODE_PASSWORD = 1;

	// 参数键名
	public static final String KEY_ACCOUNT = "ac";          // 账号
	public static final String KEY_PASSWORD = "pw";         // 密码
	public static final String KEY_AUTO_LOGIN = "auto";     // 自动登录标志
	public static final String KEY_PW_LOGIN = "pwLogin";    // 是否用密码登录
	public static final String KEY_PW_DESC = "pwDesc";      // 密码描述
	public static final int FLAG_ONE =	1;                   // 自动登录标志

	static {
		PLATFORM_ORDER = new Object[] { -1, 0,
				SHARE_MEDIA.QQ, SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN };

				}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached, so view setup, argument handling and listener registration
		// run only once for this fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_login, null);
			setPageName("登录页面");
			activity = getActivity();
			initViews();
			initData();
		}
		return rootView;
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// The helpers wire each edit box to its clear icon; the password helper also gets the
		// show-password icon.
		accountWatcher.bind(rootView, R.id.editTxt_nickName, R.id.iv_nickName_x);
		passwordWatcher.bind(rootView, R.id.editTxt_password, R.id.iv_password_x, R.id.mIvPWDOpen);
		codeWatcher.bind(rootView, R.id.mEdCode, R.id.mIvCodeX);
		accountEdit = (EditText) findView(R.id.editTxt_nickName);
		passwordEdit = (EditText) findView(R.id.editTxt_password);
		loginButton = (CustomButton) findView(R.id.mBtnLogin);
		codeEdit = (EditText) findView(R.id.mEdCode);
		countDownText = (TextView) findView(R.id.mTvTime);
		titleText = (CustomTextView) findView(R.id.mTvTitle);
		subTitleText = (CustomTextView) findView(R.id.mTvSubTitle);
		passwordLayout = (RelativeLayout) findView(R.id.mRlPW);
		switchModeText = (CustomTextView) findView(R.id.mTvChange);
		passwordToggleIcon = (ImageView) findView(R.id.mIvPWDOpen);
		complianceCheckBox = (CheckBox) findView(R.id.mCbCompliance);
		complianceText = (TextView) findView(R.id.mTvSubmit);
		scrollLayout = (LinearLayout) findView(R.id.mLlScroll);
		findPasswordText = (CustomTextView) findView(R.id.mTvFindPassword);
		passwordEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		passwordEdit.setOnEditorActionListener(this);
		// The account history list is inflated from its stub only in debug builds, where it is
		// filled from AccountCache.
		if (AppConfig.DEBUG) {
			accountHistoryView = ((ViewStub) findView(R.id.mVS)).inflate();
			accountListView = (ListView) accountHistoryView.findViewById(R.id.lv_account_history);
			accountListView.setOnItemClickListener(this);
			accountAdapter = new AccountHistoryAdapter(rootView.getContext());
			accountListView.setAdapter(accountAdapter);
			accountListView.setOnItemClickListener(this);
			accountAdapter.setAccounts(AccountCache.loadAccounts(rootView.getContext()));
		} else if (accountHistoryView != null) {
			accountHistoryView.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The two registered events let other pages deliver new arguments and the entered
		// verification code back to this fragment.
		registerEvent(MSG_SMS_SENT);
		registerEvent(MSG_JOIN_DONE);
		setupCompliance();
		complianceCheckBox.setOnCheckedChangeListener(this);
		loginPresenter = new UserSession(rootView.getContext());
		loginPresenter.setListener(this);
		applyArguments(getArguments());
		// Delayed by 100 ms so the scroll layout's margins are read after the first layout pass.
		sendMessage(MSG_SCROLL_MARGIN, 0, null, 100);
		addScrollListener(scrollLayout, loginButton);
		showFirstNotice();
	}

	/**
	 * 应用启动参数
	 * @param args 参数Bundle
	 */
	private void applyArguments(Bundle args) {
		// A null bundle changes nothing; an empty password argument still clears the password
		// field.
		if (args != null) {
			String account = args.getString(KEY_ACCOUNT);
			String pwd = args.getString(KEY_PASSWORD);
			int autoLogin = args.getInt(KEY_AUTO_LOGIN, 0);
			boolean pwdLogin = args.getBoolean(KEY_PW_LOGIN);
			String pwdDesc = args.getString(KEY_PW_DESC);
			if (!TextUtils.isEmpty(account)) {
				accountEdit.setText(account);
			}
			if (!TextUtils.isEmpty(pwdDesc)) {
				passwordEdit.setHint(pwdDesc);
			}
			passwordEdit.setText(TextUtils.isEmpty(pwd) ? "" : pwd);
			// An auto-login flag of 1 starts a password login at once, before the page has been
			// shown; the compliance checkbox is not consulted on this path.
			if (autoLogin == FLAG_ONE) {
				loginMode = MODE_PASSWORD;
				doPasswordLogin();
			}
			if (pwdLogin) {
				loginMode = MODE_PASSWORD;
				switchLoginMode();
			}
		}
	}

	/**
	 * 处理点击事件
	 * @param view 被点击的视图
	 */
	@Override
	public void onClick(View view) {
		// Taps that ClickThrottle counts as too fast are dropped for every view handled here.
		if (clickGuard.isFastClick())
			return;
		switch (view.getId()) {

			// 登录按钮
			case R.id.mBtnLogin: {
				Logger2.onEvent(PAGE_NAME_LOGIN, "登录");
				// validatePhone returns true on bad input and also stores the trimmed number in
				// phone, which loginByCode and findPassword read.
				if (validatePhone()) {
					return;
				}
				if (!complianceChecked) {
					showComplianceDialog();
					return;
				}
				// Code mode sends request 1211; a successful reply opens CheckMobileFragment with
				// type 1.
				if (loginMode == 0) {
					loginByCode();
				} else {
					doPasswordLogin();
				}
				// Debug builds keep up to a joined account-and-password entry in the history list,
				// but only when phone has at least 11 characters.
				if (AppConfig.DEBUG) {
					if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
						try {
							String acc = phone + "&c@34~" + password;
							accountAdapter.addAccount(acc);
							accountAdapter.notifyDataSetChanged();
							AccountCache.saveAccounts(rootView.getContext(), accountAdapter.getAccounts());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						return;
					}
				}
				break;
			}

			// 返回按钮
			case R.id.mIvClose: {
				Logger2.onEvent(PAGE_NAME_LOGIN, "返回");
				close(true);
				break;
			}

			// 获取验证码
			case R.id.mTvTime: {
				Logger2.onEvent(PAGE_NAME_LOGIN, "获取验证码");
				requestCode();
				break;
			}

			// 密码显示切换
			case R.id.mIvPWDOpen: {
				passwordVisible = !passwordVisible;
				updatePasswordVisibility();
				break;
			}

			// 切换登录方式
			case R.id.mTvChange: {
				// Flips between 0 and 1, then switchLoginMode redraws the titles and shows or
				// hides the password row.
				loginMode = loginMode == 0 ? 1 : 0;
				switchLoginMode();
				break;
			}

			// 忘记密码
			case R.id.mTvFindPassword: {
				Logger2.onEvent(PAGE_NAME_LOGIN, "找回密码");
				if (validatePhone()) {
					return;
				}
				if (!checkNetwork()) {
					return;
				}
				findPassword();
				break;
			}

			// 微信登录
			case R.id.mTvWX: {
				Logger2.onEvent(PAGE_NAME_LOGIN, "微信");
				// Without the WeChat client installed only a toast appears; otherwise the index
				// and name recorded here let later callbacks recognize this attempt.
				if (Logger2.isWeixinInstalled(activity)) {
					if (!checkNetwork()) {
						return;
					}
					platformIndex = PLATFORM_WEIXIN;
					sharePlatformName = "wx";
					startThirdPartyLogin(SHARE_MEDIA.WEIXIN);
				} else {
					showToast("请先安装微信客户端");
				}
				return;
			}

			// 协议确认按钮
			case R.id.mBtnOk: {
				// Closes the compliance dialog, which was shown under the MSG_CURSOR_POSITION id.
				dismissDialog(MSG_CURSOR_POSITION);
				return;
			}

			// 空白区域点击
			case R.id.mRlBGRoot: {
				setKeyboardVisible(false, (View) null);
				break;
			}

			default: {
				super.onClick(view);
				break;
			}
		}
	}

	/**
	 * 验证输入的手机号是否有效
	 * @return true表示验证失败
	 */
	private boolean validatePhone() {
		// Only emptiness and a minimum of 11 characters are checked; a 10-character entry shows
		// the second toast.
		phone = accountEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			showToast("请输入手机号");
			return true;
		}
		if (phone.length() < 11) {
			showToast("请输入正确手机号");
			return true;
		}
		return false;
	}

	/**
	 * 切换密码框明文状态
	 */
	private void updatePasswordVisibility() {
		log("isPWDOpen=" + passwordVisible);
		// HideReturnsTransformationMethod shows the text as typed, and
		// PasswordTransformationMethod masks it; the icon is switched to match.
		if (passwordVisible) {
			passwordToggleIcon.setImageResource(R.drawable.ic_pwd_open);
			passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			passwordToggleIcon.setImageResource(R.drawable.ic_pwd_open_close);
			passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}

	/**
	 * 执行密码登录
	 */
	private void doPasswordLogin() {
		// Each failed check hides the loading indicator, because callers such as MSG_JOIN_DONE
		// show it before calling.
		phone = accountEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone) || phone.length() < 11) {
			showToast("请输入正确的手机号");
			hideLoading();
			return;
		}
		password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			showToast("请输入密码");
			hideLoading();
			return;
		}
		if(rootView != null) {
			if (!NetUtil.checkNet(rootView.getContext())) {
				showToast("网络连接失败，请稍后再试");
				hideLoading();
				return;
			}
		}
		// Reached with codeLoginMode set when MSG_JOIN_DONE delivered a null or empty code.
		if (codeLoginMode && TextUtils.isEmpty(verifyCode)) {
			showToast("请输入验证码");
			hideLoading();
			return;
		}
		// In code mode the loading indicator was already shown by MSG_JOIN_DONE, so it is shown
		// here only for a plain password login.
		if (!codeLoginMode) {
			showLoading(true);
		}
		setKeyboardVisible(false, (View) null);
		// The flag on the presenter is set before the request starts, in both the plain and the
		// verified login path.
		loginPresenter.loginInProgress = true;
		if (codeLoginMode) {
			loginPresenter.loginWithVerify(phone, password, verifyCode);
		} else {
			loginPresenter.login(phone, password);
		}
	}

	/**
	 * 处理编辑框完成操作
	 * @param v 视图
	 * @param actionId 操作ID
	 * @param event 键盘事件
	 * @return 是否已处理
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the password box registers this listener, so v is the password field; Send, Done
		// and a hardware Enter key-down all trigger a login.
		if (actionId == EditorInfo.IME_ACTION_SEND
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| (null != event
				&& KeyEvent.KEYCODE_ENTER == event.getKeyCode()
				&& KeyEvent.ACTION_DOWN == event.getAction())) {
			if (TextUtils.isEmpty(v.getText().toString().trim())) {
				showToast("请输入密码");
			} else if (!complianceChecked) {
				showComplianceDialog();
			} else {
				doPasswordLogin();
			}
		}
		// Returning false leaves the input method's default handling of the action in place.
		return false;
	}

	/**
	 * 账号历史列表项点击
	 * @param parent 列表视图
	 * @param view 被点击的视图
	 * @param position 位置
	 * @param id 项ID
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Entries are stored as account, separator, password; an entry without the separator fills
		// the account and clears the password box.
		String accountStr = (String) accountAdapter.getItem(position);
		int separatorIndex = accountStr.indexOf("&c@34~");
		if (separatorIndex == -1) {
			accountEdit.setText(accountStr);
			passwordEdit.setText("");
		} else {
			CharSequence account = accountStr.subSequence(0, separatorIndex);
			CharSequence password = accountStr.subSequence(separatorIndex + "&c@34~".length(), accountStr.length());
			accountEdit.setText(account);
			passwordEdit.setText(password);
		}
	}

	/**
	 * 处理消息
	 * @param msg 消息类型
	 * @param arg1 参数1
	 * @param obj 参数2
	 */
	@Override
	public void onMessage(int msg, int arg1, Object obj) {
		switch (msg) {
			case MSG_SMS_SENT:{
				// A Bundle sent by another page is applied the same way as the launch arguments,
				// so it can fill fields or start a login.
				if(obj instanceof Bundle){
					applyArguments((Bundle)obj);
				}
				break;
			}

			case MSG_REFRESH_INPUT:{
				hideCodeLayout();
				refreshLoginButton();
				break;
			}

			case MSG_RESET_SHARE:{
				shareState = 0;
				hideLoading();
				break;
			}

			case MSG_OPEN_REGISTER: {
				// Type 10 with skip false opens the check-mobile page for the number last stored
				// in phone.
				PageHost.IntentBuilder builder = new PageHost.IntentBuilder(LoginFragment.this, new CheckMobileFragment());
				builder.put("type", 10)
						.put("skip", Boolean.valueOf(false)).put("data", phone);
				builder.start();
				break;
			}

			case MSG_JOIN_DONE: {
				// obj is the verification code string; setting codeLoginMode sends the next
				// doPasswordLogin through loginWithVerify.
				showLoading(true);
				verifyCode = (String) obj;
				codeLoginMode = true;
				doPasswordLogin();
				break;
			}

			case MSG_TEACHER_LEAVE:{
				log("跳转到三方绑定手机号页面");
				PageHost.IntentBuilder builder = new PageHost.IntentBuilder(LoginFragment.this, new BindMobileFragment());
				// Passes the WeChat openId and access token collected in onComplete on to the
				// bind-phone page.
				builder.put("type", 5)
						.put("data", phone).put("openId", openId).put("accesstoken", accessToken);
				builder.start();
				break;
			}

			case MSG_SCROLL_MARGIN: {
				// Records the scroll layout's top margin once the delayed message posted in
				// initData arrives.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollLayout.getLayoutParams();
				scrollTopMargin = params.topMargin;
				log("mLlScrollTopMargin=" + scrollTopMargin);
				break;
			}
			default:{
				super.onMessage(msg, arg1, obj);
			}
		}
	}

	/**
	 * 隐藏验证码布局
	 */
	private void hideCodeLayout() {
		// Leaving code mode here forces canLogin and doPasswordLogin back to the plain password
		// rules.
		codeLoginMode = false;
		ViewUtil.setVisibility(rootView, R.id.mRlCode, View.GONE);
	}


	/**
	 * 刷新登录按钮状态
	 */
	private void refreshLoginButton() {
		boolean canLogin = canLogin();
		setLoginButtonState(canLogin);
	}


	/**
	 * 检查是否可以登录
	 * @return true表示可以登录
	 */
	private boolean canLogin() {
		// Code mode needs only the account; password mode needs the password too, plus the code
		// while codeLoginMode is set.
		boolean isEmpty = false;
		int phoneLength = 0;
		if (loginMode == 0) {
			isEmpty = accountWatcher.isEmpty();
		} else if (loginMode == 1) {
			if (codeLoginMode) {
				isEmpty = accountWatcher.isEmpty()|| passwordWatcher.isEmpty()||codeWatcher.isEmpty();
			}else {
				isEmpty = accountWatcher.isEmpty()||passwordWatcher.isEmpty();
			}
		}
		phoneLength = accountWatcher.getText().length();
		// Every mode also requires exactly 11 characters, so a filled 12-character account still
		// leaves the button in its normal state.
		return !isEmpty&&phoneLength==11;
	}

	/**
	 * 设置登录按钮状态
	 *
	 * @param enabled true表示启用登录按钮
	 */
	private void setLoginButtonState(boolean enabled) {
		if (enabled) {
			loginButton.setBackgroundResource(R.drawable.ic_login_selected);
		} else {
			loginButton.setBackgroundResource(R.drawable.ic_login);
		}
	}

	/**
	 * 请求验证码
	 */
	private void requestCode() {
		// Only emptiness is checked here, not length; the button is greyed out even when a send is
		// already running.
		if (!NetUtil.checkNet(getActivity())) {
			showToast(Integer.valueOf(R.string.net_exception));
			return;
		}
		phoneNumber = accountWatcher.getText();
		if (TextUtils.isEmpty(phoneNumber)) {
			showToast("请输入正确的手机号");
			return;
		}
		setKeyboardVisible(false, (View) null);
		countDownText.setBackgroundResource(R.drawable.btn_rectangle_gray4);
		ViewUtil.setTextColor(countDownText, R.color.gray_888888);
		// The greyed style set above stays until the countdown's onFinish restores it.
		if (!codeSending) {
			codeSending = true;
			sendCodeRequest();
		}
	}

	/**
	 * 发送验证码请求
	 */
	private void sendCodeRequest() {
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setUrl(ApiUrls.SEND_SMS_URL);
		// Request 1202 sends type 4; the countdown starts right away rather than waiting for the
		// reply.
		httpRequest.setRequestCode(1202).addParam("mobile", phoneNumber).addParam("type", 4).setCallback(this).send((Object)this);
		startCountDown(COUNTDOWN_MS);
	}

	/**
	 * 启动倒计时
	 *
	 * @param millis 倒计时时间（毫秒）
	 */
	public void startCountDown(long millis) {
		// A new timer replaces the field each time, and onHttpError cancels whichever timer the
		// field holds now.
		countDownTimer = new CountDownTimer(millis, TICK_INTERVAL_MS) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates: with 59,950 ms left the label reads 59s.
				countDownText.setText(millisUntilFinished / 1000 + "s");
			}

			@Override
			public void onFinish() {
				countDownText.setEnabled(true);
				countDownText.setText(R.string.refresh_checkNum);
				countDownText.setBackgroundResource(R.drawable.bg_rectangle_code);
				ViewUtil.setTextColor(countDownText, R.color.security_code);
				// Clearing codeSending here is the only place that lets requestCode send again.
				codeSending = false;
			}

		};
		countDownTimer.start();
	}

	@Override
	public boolean onHttpOK(String key, BaseResponse response) {
		hideLoading();
		// Switches on the response code: 1211 opens the check page with type 1, 1210 with type 2,
		// and 1202 only logs.
		switch (response.code) {
			case 1211:{
				log("获取验证码方式的验证码成功 >>> ");
				PageHost.IntentBuilder builder = new PageHost.IntentBuilder(LoginFragment.this, new CheckMobileFragment());
				builder.put("type", 1).put("data", phone).put("skip", Boolean.valueOf(true));
				builder.start();
				break;
			}
			case 1202:
				log("获取验证码成功");
				break;
			case 1210:{
				log("获取验证码成功");
				PageHost.IntentBuilder builder2 = new PageHost.IntentBuilder(LoginFragment.this, new CheckMobileFragment());
				builder2.put("type", 2).put("data", phone).put("skip", Boolean.valueOf(true));
				builder2.start();
				break;
			}
			default:
				break;
		}
		return false;
	}

	@Override
	public void onHttpError(int key, int status, String msg, Throwable err) {
		hideLoading();
		// The cases match the request codes set in sendCodeRequest (1202), findPassword (1210) and
		// loginByCode (1211); each shows the server message or a default text.
		switch (key) {
			case 1211:{
				log("获取验证码失败");
				showToast(TextUtils.isEmpty(msg) ? "获取验证码失败" : msg);
				break;
			}
			case 1202:
				log("获取验证码失败");
				showToast(TextUtils.isEmpty(msg) ? "获取验证码失败" : msg);
				// Cancelling and then calling onFinish by hand restores the code button at once
				// instead of after 60 seconds.
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer.onFinish();
				}
				break;
			case 1210:{
				showToast(TextUtils.isEmpty(msg) ? "获取验证码失败" : msg);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 启动第三方登录
	 *
	 * @param media 分享平台
	 */
	private void startThirdPartyLogin(SHARE_MEDIA media) {
		// When the network is down, platformIndex is reset to 0 so any late callback for this
		// attempt is ignored.
		if (!NetUtil.checkNet(activity)) {
			platformIndex = 0;
			showToast(Integer.valueOf(R.string.net_exception2));
			return;
		}
		showLoading(true);
		initShareApi();
		// State 1 lets onResume tell that the app went away for authorization and has come back.
		shareState = 1;
		authListener.setListener(this);
		shareApi.getPlatformInfo(activity, media, authListener);
	}

	/**
	 * 初始化分享API
	 */
	private void initShareApi() {
		// The share API and the static wrapper are created once and reused for later attempts.
		if (shareApi != null) {
			return;
		}
		shareApi = Logger2.share(this, 0).getShareApi();
		if (authListener == null) {
			authListener = new AuthListenerWrapper(this);
		}
	}

	/**
	 * 协议复选框状态变化
	 * @param buttonView 复选框
	 * @param isChecked 是否选中
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		complianceChecked = isChecked;
	}


	@Override
	public void onStart(SHARE_MEDIA platform) {}

	@Override
	public void onComplete(SHARE_MEDIA media, int action, Map<String, String> data) {
		// Callbacks for other platforms, or those arriving while platformIndex is 0, are ignored.
		if (media != PLATFORM_ORDER[platformIndex]) {
			return;
		}
		// true means the attempt was still being tracked; resetShareState also removes a pending
		// MSG_RESET_SHARE timeout.
		boolean hasShared = resetShareState();
		if (platformIndex == PLATFORM_WEIXIN) {
			openId = data.get("openid");
			accessToken = data.get("access_token");
			log("微信登录成功 >>> openid=" + openId);
			if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
				platformIndex = 0;
				if (loginPresenter != null) {
					// When the timeout already hid the loading indicator (state reset to 0), it is
					// shown again for the server login.
					if (!hasShared) {
						showLoading(true);
					}
					loginPresenter.loginWithWeChat(openId, accessToken);
					return;
				}
			}
		}
		// Reached for a non-WeChat index, a missing openid or token, or no presenter.
		showToast("授权失败");
		hideLoading();
	}

	@Override
	public void onError(SHARE_MEDIA media, int action, Throwable err) {
		// Only an error for the tracked platform shows a toast and reports a result; the stored
		// authorization is deleted in every case.
		if (media == PLATFORM_ORDER[platformIndex]) {
			showToast("授权失败");
			resetShareState();
			hideLoading();
			if (sharePlatformName != null) {
				int errorCode = action;
				// Actions 1 and 2 are reported as 601 and 602; any other action is passed through
				// unchanged.
				if (errorCode == 1 || errorCode == 2) {
					errorCode += 600;
				}
				sendLoginResult(sharePlatformName, errorCode);
			}
			platformIndex = 0;
		}
		shareApi.deleteOauth(activity, media, authListener);
	}

	@Override
	public void onCancel(SHARE_MEDIA media, int action) {
		showToast("授权取消");
		// The toast appears for any cancel, but the rest of the cleanup runs only for the tracked
		// platform.
		if (media != PLATFORM_ORDER[platformIndex]) {
			return;
		}
		if (sharePlatformName != null) {
			sendLoginResult(sharePlatformName, 2);
		}
		platformIndex = 0;
		resetShareState();
		shareApi.deleteOauth(activity, media, authListener);
		platformIndex = 0;
		hideLoading();
	}

	/**
	 * 重置分享状态
	 * @return true表示有分享需要重置
	 */
	private boolean resetShareState() {
		// Returns whether an attempt was in progress, so onComplete knows whether the loading
		// indicator may already be hidden.
		boolean hasShared = false;
		if (shareState != 0) {
			if (shareState == 2) {
				removeMessages(MSG_RESET_SHARE);
			}
			shareState = 0;
			hasShared = true;
		}
		return hasShared;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Coming back in state 1 starts a 2-second wait; if no callback arrives first,
		// MSG_RESET_SHARE clears the state and hides loading.
		if (shareState == 1) {
			shareState = 2;
			sendMessage(MSG_RESET_SHARE, 0, null, 2000);
		}
	}

	public void sendLoginResult(String platform, int result) {
		log("sendLoginResult >> plat=" + platform + " ,res=" + result);
	}

	/**
	 * 切换登录模式（密码/验证码）
	 */
	private void switchLoginMode() {
		// Code mode hides the password row and the find-password link; password mode shows both,
		// and the switch link names the other mode.
		if (loginMode == 0) {
			passwordLayout.setVisibility(View.GONE);
			switchModeText.setText(R.string.login_pw_title);
			titleText.setText(R.string.login_code_title);
			subTitleText.setText(R.string.login_code_subtitle);
			findPasswordText.setVisibility(View.GONE);
		} else if (loginMode == 1) {
			passwordLayout.setVisibility(View.VISIBLE);
			switchModeText.setText(R.string.login_code_title);
			titleText.setText(R.string.login_pw_title);
			findPasswordText.setVisibility(View.VISIBLE);
			subTitleText.setText(R.string.login_pw_subtitle);
		}
		adjustScrollPosition(scrollLayout, switchModeText);
	}

	/**
	 * 设置合规协议
	 */
	private void setupCompliance() {
		// Reads a JSON list from the "app" config key; an empty value or a parse failure leaves
		// the agreement text and complianceNames as they were.
		ConfigKey loginKey = new ConfigKey("app");
		loginKey.load();
		String complianceJson = loginKey.getString("compliance");
		if (TextUtils.isEmpty(complianceJson)) {
			return;
		}
		try {
			ArrayList<AppVersionBean.Compliance> list = JsonWrapper.parseList(complianceJson, AppVersionBean.Compliance.class);
			if (list != null && list.size() != 0) {
				StringBuilder textBuilder = new StringBuilder();
				textBuilder.append("我已阅读");
				int count = list.size();
				int[] spanIndices = new int[count * 2];
				ClickableSpan[] clickableSpans = new ClickableSpan[count];
				for (int i = 0; i < count; i++) {
					AppVersionBean.Compliance compliance = list.get(i);
					// Null entries and those with showLoginPage 0 add no text and leave a null
					// span slot, which the second loop skips.
					if (compliance != null && compliance.showLoginPage != 0) {
						complianceNames.append("《").append(compliance.name).append("》");
						textBuilder.append("《");
						// Offsets mark only the name inside the brackets: after 我已阅读《 (5 chars), a
						// 4-character name spans 5 to 9.
						spanIndices[i * 2] = textBuilder.toString().length();
						textBuilder.append(compliance.name);
						spanIndices[i * 2 + 1] = textBuilder.toString().length();
						textBuilder.append("》");
						if (i < count - 1) {
							complianceNames.append("、");
							textBuilder.append("、");
						}
						final String name = compliance.name;
						final String uri = compliance.uri;
						clickableSpans[i] = new ClickableSpan() {
							@Override
							public void onClick(View widget) {
								Logger2.onEvent("登录页", name);
								PageHost.IntentBuilder builder = new PageHost.IntentBuilder(LoginFragment.this, new WebFragment());
								builder.put("url", uri)
										.put("flags", 3);
								builder.start();
							}

							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								ds.setColor(0xFF999999);
								ds.setUnderlineText(false);
								ds.setFakeBoldText(true);
							}
						};
					}
				}
				// Spans are applied in a second pass because the offsets are known only once the
				// whole text is built.
				SpannableString spannableString = new SpannableString(textBuilder.toString());
				for (int i = 0; i < count; i++) {
					if (clickableSpans[i] != null) {
						spannableString.setSpan(clickableSpans[i],
								spanIndices[i * 2],
								spanIndices[i * 2 + 1], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
				complianceText.setMovementMethod(LinkMovementMethod.getInstance());
				complianceText.setHintTextColor(Color.TRANSPARENT);
				complianceText.setText(spannableString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示协议确认对话框
	 */
	private void showComplianceDialog() {
		// The dialog lists complianceNames, and its OK button comes back to onClick, which
		// dismisses it.
		if(rootView == null){
			return;
		}
		View dialogView = View.inflate(rootView.getContext(), R.layout.dialog_common_new_one_button, null);
		if(null == dialogView){
			return;
		}
		ViewUtil.setText(dialogView, R.id.mTvTitle, "请勾选并同意");
		ViewUtil.setText(dialogView, R.id.mTvDesc, complianceNames.toString());
		ViewUtil.setText(dialogView, R.id.mBtnOk, "确定");
		ViewUtil.setClickListener(dialogView, R.id.mBtnOk, this);
		showDialog(MSG_CURSOR_POSITION, dialogView, false, R.style.NormalDialog);
	}

	/**
	 * Runs on every global layout, so the view is adjusted each time the keyboard opens or closes.
	 */
	private void addScrollListener(final View root, final View target) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				adjustScrollPosition(root, target);
			}
		});
	}

	/**
	 * 调整滚动到目标视图
	 *
	 * @param root 根视图
	 * @param target 目标视图
	 */
	private void adjustScrollPosition(View root, View target) {
		// Skipped while paused so layout passes in the background do not move the view.
		if (paused) {
			return;
		}
		Rect visibleRect = new Rect();
		root.getWindowVisibleDisplayFrame(visibleRect);
		// The part of the window below the visible frame; more than 150 pixels is treated as the
		// keyboard being open.
		int keyboardHeight = root.getRootView().getHeight() - visibleRect.bottom;
		if (keyboardHeight > 150) {
			int[] location = new int[2];
			target.getLocationInWindow(location);
			// Example: target bottom at 1500 with visible bottom at 1200 adds 300; after
			// scrolling, the next pass sees a delta near 0.
			int scrollDelta = location[1] + target.getHeight() - visibleRect.bottom;
			scrollOffset += scrollDelta;
		} else {
			scrollOffset = 0;
		}
		// A negative total is reset to 0 and the method returns without scrolling.
		if (scrollOffset < 0) {
			scrollOffset = 0;
			return;
		}
		log("scrollToView.getHeight()=" + target.getHeight() + ", mScrollToPosition=" + scrollOffset);
		root.scrollTo(0, scrollOffset);
	}

	/**
	 * 检查网络连接
	 * @return true表示网络可用
	 */
	public boolean checkNetwork() {
		// Shows the network toast itself, so callers can simply return on false.
		if (!NetUtil.checkNet(getActivity())) {
			showToast(Integer.valueOf(R.string.net_exception));
			return false;
		}
		return true;
	}

	/**
	 * 验证码登录
	 */
	private void loginByCode() {
		if (!checkNetwork()) {
			return;
		}
		HttpRequest httpRequest = new HttpRequest();
		showLoading(true);
		// Asks the server to check the number stored in phone by validatePhone, under the login
		// category.
		httpRequest.setUrl(ApiUrls.SEND_CHECK_HAWO_CODE_URL).setRequestCode(1211).addParam("mobile", phone).addParam("category", "login").setCallback(this).send((Object)this);
	}

	/**
	 * 找回密码，请求验证码
	 */
	private void findPassword() {
		if (!checkNetwork()) {
			return;
		}
		HttpRequest httpRequest = new HttpRequest();
		showLoading(true);
		// Request 1210 sends type 2 for the number in phone; success opens the check page with
		// type 2.
		httpRequest.setUrl(ApiUrls.SEND_SMS_URL).setRequestCode(1210).addParam("mobile", phone).addParam("type", 2).setCallback(this).send((Object)this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Read by adjustScrollPosition; onResume clears it.
		paused = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// The wrapper is static, so it is detached only if it still points at this fragment and
		// not at a newer one.
		if (authListener != null && authListener.listener == this) {
			authListener.setListener(null);
		}
	}

	/**
	 * 显示隐私权限说明
	 */
	private void showFirstNotice() {
		if(null == rootView) {
			return;
		}
		// The permission notice opens only on the first visit; the stored flag is set to false
		// right after it is shown.
		boolean isFirstNotice = SharedPrefs.getBoolean("key_first_notice", "key_first_notice", Boolean.valueOf(true));
		if (isFirstNotice) {
			PageHost.IntentBuilder builder = new PageHost.IntentBuilder(LoginFragment.this, new PermissionDialogFragment());
			builder.put("key_first_notice", Boolean.valueOf(true)).start();
			SharedPrefs.putBoolean("key_first_notice", "key_first_notice", Boolean.valueOf(false));
		}
	}

	/**
	 * Forwards authorization callbacks to a listener that can be swapped, so the static share API
	 * never holds a destroyed fragment once it has been detached.
	 */
	public static class AuthListenerWrapper implements UMAuthListener {

		private UMAuthListener listener;

		public AuthListenerWrapper(UMAuthListener listener) {
			this.listener = listener;
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			// Callbacks with action 1 are dropped in all three methods, as are all callbacks while
			// no listener is set.
			if (action != 1 && listener != null) {
				listener.onComplete(platform, action, data);
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable errCode) {
			if (action != 1 && listener != null) {
				listener.onError(platform, action, errCode);
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			if (action != 1 && listener != null) {
				listener.onCancel(platform, action);
			}
		}

		@Override
		public void onStart(SHARE_MEDIA platform) {}

		/**
		 * Passing null stops all forwarding until startThirdPartyLogin sets a listener again.
		 */
		public void setListener(UMAuthListener listener) {
			this.listener = listener;
		}

	}

}
