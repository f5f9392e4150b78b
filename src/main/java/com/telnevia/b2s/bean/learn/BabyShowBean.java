/*
 * Holds one page of videos: paging numbers plus a list of nested VideoList entries, each wrapping
 * a PostDetailBean.Content.
 */
package com.telnevia.b2s.bean.learn;

import com.telnevia.b2s.bean.forum.PostDetailBean;

import java.util.ArrayList;

/**
 * 宝贝秀
 */
public class BabyShowBean {
    public int videoType;
    public String videoTitle;
    public ArrayList<VideoList> videoList;
    public int totalPage;
    public int pageNo;



    public static class VideoList {
        public PostDetailBean.Content video;
        public String videoDesc;
        public String videoType;
        /**
         * Kept as a String, unlike the int playNum.
         */
        public String praiseNum;
        public String id;
        public int isPraise;
        public int playNum;
        public String title;
        public String created;
    }
}
