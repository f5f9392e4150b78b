/*
 * Plain data holder for an activity dialog: two prop states, an activity-points string, and the
 * player's and opponent's week-rank entries. Both entries use the same nested WeekRankInfo type.
 */
package com.telnevia.b2s.bean.activetask;

import com.telnevia.b2s.bean.UserBean;

public class ActDlgBean {
    //学霸榜奖励/吓退/增强对手弹出框
    public String activitys;//兑换活力值
    public int shield;//吓退对手状态：1.可使用 2.CD中，或5次限制
    public int strength;//增强对手状态：1.可使用 2.CD中，或5次限制
    public WeekRankInfo myWeekRankInfo;
    public WeekRankInfo otherWeekRankInfo;
    public int isUpRankNum;//如果奖励提示弹框中id无数据，则为0，表示多次登录一次奖励提示。1表示有数据。

    public static class WeekRankInfo {
        public String realName;
        public String activitys;//积分
        public String weekRankNum;
        public UserBean.AvatarBean avatar;
    }
}
