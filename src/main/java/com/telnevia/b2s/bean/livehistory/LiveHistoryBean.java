/*
 * Holds one page of history items; each nested LiveHistoryItemBean carries its IDs as Strings and
 * three int codes, courseType, courseStyle and appointStatus, with appointStatusDesc as its text.
 */
package com.telnevia.b2s.bean.livehistory;

import java.util.ArrayList;

public class LiveHistoryBean {
    public int page;
    public ArrayList<LiveHistoryItemBean> list;

    public static class LiveHistoryItemBean {
        public String appointId;
        public String courseId;
        public String lessonName;
        public String startTime;
        public String textbookId; //教材id
        public String roomId;
        public String relCourseId;
        public String bookCover;
        public int courseType; //1 小班课 2 显示看课笔记 其他都显示去上课
        public int courseStyle; //1 1v1 ;2 小班课
        public String appointStatusDesc;
        public int appointStatus;

    }

}
