/*
 * Data holder naming a class by its name, grade name and id.
 */
package com.telnevia.b2s.bean;

public class ChangedClassBean {

    public String className;
    public String gradeName;
    public String classId;
}
