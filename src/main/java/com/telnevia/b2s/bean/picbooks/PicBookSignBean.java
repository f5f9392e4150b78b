/*
 * Holds six String fields, including counts such as openNum and learnDays kept as text.
 */
package com.telnevia.b2s.bean.picbooks;

public class PicBookSignBean {
    public String code;
    public String userId;
    public String openNum;
    public String learnDays;
    public String bookId;
    public String cover;
}
