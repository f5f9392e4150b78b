/*
 * One page of post summaries with a title and two int paging fields.
 */
package com.telnevia.b2s.bean.forum;

import java.util.List;

public class PostListResp {
    public String title;
    public int isLast;
    public int lastData;
    public List<PostBean> postList;
}
