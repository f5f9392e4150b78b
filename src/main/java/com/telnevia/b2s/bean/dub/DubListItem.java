/*
 * One dub list row: id, name, score, cover, completion rate, done state and beat rate.
 */
package com.telnevia.b2s.bean.dub;

public class DubListItem {
    public String id;
    public String cnName;
    public String myScore;
    public String cover;
    public int completeRate;
    public int doneStatus;           // 完成状态： 0 未完成， 1 已完成
    public int beatRate;
}
