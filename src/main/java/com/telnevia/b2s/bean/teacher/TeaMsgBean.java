/*
 * Holds one page of a teacher's message screen: paging counters, the tab list, message notices and
 * a class manager address, with nested types for a tab, a notice and a notice's content.
 */
package com.telnevia.b2s.bean.teacher;

import java.util.ArrayList;

public class TeaMsgBean {
    public int currentPageNum;
    public int pageSize;
    public int totalPageNum;
    public ArrayList<TeaTab> tabList;   // 三个模块的列表
    public ArrayList<ClassMsgBean> msgList; // 消息通知列表
    public String  classManagerUrl;  // 班主任的地址

    public static class TeaTab{
        public String name; //tab名字
        public String cover;    //tab图标
        public int type;    //tab类型
        public String url; // url链接
    }

    public static class ClassMsgBean{

        public String msgId;
        public String category;
        public int type;
        public int msgStatus;   //status1已读，0未读
        public String title;
        public long createTime;
        public MsgContent content;
    }

    /**
     * Payload of a notice; taskType and taskId are strings, while courseStartTime is a long.
     */
    public static class MsgContent{
        public String taskType;
        public String taskId;
        public long courseStartTime;
        public String url;

    }
}
