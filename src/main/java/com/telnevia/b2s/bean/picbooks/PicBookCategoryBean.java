/*
 * Holds one category: its books as PictureBookBean items, price and share fields kept as Strings,
 * the int flags isVip, isBuy and lockStatus, share texts from ShareCopy and ShareAfterCopy, and a
 * list of nested PicTask items.
 */
package com.telnevia.b2s.bean.picbooks;

import java.util.ArrayList;

public class PicBookCategoryBean {
    public String ageId;
    public ArrayList<PictureBookBean> lists;
    public String name;
    public String imageCover;
    public String weekStart;
    public String shareUrl;
    public String price;
    /**
     * The id is an int while ageId is a String.
     */
    public int id;
    public int isVip;
    public int isBuy;//是否购买分类  0 未解锁 1已购买
    public int lockStatus;//分类解锁状态，1：（典藏品未解锁）
    public ArrayList<ShareCopy> shareCopy;
    public ShareAfterCopy shareAfterCopy;
    public ArrayList<PicTask> taskList;
    public String vipShareCopy;
    public String shareButton;

    /**
     * type : 任务类型, 1 金币任务 2 服务任务
     * text : 完成任求后的文字文案
     * star : 左侧图片
     * giftType : 规则同鲜花图标，1折在线去分享，2领取引导分享，3领取成功需要显示钱币icon
     * status : 1未做，2已做
     */
    public static class PicTask {

        public int type;
        public String text;
        public String star;
        public int giftType;
        public int status;
    }

}
