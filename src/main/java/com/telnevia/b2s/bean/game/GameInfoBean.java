/*
 * Serializable holder of a game's open and close states, an int array, share wording and a lock
 * status. Both nested types are Serializable too, so the whole object graph can pass through Java
 * serialization.
 */
package com.telnevia.b2s.bean.game;

import java.io.Serializable;

public class GameInfoBean implements Serializable {


    public Open open;
    public int[] list;
    public String shareWording;
    public Close close;
    public int lockStatus;

    public static class Open implements Serializable{

        public String examId;
        public String name;
        public String dubId;
        public int category;
        public String suipianId;
    }

    public static class Close implements Serializable{
        public String subTitle;
        public String title;

    }

}
