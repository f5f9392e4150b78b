package com.telnevia.b2s.bean.activetask;

import com.telnevia.b2s.bean.UserBean;

/**
 * Header of the activity rank page: class identity, counts, and an optional award dialog.
 */
public class ActRankHeadBean {

    public String activitys;
    public String classId;
    public String nickName;// 姓名
    public String classAvatar;//班级头像
    public String className;//班级名称
    public String schoolName;//学校
    public String studentNum;//班级人数
    public int todayDynamic;//今日动态
    public AwardDialog awardDialog;//周榜排行学生弹框 1位 2位 3位, 并且弹框标记isUpRankNum为true时

    public static class AwardDialog {
        public UserBean.AvatarBean avatar;//头像
        public int ranking;
    }

}
