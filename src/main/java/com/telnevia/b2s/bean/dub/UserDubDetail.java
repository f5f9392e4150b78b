/*
 * A user's published dub: author, media URLs, comment and like counters, play stats, video size,
 * title, content and dub state. setPublishTime stores a seconds value as milliseconds in
 * publishedTime.
 */
package com.telnevia.b2s.bean.dub;

import com.telnevia.b2s.bean.UserBean;

public class UserDubDetail {

    public String dubId;
    public String userId;
    public String nickname;
    public UserBean.AvatarBean avatar;
    public String videoUrl;
    public String videoCover;
    public String shareUrl;
    public String audioUrl;
    public String commentId;

    public int commentsNum;
    public int likeStatus;    // 0 未点赞; 1 已点赞
    public int likeNumber;
    public int playTimes;
    public int playSeconds;   // 播放时长

    public int videoHeight;
    public int videoWidth;
    public long publishedTime;          // 发布时间（毫秒），由 setPublishTime 从秒换算
    public String title;
    public String content;

    public int hasUserDub;      // 是否配过音

    public void setPublishTime(long time) {
        // The value is multiplied by 1000, so passing 60 stores 60000.
        this.publishedTime = time * 1000;
    }

    /**
     * Holds two int flags. No field of UserDubDetail has this type.
     */
    public static class Teacher {
        public int isAwardFlag;         // 是否被老师打赏了
        public int isTeacher;           // 是否是老师
    }
}
