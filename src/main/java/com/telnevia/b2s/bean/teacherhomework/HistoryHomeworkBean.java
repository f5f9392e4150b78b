/*
 * One page of past homework, with a message, a count and a flag for more pages.
 */
package com.telnevia.b2s.bean.teacherhomework;

import java.util.ArrayList;

/**
 * description: 历史作业
 */

public class HistoryHomeworkBean {

    public int page;
    public int msgNum;
    public String msg;
    public boolean hasNextPage;

    public ArrayList<HomeworkBean> list;
}
