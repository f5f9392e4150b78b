/*
 * One exercise assignment: title, category, description, teacher, images and a list of
 * ExerciseItemBean items.
 */
package com.telnevia.b2s.bean.teacherhomework;

import java.util.ArrayList;

/**
 * description: 习题布置
 */

public class HomeworkExerciseBean {

    public String title;
    public int category;
    public String desc;
    public HomeworkTeacherBean teacher;

    public ArrayList<HomeworkImageBean> images;
    public ArrayList<ExerciseItemBean> list;

}
