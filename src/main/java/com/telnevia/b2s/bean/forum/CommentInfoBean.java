/*
 * Groups one reply, a paged list of further replies with int paging fields, and a share link into
 * one field-only holder.
 */
package com.telnevia.b2s.bean.forum;

import com.telnevia.b2s.bean.ShareLink;

import java.util.ArrayList;

public class CommentInfoBean {
    public PostReplyBean detail;
    public CommentList commentList;
    public ShareLink shareLink;

    public static class CommentList {
        public int isLast;
        public int lastData;
        public ArrayList<PostReplyBean> list;
    }
}
