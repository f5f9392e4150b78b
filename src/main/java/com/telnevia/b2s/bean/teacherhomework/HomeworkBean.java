/*
 * One homework entry: id, title, date, picture, numeric status with its display text, a message
 * flag and a category.
 */
package com.telnevia.b2s.bean.teacherhomework;

/**
 * description: 作业信息
 */

public class HomeworkBean {

    public String id;
    public String title;
    public String date;
    public String pic;
    public int status;
    public String statusTxt;
    public int hasMsg;
    public int category;

}
