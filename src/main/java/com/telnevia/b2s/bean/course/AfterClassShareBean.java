/*
 * After-class share data: stars earned, accumulated counts stored as strings, and share title, URL
 * and appointment id.
 */
package com.telnevia.b2s.bean.course;

public class AfterClassShareBean {
    public int getStar;
    public String interactiveTimes;
    public String accumCourseNum;
    public String accumCourseTime;
    public String accumAnswerTimes;
    public String shareTitle;
    public String shareUrl;
    public String appointId;

}
