/*
 * Public-field summary of a post, with times as longs, a list of id/name tag pairs, and a video
 * that reuses PostDetailBean's content type.
 */
package com.telnevia.b2s.bean.forum;

import java.util.ArrayList;

public class PostBean {
    public String id;
    public String title;
    public int typeFlag;
    public String isTop;
    public String intro;
    public long addTime;
    public String cover;
    public int replyNum;

    public int views;
    public long lastReplyTime;
    public ArrayList<Tag> tags;
    /**
     * Uses the detail content shape, so its string-parsing setters apply here too.
     */
    public PostDetailBean.Content video;



    public static class Tag {
        public String id;
        public String name;
    }
}
