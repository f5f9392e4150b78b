/*
 * One exercise: its text and a list of picture strings.
 */
package com.telnevia.b2s.bean.teacherhomework;

import java.util.ArrayList;

/**
 * description: 习题
 */

public class ExerciseItemBean {

    public String txt;
    public ArrayList<String> pictures;

}
