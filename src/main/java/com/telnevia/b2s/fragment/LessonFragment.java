package com.telnevia.b2s.fragment;

/**
 * 学英语: page 1900 (SecondAct) and a teacher's first tab (MainTabFragment). It shows the lesson
 * home list of NewLessonFragment2, which logs a teacher's events under "老师学英语".
 */
public class LessonFragment extends NewLessonFragment2 {
}
