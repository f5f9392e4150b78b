/*
 * Carries registration data: phone number, name, a School, a list of Classes plus one classInfo,
 * an oldUser flag and an extData string.
 */
package com.telnevia.b2s.bean.register;

import java.io.Serializable;
import java.util.ArrayList;

public class Register implements Serializable {

    public ArrayList<Classes> classes;
    public String phoneNum;
    public String name;
    public School school;
    public Classes classInfo;

    public int oldUser;
    public String extData;

    /**
     * Classes and School share the same id and name shape and are Serializable like the outer
     * class.
     */
    public static class Classes implements Serializable {
        public String id;
        public String name;
    }

    public static class School implements Serializable {
        public String id;
        public String name;
    }
}
