/*
 * Describes one class task's course: ids, name, video, scale and finish state, plus three content
 * lists for preview words, preview sentences and dialogue lines. Each list uses its own nested
 * static class. A word carries its own Example list, so it can hold several example sentences with
 * audio.
 */
package com.telnevia.b2s.bean.classbean;

import java.util.ArrayList;

public class ClassTaskBean {
    public String classTaskCourseId;
    public String courseId;
    public String courseName;
    public String courseVideo;
    public String yinJie;//绘本音阶
    public int isFinish;//1 未完成 2 已完成 3美音
    public ArrayList<PrepWords> prepWords;//预习单词
    public ArrayList<PreSentences> preSentences;//预习短句
    public ArrayList<Dialogue> dialogue;//情景对话


    public static class Dialogue {
        public String name;
        public String content;
        public String mp3Url;
    }

    public static class PreSentences {
        public String sentenceId;
        public String sentenceEn;//短句英文
        public String sentenceZh;//汉语释义
        public String sentenceSound;//音频
    }

    public static class PrepWords {
        public String wordId;
        public String word;
        public String wordMean;//单词释义
        public String wordSound;//单词音频
        public String phonetic;//音标
        public String img;//图片地址
        /**
         * Kept as a String, unlike the int isFinish on the outer class, so checks must compare
         * text values such as "0" or "1".
         */
        public String isAdd;//是否添加到单词本： 0：未添加；1：已添加
        public ArrayList<Example> example;
    }

    public static class Example {
        public String exampleEN;
        public String exampleCH;
        public String exampleSound;
    }
}
