/*
 * Holds a title, a subtitle and lsList of rows, each an int percent with age and degree labels.
 */
package com.telnevia.b2s.bean.picbooks;

import java.util.ArrayList;

public class PicBookReadSystemBean {
    public String title;
    public String subTitle;
    public ArrayList<ReadSystemBean> lsList;

    public static class ReadSystemBean {
        public int percent;
        public String age;
        public String degree;
    }
}
