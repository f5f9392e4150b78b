/*
 * Describes one test item: id, category, start, end and exam times, title, course type with course
 * and textbook ids, info type, and a homeworkInfo array of TestType entries.
 */
package com.telnevia.b2s.bean.task;

public class TestContentBean {

    public String id;
    public int category;
    public long startTime;
    public long endTime;
    public long examTime;
    public String title;

    public int courseType;    //0为精品单元，1为课本专区
    public String courseId;
    public String textbookId;
    public int infoType;

    public TestType[] homeworkInfo;

    public static class TestType {

        public String id;
        public int infoType;
        public String title;
        public String dubId;
    }
}
