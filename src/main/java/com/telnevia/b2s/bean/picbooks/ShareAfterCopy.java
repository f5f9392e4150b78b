/*
 * Holds a share title and subtitle; PicBookListBean and PicBookCategoryBean both use it.
 */
package com.telnevia.b2s.bean.picbooks;

public class ShareAfterCopy {
    public String title;
    public String subTitle;
}
