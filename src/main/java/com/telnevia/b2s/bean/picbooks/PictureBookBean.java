/*
 * Extends PicBooksInfo with an id, a category, a subtitle, and record and share flags.
 */
package com.telnevia.b2s.bean.picbooks;

public class PictureBookBean extends PicBooksInfo {

    public String id;
    public int category;

    public String subTitle;

    public int isRecord;//是否有录音 0 没录音 1 有录音
    public int isShare;// 是否分享

}
