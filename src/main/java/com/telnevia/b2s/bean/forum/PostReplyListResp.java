/*
 * Same shape as PostCommentListBean: int paging fields, a reply list and a hot list.
 */
package com.telnevia.b2s.bean.forum;

import java.util.ArrayList;

public class PostReplyListResp {
    public int isLast;
    public int lastData;
    public ArrayList<PostReplyBean> commentList;
    public ArrayList<PostReplyBean> hotList;
}
