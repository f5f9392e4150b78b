/*
 * Holds a ranking page: invite card details, the current user's own rank data, a paged list of
 * RankBean entries and paging counters.
 */
package com.telnevia.b2s.bean;

import java.util.ArrayList;

/**
 * 排名
 */
public class RankListBean {

    public InviteInfoBean inviteInfo;
    public MyInfoBean myInfo;
    public ArrayList<RankBean> rankingList;
    /**
     * billBoardType and classType have no access modifier, so only code in this package can read
     * or set them, unlike the public fields around them.
     */
    int billBoardType;
    int classType;
    public int pageSize;
    public int currentPageNum;
    public int totalPageNum;


    public static class InviteInfoBean {

        public String avatar;
        public String from;
        public String subtitle;
        public String title;
        public String url;
    }

    public static class MyInfoBean {

        /**
         * An AvatarBean object, not a URL string; RankBean uses the same type.
         */
        public UserBean.AvatarBean avatar;
        public String explain;
        public int rank;
        public String star;
        public String plusInfo;
        public int plusType;
        public String attendNum;
        /**
         * Defaults to 10, so an unset count reads as 10, not 0.
         */
        public int unfinishedNum = 10;
        public String starInfo;

    }

    public static class RankBean {

        public UserBean.AvatarBean avatar;
        public String realName;
        public String type;
        public String uid;
        public int rank;
        /**
         * An int here, while MyInfoBean.star is a String, so the two star values cannot be
         * compared directly.
         */
        public int star;
        public int invitation; // 邀请数
        public int pickBtn;
        public int giveBtn;
    }
}
