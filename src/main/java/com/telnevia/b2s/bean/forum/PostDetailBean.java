/*
 * Extends the post summary with detail fields and an ordered list of content blocks. Each block
 * holds its width, height and time as ints. Setters take strings, parse them, and keep the old
 * value when parsing fails. A block may also carry an Extra with an int type and a URL string.
 */
package com.telnevia.b2s.bean.forum;

import com.telnevia.b2s.bean.ShareLink;

import java.util.List;

public class PostDetailBean extends PostBean {

    public long updateTime;
    public List<Content> content;
    public int likeStatus;
    public int praiseNum;
    public ShareLink shareLink;
    public int videoFlag;
    public int replyType;


    public static class Content {
        public String type;
        public String value;
        public String jump;
        public int width;
        public int height;
        public String cover;

        public static class Extra {
            public int type;
            public String h5Url;
        }
        public Extra extra;

        public int time;

        /**
         * On null or non-numeric input, parseInt throws, the stack trace is printed and height
         * keeps its prior value, which is 0 if it was never set; for example "720" gives 720 and
         * "abc" leaves it unchanged. setWidth and setTime follow the same rule.
         */
        public void setHeight(String height) {
            try {
                this.height = Integer.parseInt(height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setWidth(String width) {
            try {
                this.width = Integer.parseInt(width);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setTime(String time) {
            try {
                this.time = Integer.parseInt(time);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
