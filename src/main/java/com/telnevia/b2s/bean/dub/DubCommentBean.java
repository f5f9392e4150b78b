/*
 * Holds one comment on a dub with the reviewer's nick, avatar, uid and comment id.
 */
package com.telnevia.b2s.bean.dub;

import com.telnevia.b2s.bean.UserBean;

public class DubCommentBean {
    public String reviewNick;
    public UserBean.AvatarBean reviewAvatar;
    public String revContent;
    public String commentId;
    public String reviewUid;
    public long reviewTime;         // 毫秒，由 setRevTime 从秒换算

    public void setRevTime(long time) {
        // The seconds value is multiplied by 1000, so passing 90 stores 90000.
        this.reviewTime = time * 1000;
    }
}
