/*
 * Collects device and app details once, in a lazily created single instance, and adds them to
 * outgoing requests. fillCommonParams stamps the full set, plus a timestamp and the session token,
 * onto a request's parameters and then signs them. appendCommonParams adds a smaller set to a URL
 * query instead. The push client id is stored in preferences and mirrored into the instance when
 * one exists.
 */
package com.telnevia.b2s.net;

import android.os.Build;
import android.text.TextUtils;

import app.frame.DeviceInfo;
import app.frame.ViewHelper;
import app.http.RequestParams;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.DeviceIdManager;

import z.store.ConfigStore;
import z.util.SignUtils;

/**
 * HTTP请求公共参数
 */
public class CommonParams {
	
	/**
	 * Created on the first getInstance call, not synchronized.
	 */
	private static CommonParams instance;
	
	private String phoneType;
	private String deviceType;
	private String deviceId;
    private String appVer;
    private String systemVer;
    
    private String channel;
    
    // 个推ID
    private String getuiId = "";
    
    private static final String AUTO_PARAMS_KEY = "autoparams";
    
    private static final String GETUI_KEY = "getui";
    
    public CommonParams() {
    	initDeviceInfo();
    }
    
    public static CommonParams getInstance() {
    	if (instance == null) {
    		instance = new CommonParams();
    	}
    	return instance;
    }
    
    private void initDeviceInfo() {
		// 获取版本信息
		DeviceInfo info = ViewHelper.deviceInfo;
		channel = info.channel;
		// systemVer briefly holds the app version name but is overwritten below with the OS
		// release, so only appVer keeps the version name.
		systemVer = appVer = info.versionName;
		deviceId = info.deviceId;
		// 设备信息
		phoneType = "android";
		systemVer = Build.VERSION.RELEASE;
		deviceType = Build.MODEL;
		// 处理个推
		String tmpId = ConfigStore.PrefsStore.getString(AUTO_PARAMS_KEY, GETUI_KEY);
		// A missing stored push id becomes an empty string.
		getuiId = tmpId == null ? "" : tmpId;
    }
    
    public void fillCommonParams(RequestParams params) {
		params.put("phoneType", phoneType);
		
		// If the device id was empty at startup, it is fetched here and kept in the field for
		// later requests.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = DeviceIdManager.getDeviceId();
		}
		params.put("deviceType", deviceType);
		params.put("deviceId", deviceId);				// 设备码
		params.put("appVer", appVer);					// 版本号
		params.put("systemVer", systemVer);				// 系统版本
		params.put("channel", channel);
		// The timestamp is in seconds, not milliseconds.
		params.put("timestamp", System.currentTimeMillis() / 1000);
        params.put("token", PrefKeys.UserSession.getToken());
        
		// Any old sign is removed so the sorted query covers only the real parameters; signing
		// must stay the last step, since a parameter added afterwards would not be covered by the
		// signature.
		params.remove("sign");
		params.put("sign", SignUtils.sign(params.toSortedQuery().append("YOUR_SIGN_SALT").toString()));	// 客户端校验码
	}
	
	/**
	 * 保存个推客户端ID
	 * @param id
	 */
	public static void setGetuiId(String id) {
		// A null id is stored as an empty string; the live instance is updated only if it already
		// exists, otherwise the constructor reads the stored value later.
		id = id == null ? "" : id;
		ConfigStore.PrefsStore.putString(AUTO_PARAMS_KEY, GETUI_KEY, id);
		if (instance != null && !id.equals(instance.getuiId)) {
			instance.getuiId = id;
		}
	}
	
	public static String getGetuiId() {
		return CommonParams.getInstance().getuiId;
	}
	
	public static String appendCommonParams(String url) {
		CommonParams instance = CommonParams.getInstance();
		StringBuilder sb = new StringBuilder(1024);
		// The separator depends on whether the URL already has a query: for example, "a?x=1"
		// becomes "a?x=1&phoneType=android&…", while "a" becomes "a?phoneType=android&…".
		sb.append(url)
			.append(url.contains("?") ? '&' : '?')
			.append("phoneType")
			.append('=').append(instance.phoneType)
			
			.append('&').append("appVer")
			.append('=').append(instance.appVer)
			
			.append('&').append("channel")
			.append('=').append(instance.channel)
			
			.append('&').append("systemVer")
			.append('=').append(instance.systemVer)
			;
		return sb.toString();
	}
	
}
