/*
 * Describes a share target: content, title and subtitle, links, app id, channel, icon and an int
 * type.
 */
package com.telnevia.b2s.bean;

public class ShareLink {

    /**
     * Constant 3 for the int type field; no other type value has a constant.
     */
    public static final int TYPE_MINIAPP = 3;

    public String content;
    public String app_url;
    public int type;
    public String title;
    public String app_id;
    public String url;
    public String channel;
    public String icon;
    public String subTitle;
}
