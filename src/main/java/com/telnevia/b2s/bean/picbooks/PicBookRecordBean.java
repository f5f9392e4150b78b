/*
 * Holds the record page: a paged list of PicBookBean entries, a nested ReadingTodayBean with its
 * own done flag, id, texts, cover and timer string, a ForeignBean with a title and saleUrl, and an
 * int complexityStatus.
 */
package com.telnevia.b2s.bean.picbooks;

import java.util.ArrayList;

public class PicBookRecordBean {
    public ArrayList<PicBookBean> pictureBook;
    public String pictureBookCopy;
    public String title;
    public ReadingTodayBean readingToday;
    public ForeignBean foreign;
    public int isBuy;
    public int pageSize;
    public int currentPageNum;
    public int totalPageNum;
    /**
     * 复杂度进度，1/2/3，给课程界面直接使用
     */
    public int complexityStatus;

    public static class ReadingTodayBean {
        public int isDone;
        public String id;
        public String title;
        public String subTitle;
        public String cover;
        public String timer;

    }

    public static class ForeignBean {
        public String title;
        public String saleUrl;
    }
}
