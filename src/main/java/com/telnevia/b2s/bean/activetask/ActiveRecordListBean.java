/*
 * One page of records with page, pageSize and totalPage, a class total, and day groups, each
 * holding its date, timestamp and detail rows of type ActiveBean.
 */
package com.telnevia.b2s.bean.activetask;

import com.telnevia.b2s.bean.UserBean;

import java.util.ArrayList;

public class ActiveRecordListBean {

    public int page;
    public int pageSize;
    public int totalPage;
    public String classActiveNum;
    public ArrayList<ActiveRecordBean> list;


    public static class ActiveRecordBean {
        public String date;
        public long timestamp;
        public ArrayList<ActiveBean> details;
    }

    public static class ActiveBean {
        public String category;
        public String desc;
        public String awardNum;
        public long finishTime;
        public String uid;
        public String realName;
        public UserBean.AvatarBean avatar;
    }

}
