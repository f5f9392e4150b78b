/*
 * Describes course tab layout: horizontal and vertical TabBean lists, a URL tab, a default tab
 * index, a class bubble prompt and a red-flag count tied to a tab name.
 */
package com.telnevia.b2s.bean;

import java.util.ArrayList;

public class CourTypeBean {

    public LessonTypeBean tab;
    public UrlBean url;
    public int defaultTab;
    public ClassMsgBean classTab;

    public static class ClassMsgBean {
        public int isBubble;
        public String classBubblePrompt;
    }


    /**
     * Both orientations share the TabBean type, so the same fields describe a tab whichever list
     * holds it.
     */
    public static class LessonTypeBean {
        public ArrayList<TabBean> tabHorizontal;
        public ArrayList<TabBean> tabVertical;
    }

    public static class TabBean {
        public int type;
        public String tabType;
        public String tabName;
        public String icon;
        public String vipTag;
        public int choseTag;
    }

    public static class UrlBean {
        public String tabName;
        public String tabUrl;
        public String tabIcon;
    }

    public RedFlagBean redFlag;

    public static class RedFlagBean {
        public int num;
        public String tabName;
    }
}
