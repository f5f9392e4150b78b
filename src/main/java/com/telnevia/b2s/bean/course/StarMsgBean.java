package com.telnevia.b2s.bean.course;

/**
 * Star state change message; starType tells after-class stars from the original-sound challenge.
 */
public class StarMsgBean {
    public long id;               // 状态变化的id
    public int starType;          // 1 为课后，2 为原声挑战赛
}
