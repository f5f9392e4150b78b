package com.telnevia.b2s.bean.task;

public class StarBean {

    /**
     * Uses the same num_sum name as RedFlagBean; detailTitle and detailInfo match LevelInfo's
     * pair.
     */
    public int num_sum;
    public String detailTitle;
    public String detailInfo;
}
