/*
 * One dub ranking entry. Unlike UserDubDetail, it has no setter that converts publishTime from
 * seconds.
 */
package com.telnevia.b2s.bean.dub;

import com.telnevia.b2s.bean.UserBean;

public class RankBean {
    public String userId;
    public String commentId;
    public String dubId;
    public String nickname;
    public UserBean.AvatarBean avatar;
    public int likeStatus;    // 0 未点赞; 1 已点赞
    public int likeNumber;

    // 排行榜时间
    public long publishTime;
    public int score;           // 配音评分
}
