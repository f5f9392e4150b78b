package com.telnevia.b2s.bean.course;

/**
 * After-class star result; when no star is earned, text carries the message to show.
 */
public class AfterClassStarBean {
    public int getStar;//0-失败  1-成功
    public String text;//课后反馈一条星都没有获得提示语
}
