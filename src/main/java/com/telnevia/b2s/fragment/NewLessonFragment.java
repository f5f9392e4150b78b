package com.telnevia.b2s.fragment;

/**
 * 新课程: page 13500 (SecondAct), the lesson home page that NewLessonFragment2 (14600) follows; it
 * shows the same list. The discovery lists' adapters log their clicks under its names.
 */
public class NewLessonFragment extends NewLessonFragment2 {

    public static final String LOG_TAG = "新课程";

    public static String learnBtnEvent = "新课程";
}
