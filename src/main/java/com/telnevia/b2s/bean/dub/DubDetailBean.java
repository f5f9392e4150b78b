/*
 * Dub download details: media URLs, cover, video size, pay fields, package URL and time, and a
 * String update time.
 */
package com.telnevia.b2s.bean.dub;

public class DubDetailBean {
    public String id;
    public String videoUrl;
    public String audioUrl;
    public String videoCover;
    public int videoHeight;
    public int videoWidth;

    public int payStatus;
    public String packageUrl;
    public String packageTime;
    public String lastUpdateTime;
    public int paySwitch;   // 1.是否免费可以下载音视频； 0 不可以下载
}
