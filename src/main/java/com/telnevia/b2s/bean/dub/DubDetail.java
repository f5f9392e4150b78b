/*
 * Dub video details: media URLs, cover, size, share data and dub state. setLastUpdateTime parses a
 * seconds string into milliseconds in updateTime.
 */
package com.telnevia.b2s.bean.dub;

public class DubDetail {
    public int playSeconds;
    public String content;
    public String videoUrl;
    public String audioUrl;
    public String videoCover;
    public String shareUrl;
    public String title;
    public int videoHeight;
    public int videoWidth;

    // 配音状态
    public int hasUserDub;

    public long updateTime;                 // 视频更新的时间（毫秒）

    // 传入秒数，解析失败时置为 0
    public void setLastUpdateTime(String time) {
        try {
            this.updateTime = Long.parseLong(time) * 1000;
        } catch (Exception e) {
            e.printStackTrace();
            // A null or non-numeric input such as "abc" throws inside parseLong, so updateTime
            // ends at 0 after the stack trace is printed.
            this.updateTime = 0;
        }
    }
}
