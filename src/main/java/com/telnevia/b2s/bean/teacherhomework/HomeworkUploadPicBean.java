/*
 * A submitted picture's name with an int isNew marker.
 */
package com.telnevia.b2s.bean.teacherhomework;

/**
 * description: 作业提交的图片模型
 */

public class HomeworkUploadPicBean {

    public String name;
    public int isNew;

}
