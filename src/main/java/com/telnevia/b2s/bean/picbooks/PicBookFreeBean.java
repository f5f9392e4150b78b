/*
 * Holds one book entry with read and new flags and a long publishDay.
 */
package com.telnevia.b2s.bean.picbooks;

public class PicBookFreeBean {
    public String id;
    public String title;
    public String cover;
    //是否已读
    public int isDone;
    public int isNew;
    public long publishDay;
}
