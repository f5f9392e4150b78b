/*
 * Stand-in for the share and third-party sign-in SDK's UMShareAPI (com.umeng.socialize), which no
 * registry serves. No platform app and no network are here: getPlatformInfo answers the listener
 * on the main thread with onStart and then, as the SDK does when the platform has no signed-in
 * account on the device, onError; only a platform whose account a test's own call set with
 * setAccount answers onComplete with that account's data. Platforms that cannot sign in
 * (WEIXIN_CIRCLE) always answer onError. deleteOauth has no stored authorization to drop and
 * answers onStart, then onComplete with action ACTION_DELETE.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    public static final int ACTION_DELETE = 1;
    public static final int ACTION_GET_PROFILE = 2;

    private static final Map<SHARE_MEDIA, Map<String, String>> accounts = new HashMap<SHARE_MEDIA, Map<String, String>>();
    private static UMShareAPI instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * For tests: the account the platform signs in with (e.g. "openid", "access_token"); null
     * removes it, so the platform answers with no account again.
     */
    public static synchronized void setAccount(SHARE_MEDIA platform, Map<String, String> data) {
        if (data == null) {
            accounts.remove(platform);
        } else {
            accounts.put(platform, new HashMap<String, String>(data));
        }
    }

    private static synchronized Map<String, String> account(SHARE_MEDIA platform) {
        Map<String, String> data = accounts.get(platform);
        return data == null ? null : new HashMap<String, String>(data);
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = platform == SHARE_MEDIA.WEIXIN_CIRCLE ? null : account(platform);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onStart(platform);
                if (data != null) {
                    listener.onComplete(platform, ACTION_GET_PROFILE, data);
                } else {
                    listener.onError(platform, ACTION_GET_PROFILE,
                            new Throwable("no " + platform + " account signed in on this device"));
                }
            }
        });
    }

    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onStart(platform);
                listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }
}
