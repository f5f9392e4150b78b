/*
 * Match data for a fight: the opponent's uid, name and avatar, their answer time as a String, and
 * per-question results.
 */
package com.telnevia.b2s.bean.growth;

import com.telnevia.b2s.bean.UserBean;

import java.util.ArrayList;

public class MatchRivalBean {


    public String fightId;
    public OpponentUserBean opponentUser;
    public String opponentAnswerTime;

    public ArrayList<OpponentAnswerBean> opponentAnswer;


    public static class OpponentUserBean {
        public UserBean.AvatarBean avatar;

        public String uid;
        public String realName;


    }

    /**
     * pass is an int while sec is a String, like opponentAnswerTime in the outer bean.
     */
    public static class OpponentAnswerBean {

        public String id;
        public int pass;
        public String sec;

    }

    /**
     * Nested here, but no field of MatchRivalBean refers to this type.
     */
    public static class HomeworkBean {

        public String cover;
        public String id;
        public String cnName;
        public String enName;
        public String updated;
        public String packageUrl;
        public int questionNum;

    }
}
