/*
 * Describes one reply: author and target nick and uid, a time, a type, and content held as text or
 * as image, video or voice references. It also keeps media sizes, like and comment counters, and a
 * preview list of nested nick/content pairs. The two video-size setters parse strings and fall
 * back to zero.
 */
package com.telnevia.b2s.bean.forum;

import com.telnevia.b2s.bean.UserBean;

import java.util.ArrayList;

public class PostReplyBean {
    public UserBean.AvatarBean reviewAvatar;
    public String reviewNick;
    public String reviewUid;
    public String reviewedNick;
    public String reviewedUid;
    public long revTime;
    public int revTimeLength;
    public String locationLabel;
    public int revType;
    public String revContent;
    public String commentId;
    public String floor;
    public int isTop;
    public String videoCover;
    public int videoWidth;
    public int videoHeight;
    public int likeNum;
    public int likeStatus;
    public int commentsNum;
    /**
     * Holds only the nick and text of each nested comment, not full PostReplyBean objects.
     */
    public ArrayList<CommentBean> first3Comments;
    public String revImg;
    public String revVideo;
    public String revVoice;
    public int imageWidth;
    public int imageHeight;

    /**
     * Unlike PostDetailBean.Content's setters, a failed parse resets videoWidth to 0 instead of
     * keeping the old value; for example "480" gives 480, while null or "x" gives 0.
     * setVideoHeight behaves the same way.
     */
    public void setVideoWidth(String width) {
        try {
            videoWidth = Integer.parseInt(width);
        } catch (Exception e) {
            videoWidth = 0;
            e.printStackTrace();
        }
    }

    public void setVideoHeight(String height) {
        try {
            videoHeight = Integer.parseInt(height);
        } catch (Exception e) {
            videoHeight = 0;
            e.printStackTrace();
        }
    }



    public static class CommentBean {
        public String reviewNick;
        public String revContent;
    }
}
