/*
 * Offers a page host's share content on one or more channels, either sharing directly or opening a
 * picker dialog. share fills missing title, URL and content with defaults, builds a Logger2 share
 * request and then routes it by how many channel ids the link names. getDefaultChannels supplies
 * all three ids when the link names none. shareToMedia skips the channel logic and sends an
 * existing link straight to one SHARE_MEDIA target.
 */
package com.telnevia.b2s.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.ShareLink;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

public class ShareHelper implements ViewHelper {

    public static final String SHARE_KEY = "share";

    /**
     * Writes the default title, URL and content back into the passed link, so the caller's object
     * is changed. A null host does nothing; a null link is replaced by a fresh ShareLink.
     */
    public static void share(PageHost host, ShareLink link, String defTxt, String defUrl) {
        if (host == null)
            return;

        if (link == null)
            link = new ShareLink();

        String[] shareList = null;
        if (TextUtils.isEmpty(link.channel)) {
            shareList = getDefaultChannels(host);
        } else {
            // split drops trailing empty strings, so a channel of "," gives an empty array and the
            // default channels are used instead.
            shareList = link.channel.split(",");
            if (shareList == null || shareList.length == 0) {
                shareList = getDefaultChannels(host);
            }
        }

        if (TextUtils.isEmpty(link.title)) {
            if (TextUtils.isEmpty(defTxt)) {
                link.title = "我正在BrightLingo在线跟外教1对1学英语，你也一起来吧！";
            } else {
                link.title = defTxt;
            }
        }
        if (TextUtils.isEmpty(link.url)) {
            link.url = defUrl;
        }
        Logger2 logger = null;
        // Link type 3 uses Logger2.share with 6 plus an app link; every other type uses 3 plus a
        // plain URL.
        if (link.type == 3) {
            logger = Logger2.share(host, 6);
            logger.setAppLink(link.url, link.app_url, link.app_id);
        } else {
            logger = Logger2.share(host, 3);
            logger.setUrl(link.url);
        }
        if (TextUtils.isEmpty(link.content)) {
            link.content = "轻松学英语，成绩无忧，家长无忧";
        }
        logger.setTitle(link.title).setIcon(link.icon).setContent(link.content).setMode(1).setExtras(null, null, null);
        // One id shares directly: "1" goes to WEIXIN, "2" to WEIXIN_CIRCLE, "3" to QQ, and any
        // other id does nothing.
        if (shareList.length == 1) {
            String id = shareList[0].trim();
            if (id.equals("1")) {
                logger.shareTo(SHARE_MEDIA.WEIXIN);
            } else if (id.equals("2")) {
                logger.shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
            } else if (id.equals("3")) {
                logger.shareTo(SHARE_MEDIA.QQ);
            }
        } else if (shareList.length == 2) {
            // The dialog layout is chosen by substring tests on the raw channel string, so "3,1"
            // picks the same layout as "1,3".
            String channel = link.channel;
            int layId = -1;
            if (channel.contains("1") && channel.contains("2")) {
                layId = R.layout.dialog_share_wechat_circle;
            } else if (channel.contains("1") && channel.contains("3")) {
                layId = R.layout.dialog_share_wechat_qq;
            } else if (channel.contains("2") && channel.contains("3")) {
                layId = R.layout.dialog_share_circle_qq;
            }
            logger.setDialogLayout(layId).show();
        } else if (shareList.length == 3) {
            // Three ids open the full dialog; four or more ids match no branch and nothing is
            // shown.
            logger.setDialogLayout(R.layout.dialog_share).show();
        }

    }

    /**
     * Shows a toast on every call, when a host is given, and always returns the ids "1", "2" and
     * "3", which makes share open the full dialog.
     */
    @NonNull
    public static String[] getDefaultChannels(PageHost host) {
        String[] shareList;
        if (host != null)
            host.showToast("渠道为空，本地默认可分享所有渠道");
        shareList = new String[]{"1", "2", "3"};
        return shareList;
    }

    /**
     * The link must not be null. Its content is always replaced by the fixed text, and the
     * app-link form is used only when the type is 3 and the target is WEIXIN.
     */
    public static void shareToMedia(PageHost host, ShareLink link, SHARE_MEDIA type) {
        Logger2 logger ;
        if (link.type == 3 && type == SHARE_MEDIA.WEIXIN) {
            logger = Logger2.share(host, 6);
            logger.setAppLink(link.url, link.app_url, link.app_id);
        } else {
            logger = Logger2.share(host, 3);
            logger.setUrl(link.url);
        }
        logger.setTitle(link.title)
                .setIcon(link.icon)
                .setContent("轻松学英语，成绩无忧，家长无忧")
                .setMode(1)
                .setExtras(null, null, null)
                .shareTo(type);
    }

}
