/*
 * One batch of dub comments plus the int markers isLast and lastData.
 */
package com.telnevia.b2s.bean.dub;

import java.util.List;

public class DubCommentResp {
    public int isLast;
    public int lastData;
    public List<DubCommentBean> list;
}
