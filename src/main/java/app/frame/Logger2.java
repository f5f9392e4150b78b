package app.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telnevia.b2s.R;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * App statistics: each event is written to the log.
 * <p>
 * An instance is a share of a page, made by share(page, mode) and filled by its setters, which
 * return it. shareTo hands it to a platform; show first lets the user pick one. The platform's
 * answer comes back to the page as message 103 (onMessage): arg0 1 when it was shared, 0 when the
 * user backed out, -1 when it failed.
 */
public class Logger2 {
    private static final String TAG = "Logger2";

    /** The message a page gets with the answer of its share. */
    private static final int MSG_SHARE_RESULT = 103;

    public static void onEvent(String page, String label) {
        Log.i(TAG, page + ":" + label);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static boolean isWeixinInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private final PageHost host;
    private final Map<String, Object> content = new HashMap<String, Object>();
    /** Toasts for the answers: shared, backed out, failed (none when null or empty). */
    private String[] tips = new String[3];
    private int dialogLayout;

    private Logger2(PageHost host, int mode) {
        this.host = host;
        content.put("mode", mode);
    }

    /**
     * A share of host's. The callers' modes: 2 an image, 3 a web page, 6 an app link; 0 when
     * they only want getShareApi.
     */
    public static Logger2 share(PageHost host, int mode) {
        return new Logger2(host, mode);
    }

    public Logger2 setImage(Bitmap image) {
        content.put("image", image);
        return this;
    }

    /** The image by its url. */
    public Logger2 setImage(String imageUrl) {
        content.put("image", imageUrl);
        return this;
    }

    public Logger2 setTitle(String title) {
        content.put("title", title);
        return this;
    }

    public Logger2 setContent(String text) {
        content.put("text", text);
        return this;
    }

    public Logger2 setUrl(String url) {
        content.put("url", url);
        return this;
    }

    /** The small picture of a link (a url). */
    public Logger2 setIcon(String iconUrl) {
        content.put("icon", iconUrl);
        return this;
    }

    /** A link that opens in the app: its web url, the app's url and the app's id. */
    public Logger2 setAppLink(String url, String appUrl, String appId) {
        content.put("url", url);
        content.put("app_url", appUrl);
        content.put("app_id", appId);
        return this;
    }

    public Logger2 setMode(int mode) {
        content.put("mode", mode);
        return this;
    }

    /**
     * The toasts shown for the answers: shared, backed out, failed. Null (the default) or empty
     * shows none; the pages that toast the answer themselves pass nulls.
     */
    public Logger2 setExtras(String shared, String cancelled, String failed) {
        tips = new String[]{shared, cancelled, failed};
        return this;
    }

    /** The layout of show's dialog; 0 or less keeps the one with all platforms. */
    public Logger2 setDialogLayout(int layout) {
        dialogLayout = layout;
        return this;
    }

    public UMShareAPI getShareApi() {
        return UMShareAPI.get(host == null ? null : host.getActivity());
    }

    /**
     * Shows the share choices: a dialog (the layout set, or all platforms) whose buttons
     * R.id.tv_wechat, tv_wechat_circle and tv_qq share to WeChat, WeChat Moments and QQ.
     */
    public void show() {
        Activity activity = host == null ? null : host.getActivity();
        if (activity == null) {
            return;
        }
        final int layout = dialogLayout > 0 ? dialogLayout : R.layout.dialog_share;
        View view = View.inflate(activity, layout, null);
        View.OnClickListener choice = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.dismissDialog(layout);
                int id = v.getId();
                shareTo(id == R.id.tv_wechat ? SHARE_MEDIA.WEIXIN
                        : id == R.id.tv_wechat_circle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.QQ);
            }
        };
        ViewHelper.ViewUtil.setClickListener(view, R.id.tv_wechat, choice);
        ViewHelper.ViewUtil.setClickListener(view, R.id.tv_wechat_circle, choice);
        ViewHelper.ViewUtil.setClickListener(view, R.id.tv_qq, choice);
        host.showDialog(layout, view, true, 0);
    }

    /** Hands the share to the platform; its answer goes to the page (message 103). */
    public void shareTo(final SHARE_MEDIA platform) {
        Activity activity = host == null ? null : host.getActivity();
        if (activity == null) {
            return;
        }
        UMShareAPI.get(activity).doShare(activity, platform, content, new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA p) {
            }

            @Override
            public void onResult(SHARE_MEDIA p) {
                answer(1, tips[0], p);
            }

            @Override
            public void onCancel(SHARE_MEDIA p) {
                answer(0, tips[1], p);
            }

            @Override
            public void onError(SHARE_MEDIA p, Throwable t) {
                Log.w(TAG, "share to " + p + " failed: " + t);
                answer(-1, tips[2], p);
            }
        });
    }

    private void answer(int result, String tip, SHARE_MEDIA platform) {
        if (!TextUtils.isEmpty(tip)) {
            host.showToast(tip);
        }
        host.sendMessage(MSG_SHARE_RESULT, result, platform, 0);
    }
}
