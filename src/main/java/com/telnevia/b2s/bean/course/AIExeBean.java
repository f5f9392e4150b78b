/*
 * Holds AI lesson results: per-page exercises with status and error count, plus lesson id, stars,
 * key and course type.
 */
package com.telnevia.b2s.bean.course;

import java.util.ArrayList;

public class AIExeBean {
    public ArrayList<Exercise> exercise;
    public String lessonId;
    public int getStar;
    public String key;
    public int courseType;

    public static class Exercise {
        public int doStatus;//1-错误  2-正确
        public String page;//"48"
        public int errorNum;//3
    }
}
