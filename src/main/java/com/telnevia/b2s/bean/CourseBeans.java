/*
 * Holds a paged course list response: paging counts, hidden state, category tabs, CourseBean
 * entries, ads and a vacation note image. CourseBean is a wide record of schedule, media, teacher,
 * sharing and UI fields. Its nested parts implement Serializable so that a CourseBean can be
 * serialized as a whole, and it can link to another CourseBean through nextCourse.
 */
package com.telnevia.b2s.bean;

import com.telnevia.b2s.bean.teacher.AdBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseBeans {

    /**
     * Paging counters as supplied; nothing here checks that currentPageNum stays within
     * totalPageNum.
     */
    public int currentPageNum;
    public int pageSize;
    public int totalPageNum;
    public int hasMultiTab;
    /**
     * Paired with hiddenMsg, which gives the text to show when isHidden is true.
     */
    public boolean isHidden;
    public String hiddenMsg;
    public ArrayList<CategoryBean> tab;


    public static class CategoryBean implements Serializable {
        public String tabName;
        public String tabType;
        public String icon;
    }

    public ArrayList<CourseBean> list;

    /**
     * All of its object-typed fields are Serializable types (String, ArrayList, List and the
     * nested Serializable classes), which lets an instance be serialized as a whole. Adding a
     * field of a non-Serializable type would break that.
     */
    public static class CourseBean implements Serializable {
        public String courseId;
        public String courseTime;
        public String price;
        public String title;
        public String teacherName;
        public String teacherH5;
        public String teacherAvatar;
        public String homeworkId;
        public int courseType;
        public String courseFrom;
        public int courseStyle;
        public ArrayList<String> courseTag;
        public int evaluationStatus;
        public ArrayList<ButtonBean> buttons;
        public int isShowFinish;
        public String finishUrl;

        public String tag;
        public List<String> tags;
        public String img;
        public String picUrl;

        public int isSale148Only;
        public ArrayList<TeacherInfo> teacherList;
        public long subRoomId;
        public ButtonBean button;
        public String appointId;
        /**
         * Alternative H5 sources; each Cdn also carries its own h5Source and controller, next to
         * the single h5Source and controller fields on this bean.
         */
        public ArrayList<Cdn> H5Cdn;
        public String h5Source;
        public int isShowEvaluation;
        public int evaluationStarNum;
        public int blitzPlayMode;
        public long startTime;
        public int h5PageCount;
        public AISource aiSource;
        public RaiseHandBean raiseHand;
        public StuInClassBean stuInClass;
        public int noEntry;
        public int textType;
        public String textbookId;
        public boolean largerTeacherVideo;

        public int sdkType;
        public String objCourseAllInfo;
        public Tabs tabs;
        public Share share;
        public int shareSwitch;


        public int showTeacher;
        /**
         * -1 marks a room id that was never set, since 0 could be a real value.
         */
        public long roomId = -1L;
        public String appointStatusCn;
        public int appointStatus;
        /**
         * Same -1 convention as roomId for an end time that was never set.
         */
        public long endTime = -1L;
        public int courseStatus;
        public String packageId;
        public String paramsCourseId;

        /**
         * Shadows the outer CourseBeans.list by name only; this one holds VideoBean entries for a
         * single course.
         */
        public List<VideoBean> list;

        public FlagBean flag;
        //前端交互状态
        public int uiType;

        public String url;
        public int isFinish;

        public int canDownloadPdf;
        public int isVipCourse;
        public String howToGetVip;
        public String previewUrl;
        public String reviewUrl;
        public String pdfUrl;

        public int isflip;
        public int courseIndex;
        public int offsetDuration;

        public String controller;
        public PlayRole playRole;
        public int lessonLabel;


        //提前进教室的时间
        public String preTagTime;

        public String content;
        public String courseVideo;

        //倒计时
        public long dTime;
        //当前时间
        public long serverTime;
        //视频时长
        public long videoTime;
        //星星数量
        public int num;
        //核心词汇
        public String coreWords;
        //重点句型
        public String dialogueScene;

        public String relCourseId;
        public String time;

        /**
         * Same type as the enclosing bean, so courses can form a chain, and serializing one course
         * also serializes every course linked after it.
         */
        public CourseBean nextCourse;

        public String importantNotice;

        /**
         * A String, so code must compare it with "1" or "0" rather than with an int.
         */
        public String  isExperienceCourse;//是否是体验课  1是  ，0不是

        public String enterRoomInfo;//学生班型和老师信息

         public String video;
        public String videoPath;

        public int videoRoom;

        public long teacherId;

        /**
         * Explicit 0 equals the Java default.
         */
        public int isFinishHomework = 0;

        /**
         * Defaults to 3 when no value is given.
         */
        public int speakGapTime = 3;

        /**
         * Defaults to 1, so an unset type reads as 1, not 0.
         */
        public int type = 1;

        /**
         * -1 lets code tell a value that was never set apart from an explicit 0 or 1.
         */
        public int showSelfVideo = -1;
    }

    public static class Cdn implements Serializable{
        public String name;
        public String h5Source;
        public String controller;
    }

    public static class TeacherInfo implements Serializable {
        public String id;
        public String name;
        public String realName;
        public String nickName;
        public String teaPic;
        public int type;
        public String teaRole;
        public int teaType;

        public String qualificationH5;
    }

    public static class ButtonBean implements Serializable {
        public int buttonType;
        public String buttonName;
    }

    public static class Share implements Serializable {
        public String title;
        public String subTitle;
        public String shareUrl;
        public String picUrl;
    }

    public static class VideoBean implements Serializable {
        public String video;
        public String img;
        public String name;
    }

    public static class AISource implements Serializable {

        public String videoBaseUrl;
        public String videoDotUrl;
        public int sliceDuration;
        public int videoDuration;
        public int sliceNum;
        public ArrayList<StudentVideoList> studentVideoList;
        public ArrayList<String> teacherVideoDuration;
        public ArrayList<String> teacherVideoList;

    }

    public static class StudentVideoList implements Serializable {

        public long uid;
        public ArrayList<String> videoDuration;
        public ArrayList<String> videoList;
        public int sliceNum;

    }

    public static class StuInClassBean implements Serializable {
        public String jumpUrl;
        public String copy;
    }

    public static class RaiseHandBean implements Serializable {
        public String jumpUrl;
    }

    public static class Tabs implements Serializable {
        public ClassTaskBean preview;
        public ClassTaskBean playback;
        public ClassTaskBean review;
    }

    public static class ClassTaskBean implements Serializable {
        public String desc;
        public int status;
        public int type;
        /**
         * Field name spelled homeWordId as it stands; it differs from homeworkId on CourseBean.
         */
        public String homeWordId;

        public ArrayList<String> videos;
    }

    public static class FlagBean implements Serializable{
        public int flagType;
        public String flagName;
    }

    /**
     * Unlike the sibling types it does not implement Serializable, and no field in this class has
     * this type.
     */
    public static class JumpExtra {
        public String postId;
        public String orderId;
        public int videoType;
    }

    /**
     * Separate from ClassMemberBean.PlayRole; this one adds toast and isCheck on top of the name.
     */
    public static class PlayRole implements Serializable {
        public String name;
        public String toast;
        public boolean isCheck;
    }

    /**
     * Uses AdBean from the teacher package, which sits outside this file's nested types.
     */
    public ArrayList<AdBean> ad;
    public VocationNoteImageBean vocationNoteImage;

    /**
     * Adds no members; it is a CourseBean under another name, and Serializable is already
     * inherited.
     */
    public static class NextCourseBean extends CourseBean implements Serializable{
    }

    public static class VocationNoteImageBean implements Serializable{

        public String url;
        public String href;
        public int width;
        public int height;
    }
}
