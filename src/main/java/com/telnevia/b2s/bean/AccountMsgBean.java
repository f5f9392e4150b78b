/*
 * Plain data holder for one account message: top-level fields for title, links, type, time and
 * status, a nested Content with string identifiers, and an optional MsgDbExtBean; it has no
 * behavior.
 */
package com.telnevia.b2s.bean;

public class AccountMsgBean {

    public String id;
    public Content content;
    public int type;
    public long createTime;
    public String title;
    public String iconUrl;
    public String url;
    /**
     * Starts at 1 rather than 0, so an instance whose status is never set still reports 1.
     */
    public int msgStatus = 1;
    public MsgDbExtBean extBean;
    public int contentWithUid;
    public int isShare;

    public static class MsgDbExtBean {

        public int mContentWithUid;

        public int mIsShare;

    }

    public static class Content {

        public String avatar;
        public String postId;
        public String reviewUid;
        public String url;
        public String dubId;
        public String dubAuthorUid;
        public String commentId;

        public String homeWorkId;
    }

}
