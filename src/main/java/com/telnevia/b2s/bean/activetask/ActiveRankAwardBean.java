/*
 * Carries a star count, an int change flag and a list of name and position pairs held as
 * ClassNickBean.
 */
package com.telnevia.b2s.bean.activetask;

import java.util.ArrayList;

public class ActiveRankAwardBean {
    public String starNum;
    public int isChange;
    public ArrayList<ClassNickBean> classNickNames;

    public static class ClassNickBean {
        public String name;
        public String pos;
    }
}
