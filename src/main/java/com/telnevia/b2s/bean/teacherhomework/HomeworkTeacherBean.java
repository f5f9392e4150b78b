/*
 * A teacher's name and avatar, shared by exercise and reply data.
 */
package com.telnevia.b2s.bean.teacherhomework;

/**
 * description: teacher
 */

public class HomeworkTeacherBean {

    public String name;
    public String avatar;

}
