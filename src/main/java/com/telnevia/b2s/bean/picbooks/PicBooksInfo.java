/*
 * Holds the details of one book: text and counts, recording and listening flags, a shape code, PDF
 * page settings, and a WordVacabulary list of en and zh pairs. It also carries avatar and user
 * data, purchase and VIP flags, and two ShareLink values. PictureBookBean extends it, so any field
 * added here also appears on every PictureBookBean.
 */
package com.telnevia.b2s.bean.picbooks;

import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.UserBean;

import java.util.ArrayList;

public class PicBooksInfo {

    public String reviewNum;
    public String bookId;
    public String cover;
    public String title;
    public String wordNum;

    public String realName;

    public String recAudio;
    public int isUpvote;
    public int isRecording;
    public int learnTime;
    public long recordTime;

    public int isListen;
    public int showPdfNum;
    public int shape;// 1：视频 2：语音 3：图片 4：默认 5: pdf

    public int pdfPage;//绘本需要读到的页面

    public String packageUrl;
    public ArrayList<WordVacabulary> wordVacabulary;

    public String packageTime;

    public String recordId;
    public UserBean.AvatarBean avatar;

    public String lrcContent;
    public int unLock;

    public String userId;
    public int upVoteNum;
    public String shareUrl;

    /**
     * A String here, while PicBookBean keeps complexity as an int.
     */
    public String complexity;

    public int isCharge;//是否需要购买才可以读0：不需要，1：需要

    public int isBuy;
    public String saleUrl;//紧急救援 跳转链接

    public int is148Buy;

    public int isVip;//1:开通中，0：未开通

    public ShareLink shareLink;
    public ShareLink readAfterShare;

    public static class WordVacabulary {
        public String en;
        public String zh;

    }
}
