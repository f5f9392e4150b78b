/*
 * Holds a ranking screen's data: the caller's class and personal entries as MyInfo, the ranked
 * rows as ActiveRankBean, and rule sections as RuleBean, all in public fields with no behavior.
 */
package com.telnevia.b2s.bean.activetask;

import com.telnevia.b2s.bean.UserBean;

import java.util.ArrayList;

public class ActRankListBean {
    public MyInfo myClassInfo;
    public MyInfo myInfo;
    public ArrayList<ActiveRankBean> list;
    public ArrayList<RuleBean> regular;

    /**
     * A non-static inner class, unlike the static nested types in sibling beans, so each instance
     * is bound to an enclosing ActRankListBean.
     */
    public class ActiveRankBean {
        public int rankType;//1学霸班 2学霸校 3学霸市 4学霸省 5学霸国
        public String awardNum;
        public String classId;
        public String className;
        public String userId;
        public String userName;
        public String schoolName;
        public UserBean.AvatarBean avatar;
        public int rank;//当第五个数据的时候，上边有使用。隐藏
    }

    public class MyInfo {
        public String classId;
        public String className;
        public String userId;
        public String userName;
        /**
         * A String here while ActiveRankBean.rankType is an int, so comparing the two needs a
         * conversion.
         */
        public String rankType;
        public String awardNum;
        public String schoolName;
        public UserBean.AvatarBean avatar;
        public int rank;//排名 当0代表未上榜
    }

    public class RuleBean {
        public String section;
        public String content;
    }

}
