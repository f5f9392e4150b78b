/*
 * A status code with a list of exercise assignments.
 */
package com.telnevia.b2s.bean.teacherhomework;

import java.util.ArrayList;

/**
 * description: 习题列表数据
 */

public class HomeworkExerciseListBean {

    public int status;
    public ArrayList<HomeworkExerciseBean> list;

}
