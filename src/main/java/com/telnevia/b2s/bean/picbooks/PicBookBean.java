/*
 * Holds one book entry: id, title and cover, int flags and counters, a numeric complexity and two
 * text fields.
 */
package com.telnevia.b2s.bean.picbooks;

public class PicBookBean {
    public String id;
    public String title;
    public String cover;
    public int isDone;
    public int leftDay;
    public int isBuy;
    public int isNew;
    //理解程度评估、复杂度提示
    public String toast;
    //复杂度，数值。复杂度状态为1，返回高中低对应数值给前端，给绘本项最底部提示展示使用，比如高，是2
    public int complexity;
    //理解程度评估，紧接百分之三十多的文案
    public String copy;
}
