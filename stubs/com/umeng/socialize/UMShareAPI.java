/*
 * Stand-in for the share and third-party sign-in SDK's UMShareAPI (com.umeng.socialize), which no
 * registry serves. No platform app and no network are here: getPlatformInfo answers the listener
 * on the main thread with onStart and then, as the SDK does when the platform has no signed-in
 * account on the device, onError; only a platform whose account a test's own call set with
 * setAccount answers onComplete with that account's data. Platforms that cannot sign in
 * (WEIXIN_CIRCLE) always answer onError. deleteOauth has no stored authorization to drop and
 * answers onStart, then onComplete with action ACTION_DELETE.
 * doShare hands the share to the platform's app; with none here it answers onStart and then, as the
 * SDK does when the platform's app is not installed, onError. Only a platform whose answer a test's
 * own call set with setShareAnswer answers with it: onResult (the user shared) or onCancel (the user
 * backed out). The content of the last share each platform was handed is kept (lastShare).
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
    /** setShareAnswer: the user shares, or backs out in the platform's app. */
    public static final int SHARE_DONE = 1;
    public static final int SHARE_CANCELLED = 0;

    private static final Map<SHARE_MEDIA, Map<String, String>> accounts = new HashMap<SHARE_MEDIA, Map<String, String>>();
    private static final Map<SHARE_MEDIA, Integer> shareAnswers = new HashMap<SHARE_MEDIA, Integer>();
    private static final Map<SHARE_MEDIA, Map<String, Object>> shares = new HashMap<SHARE_MEDIA, Map<String, Object>>();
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

    /**
     * For tests: how the platform's app answers the shares it is handed, SHARE_DONE or
     * SHARE_CANCELLED; null removes it, so the platform answers onError again (no app).
     */
    public static synchronized void setShareAnswer(SHARE_MEDIA platform, Integer answer) {
        if (answer == null) {
            shareAnswers.remove(platform);
        } else {
            shareAnswers.put(platform, answer);
        }
    }

    /** The content of the last share the platform was handed (a copy), or null. */
    public static synchronized Map<String, Object> lastShare(SHARE_MEDIA platform) {
        Map<String, Object> content = shares.get(platform);
        return content == null ? null : new HashMap<String, Object>(content);
    }

    /**
     * Hands content (its keys are the caller's: title, text, url, image, ...) to the platform's
     * app and answers the listener on the main thread.
     */
    public void doShare(Activity activity, final SHARE_MEDIA platform, Map<String, Object> content,
            final UMShareListener listener) {
        final Integer answer;
        synchronized (UMShareAPI.class) {
            shares.put(platform, content == null ? new HashMap<String, Object>() : new HashMap<String, Object>(content));
            answer = shareAnswers.get(platform);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onStart(platform);
                if (answer == null) {
                    listener.onError(platform, new Throwable("no " + platform + " app on this device"));
                } else if (answer == SHARE_DONE) {
                    listener.onResult(platform);
                } else {
                    listener.onCancel(platform);
                }
            }
        });
    }
}
