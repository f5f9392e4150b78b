/*
 * Describes a task to create: class id, task type, name, an Item array and a ClassInfo array.
 */
package com.telnevia.b2s.bean.task;

public class MakeTaskBean {

    public String cid;
    public int taskType;
    public String homeworkName;

    public Item[] list;
    public ClassInfo[] classList;

    public static class Item{
        public String id;
        public String dubId;
        public String title;
        public int courseType;	//0为精品单元，1为课本专区
        public String courseId;
        public String textbookId;
        public int infoType;
        public int category;

        public long examDate;
        /**
         * startTime and endTime start at -1, so an Item with no times set differs from one set to
         * 0; examDate has no default and starts at 0.
         */
        public long startTime = -1;
        public long endTime = -1;
    }

    public static class ClassInfo{
        public String classId;
        public String className;
        /**
         * The student count is kept as a string.
         */
        public String classStuNum;
    }
}
