/*
 * Pairs an int lockStatus with a copy text; the list and category beans each hold lists of it.
 */
package com.telnevia.b2s.bean.picbooks;

public class ShareCopy {
    public int lockStatus;
    public String copy;
}
