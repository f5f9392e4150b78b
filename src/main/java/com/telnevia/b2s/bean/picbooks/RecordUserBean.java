/*
 * Holds one user's recording entry with rank, review and upvote counts, an avatar and a long
 * addTime.
 */
package com.telnevia.b2s.bean.picbooks;

import com.telnevia.b2s.bean.UserBean;

public class RecordUserBean {
    public long addTime;
    public String recordId;
    public String userId;
    public String realName;
    public int reviewNum;
    public int upvoteNum;
    public UserBean.AvatarBean avatar;
    public String bookId;
    public int rank;
    public int isUpvote;
}
