/*
 * Ranking data: the caller's own entry and a list of entries, both using one RankInfo shape.
 */
package com.telnevia.b2s.bean.growth;

import com.telnevia.b2s.bean.UserBean;

import java.util.ArrayList;

public class PKRankBean {
    public RankInfo myInfo;
    public ArrayList<RankInfo> list;

    public static class RankInfo {
        /**
         * rank and honorNum are Strings, not ints.
         */
        public String rank;
        public String id;
        public UserBean.AvatarBean avatar;
        public String levelName;
        public String honorNum;
        public String realName;
    }
}
