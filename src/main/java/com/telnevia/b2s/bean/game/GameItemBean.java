/*
 * Describes one game entry: names, background images, progress numbers, timing and package
 * strings, a nested title/content story, and recent players' avatars.
 */
package com.telnevia.b2s.bean.game;

import com.telnevia.b2s.bean.UserBean;

import java.util.ArrayList;

public class GameItemBean {

    public String gameId;
    public String name;
    public String taskLabel;
    public String backgroundUnCompleted;
    public String backgroundCompleted;
    public String backgroundStory;
    /**
     * Kept as a String, unlike the int progress fields completedNum, tollLevel and completedRate
     * beside it.
     */
    public String clearanceStarNum;
    public int completedNum;
    public int tollLevel;
    public int completedRate;
    public String onlineTime;
    public String playerNum;
    public String shareWording;
    public PhoneStory phoneStory;
    public String townName;
    public ArrayList<UserBean.AvatarBean> latestPlayers;
    public String packageUrl;
    public String packageUpdateTime;


    public static class PhoneStory{
        public String title;
        public String content;
    }
    /**
     * A single-string avatar holder; latestPlayers uses UserBean.AvatarBean rather than this type.
     */
    public static class Avatar {

        public String avatar;
    }
}
