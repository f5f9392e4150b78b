/*
 * Public fields for one focus item: strings plus an int jumpType, no logic.
 */
package com.telnevia.b2s.bean.forum;

public class ForumFocusBean {

    public String ext;
    public String imageUrl;
    public int jumpType;
    public String type;

}
