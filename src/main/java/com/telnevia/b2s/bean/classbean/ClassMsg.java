/*
 * Mutable live-class state: entry type, task id, course info, courseware download and file, PDF
 * adapter, speaking flags and H5 page index. reset() returns the per-session fields to their
 * defaults. It leaves mEnterType, mTaskID, mInfo, mFile, mDownUrl, mType, mIsFull and mPDF
 * untouched.
 */
package com.telnevia.b2s.bean.classbean;

import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.talkcore.core.PdfPageAdapter;

import java.io.File;
import java.util.ArrayList;

public class ClassMsg {
    public int mEnterType;       // 1 正常；    2 重连；        3 直播开始了，还未加入直播间
    public String mTaskID;    // 1 开启课程；  2 开启学习资料;   3 开启作业互动
    public CourseBeans.CourseBean mInfo = null;

    public int mDownPro;        //课件下载的进度
    public File mFile;          // 课件
    public String mDownUrl;

    public String mPdfNum;

    public boolean mTeacherInClass; // 老师是否在课堂中
    public boolean mTeaSpeaking;    // 老师是否在说话
    public boolean mStuSpeaking;    // 学生是否在说话
    /**
     * reset clears this list in place rather than replacing it, so any holder of this reference
     * sees it emptied.
     */
    public ArrayList<Long> mSpeakingStu = new ArrayList<>();

    public boolean needSetPdf = false;      // 收到H5消息时要设置需要设置

    public boolean mClassIsEnd = false;

    //0普通的ppt，1H5课
    public int mType = 0;

    public boolean mIsFull = true;
    public PdfPageAdapter mPDF;

    /**
     * -1 means no H5 page is set, and reset restores this value.
     */
    public int mH5Idx = -1; // h5课件的播放页面

    public void reset() {
        mDownPro = 0;
        mStuSpeaking = false;
        mTeaSpeaking = false;
        mTeacherInClass = false;
        needSetPdf = false;
        mClassIsEnd = false;
        mPdfNum = null;
        mH5Idx = -1;
        mSpeakingStu.clear();
    }
}
