/*
 * Holds records grouped by week: each PicBookWeek has a key, a title and its own PicBookItem list,
 * with paging by lastId and pageSize.
 */
package com.telnevia.b2s.bean.picbooks;

import java.util.ArrayList;

public class PicBookHistoricalBean {
    public ArrayList<PicBookWeek> list;//按周分数据
    public int dataNum;
    public String lastId;
    public int pageSize;

    public static class PicBookWeek {
        public String key;
        public ArrayList<PicBookItem> list;
        public String title;

    }

    public static class PicBookItem {
        public String id;
        public int star;
        public String content;
        public String date;

    }
}
