/*
 * Holds a word homework: a status code, the words to practise with their example sentences, and a
 * teacher reply made of reply items.
 */
package com.telnevia.b2s.bean.teacherhomework;

import java.util.ArrayList;

/**
 * description: 单词列表的数据模型
 */

public class HomeworkWordListBean {
    /**
     * Each word and each sentence pairs a reference recording with the user's own recording, each
     * with an int length.
     */
    public static class HomeworkWordBean {
        public String id;
        public String word;
        public String attributes;
        public String translation;
        public String avatar;
        public String pronunciation;
        public String record;
        public int recordLength;
        public String userRecord;
        public int userRecordLength;

        public ArrayList<HomeworkSentenceBean> sentenceList;
    }

    public static class HomeworkSentenceBean {
        public String id;
        public String sentence;
        public String record;
        public int recordLength;
        public String translation;
        public String userRecord;
        public int userRecordLength;
    }

    /**
     * One reply entry; unlike the other lengths here, replyRecordLength is a String.
     */
    public static class ReplyItemBean {
        public String id;
        public String en;
        public String txt;
        public String translation;
        public String replyRecord;
        public String replyRecordLength;
        public int category;
        public int isView;
    }

    /**
     * Ties the reply items to the answering teacher.
     */
    public static class ReplyBean {
        public String id;
        public HomeworkTeacherBean teacher;

        public ArrayList<ReplyItemBean> list;
    }

    //-----------------------------------------------------------

    public int status;

    public ArrayList<HomeworkWordBean> voiceList;
    public ReplyBean reply;

}
