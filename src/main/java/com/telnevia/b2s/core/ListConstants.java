package com.telnevia.b2s.core;

import app.frame.ViewHelper;

/**
 * Implementers use the ViewHelper names unqualified. The class record is the store and keys that
 * course/CourseDetailFragment and course/CourseInfoFragment read: the time, answers and
 * messages of a class, each key followed by the appointment id.
 */
public interface ListConstants extends ViewHelper {
    String SHARE_FILE_NAME = "k_class_record";
    String SHARE_KEY_CLASS_TIME = "k_class_time";
    String SHARE_KEY_CLASS_ANSWER = "k_record_class_answer";
    String SHARE_KEY_CLASS_MSG = "k_record_class_MSG";
}
