package com.telnevia.b2s.bean.activetask;

import com.telnevia.b2s.bean.UserBean;

import java.util.ArrayList;

/**
 * Home of the activity task page: treasure boxes, tasks, the user's weekly total, the weekly award
 * and a rank preview.
 */
public class ActiveHomeBean {

    public ArrayList<TreasureBox> treasureBox;
    public ArrayList<TaskList> taskList;
    public MyInfo myInfo;
    public WeekActivitysAward weekActivitysAward;
    public Ranking ranking;

    public static class TreasureBox {
        /**
         * Numeric here, while TaskList.activitys is a String.
         */
        public int activitys;//兑换所需活力值
        public String copy;//副标题
        public int status;//领取状态：1从未领取 2未达成领取条件，可再领取 3已经领取
        public int stars;//星星数
        public int type;//1开奖动画 2再来一次 3没有奖励 4星星奖励 5礼包奖励
    }

    public static class TaskList {
        public String taskId;
        public String title;
        public String subTitle;
        public String activitys;//活力值
        public int category;//1练习册 2学习攻略 3关注口语君 4分享课程 5绑定钱包号 6每日学习
        public int status;//状态 1去完成 2再来一次 3已领
        /**
         * shield and strength here are counts, while in ActDlgBean the same names hold a status
         * code.
         */
        public int shield;//吓退对手道具数量
        public int strength;//增强对手道具数量
    }

    public static class MyInfo {
        public UserBean.AvatarBean avatar;
        public int weekActivitys;
        public String copy;//学生信息
    }

    public static class WeekActivitysAward {
        public int category;//1学霸桂冠 2学霸桂冠
        public UserBean.AvatarBean avatar;
        public String className;//所在班级
        public String title;//标题
        public String subTitle;//副标题
        public String copy;//正文内容
        public int weekRankNum;
    }

    public static class Ranking {
        public ArrayList<UserBean.AvatarBean> rankList;//4个头像，如果rankList没有头像为空时，显示空白头像
        public String weekRankNum;
    }

}
