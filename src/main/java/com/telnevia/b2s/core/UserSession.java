package com.telnevia.b2s.core;

import android.content.Context;

import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ToastUtil;

import app.frame.PageHost;
import z.store.ConfigStore;

/**
 * The login presenter of the login and register pages: logs in with a password (with the code
 * the server asked for, if any) or with WeChat, takes the login answers that a page got itself
 * (onLoginResult, onLoginError), and logs out (start).
 * <p>
 * A login stores the user (PrefKeys.UserSession.saveUser) and, in the "userinfo" store, the uid,
 * the token that every later request sends, the account and the logged-in state that
 * PrefKeys.UserSession.isLoggedIn reads. The listener page hears the presenter's own requests
 * through its HttpCallback; after a login the hosting activity is told to show home (message 120
 * to HomeAct.onActMsg), and the page closes when closeAfterLogin is set. A failed login shows the server's message and
 * reaches the listener's onHttpError; a WeChat account with no mobile bound (CODE_WX_NOT_BOUND)
 * also sends the listener page MSG_BIND_MOBILE, which opens the page that binds one.
 */
public class UserSession implements HttpRequest.HttpCallback, ApiCodes {

	/** Login types, as passed to onLoginResult: with a verification code, a password, WeChat. */
	public static final int TYPE_CODE = 0;
	public static final int DEFAULT_LOGIN_TYPE = 1;
	public static final int TYPE_WECHAT = 2;

	/** Request codes of the presenter's own requests. */
	public static final int REQUEST_LOGIN = 1901;
	public static final int REQUEST_LOGOUT = 1902;

	/** Message that makes HomeAct show the home page. */
	public static final int MSG_GO_HOME = 120;
	/** Message to the login page (LoginFragment.MSG_TEACHER_LEAVE): bind a mobile to the WeChat account. */
	public static final int MSG_BIND_MOBILE = 1208;

	/** The server's answer to a WeChat login whose account has no mobile bound yet. */
	public static final int CODE_WX_NOT_BOUND = 10108;

	/** Set by the register pages for the login that follows a registration. */
	public boolean fromRegister;
	/** Set by a page before it starts a login; cleared when the login ends. */
	public boolean loginInProgress;
	/** Whether the listener page closes after a successful login. */
	public boolean closeAfterLogin;

	protected Context context;
	private HttpRequest.HttpCallback listener;
	private int loginType;
	private String account;
	private String password;

	public UserSession(Context context) {
		this.context = context;
	}

	public void setListener(HttpRequest.HttpCallback listener) {
		this.listener = listener;
	}

	public void login(String account, String password) {
		loginWithType(account, password, DEFAULT_LOGIN_TYPE, null);
	}

	/**
	 * A password login with the verification code the server asked for.
	 */
	public void loginWithVerify(String account, String password, String code) {
		send(account, password, DEFAULT_LOGIN_TYPE, "code", code);
	}

	/**
	 * Logs in with mobile and password as the given role of the account (the identity switch);
	 * role is sent when not null.
	 */
	public void loginWithType(String account, String password, int type, String role) {
		send(account, password, type, "role", role);
	}

	private void send(String account, String password, int type, String key, String value) {
		this.loginType = type;
		this.account = account;
		this.password = password;
		HttpRequest request = new HttpRequest().setUrl(ApiUrls.LOGIN_URL).setRequestCode(REQUEST_LOGIN).setCallback(this);
		request.addParam("mobile", account).addParam("password", password);
		if (value != null)
			request.addParam(key, value);
		request.send(this);
	}

	public void loginWithWeChat(String openId, String accessToken) {
		this.loginType = TYPE_WECHAT;
		this.account = null;
		this.password = null;
		new HttpRequest().setUrl(ApiUrls.THIRD_LOGIN_URL).setRequestCode(REQUEST_LOGIN).setCallback(this)
				.addParam("openId", openId).addParam("accessToken", accessToken).send(this);
	}

	/**
	 * Logs out: tells the server, then ends the session here whatever the answer, and calls
	 * onLogout and onFinish.
	 */
	public void logout() {
		new HttpRequest().setUrl(ApiUrls.LOGOUT_URL).setRequestCode(REQUEST_LOGOUT).setCallback(this).send(this);
	}

	/**
	 * A successful login answer, whose data is the user with its token; type is how the user
	 * logged in (TYPE_CODE, DEFAULT_LOGIN_TYPE, TYPE_WECHAT). account and password are kept when
	 * not null.
	 */
	public void onLoginResult(int type, String account, String password, BaseResponse response) {
		loginInProgress = false;
		UserBean user = response.getBean(UserBean.class, KEY_DATA);
		if (user == null) {
			onLoginError(CODE_GENERAL_ERROR, DEFAULT_ERROR_MESSAGE);
			return;
		}

		PrefKeys.UserSession.saveUser(user);
		ConfigStore.ConfigKey info = new ConfigStore.ConfigKey(PrefKeys.USER_INFO_STORE);
		info.putString(PrefKeys.UID, user.uid);
		info.putString(PrefKeys.TOKEN, user.token);
		info.putString(PrefKeys.ROLE, user.role);
		if (account != null)
			info.putString("account", account);
		if (password != null)
			info.putString("password", password);
		info.putInt("login", 1);
		info.putBoolean("autologin", true);
		info.save(true);

		if (listener instanceof PageHost) {
			((PageHost) listener).sendEvent(MSG_GO_HOME, 0, null);
			if (closeAfterLogin)
				((PageHost) listener).close(false);
		}
		onFinish(REQUEST_LOGIN, true);
	}

	/**
	 * A failed login: the server's message is shown.
	 */
	public void onLoginError(int error, String msg) {
		loginInProgress = false;
		ToastUtil.show(msg);
		onFinish(REQUEST_LOGIN, false);
	}

	/**
	 * The session has ended here. force is true when the server did not confirm the logout.
	 */
	public void onLogout(int code, boolean force) {
	}

	/**
	 * Each request of the presenter ends here, with whether it succeeded.
	 */
	public void onFinish(int requestCode, boolean succ) {
	}

	@Override
	public boolean onHttpOK(String msg, BaseResponse response) {
		if (response.code == REQUEST_LOGOUT) {
			endSession(STATUS_OK, false);
			return true;
		}
		if (listener != null)
			listener.onHttpOK(msg, response);
		onLoginResult(loginType, account, password, response);
		return true;
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
		if (requestCode == REQUEST_LOGOUT) {
			endSession(errCode, true);
			return;
		}
		onLoginError(errCode, msg);
		if (loginType == TYPE_WECHAT && errCode == CODE_WX_NOT_BOUND && listener instanceof PageHost)
			((PageHost) listener).sendMessage(MSG_BIND_MOBILE, 0, null, 0);
		if (listener != null)
			listener.onHttpError(requestCode, errCode, msg, e);
	}

	private void endSession(int code, boolean force) {
		PrefKeys.UserSession.logout();
		onLogout(code, force);
		onFinish(REQUEST_LOGOUT, !force);
	}
}
