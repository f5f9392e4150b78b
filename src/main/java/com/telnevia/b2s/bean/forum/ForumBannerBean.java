/*
 * Four public string fields describing one banner entry; no logic.
 */
package com.telnevia.b2s.bean.forum;

public class ForumBannerBean {

    public String categoryId;
    public String categoryName;
    public String imageUrl;
    public String tagCity;

}
