/*
 * Wraps a list of TimeTableBean entries with an int message count.
 */
package com.telnevia.b2s.bean.lesson;

import java.util.ArrayList;

/**
 * 成长课时间表
 *
 */
public class ListTimeTabBean {
    public ArrayList<TimeTableBean> list;
    public int msgNum;//消息数量，0：隐藏角标


}
