/*
 * Holds a room's course and class identifiers plus a flat Student array, and converts each student
 * into a talkcore Room.RoomStudent. Student and PlayRole are also used by ClassGroupBean for group
 * members.
 */
package com.telnevia.b2s.bean;

import com.telnevia.talkcore.common.Room;

import java.util.ArrayList;

/**
 * 获取进教室人员信息
 */
public class ClassMemberBean {

    public String dic;
    public int point;
    public String courseId;
    public int lessonLabel;
    public int courseType;
    public String classId;
    public String roomId;

    public Student[] list;


    public static class Student {

        public long uid;
        public long userId;
        public String avatar;
        public String name;
        public PlayRole playRole;
        public int role;
        public int star;
    }

    public static class PlayRole {
        public String name;
    }

    /**
     * Appends one RoomStudent per element of list in array order. list must be non-null. No group
     * is set on the students, unlike ClassGroupBean.convertData. uid becomes rowId, role becomes
     * status and star becomes level.
     */
    public void convertData(ArrayList<Room.RoomStudent> roomStudentArrayList){
        for (int i = 0; i < list.length; i++) {
            Room.RoomStudent student = new Room.RoomStudent();
            student.rowId = list[i].uid;
            student.userId = list[i].userId;
            student.nickname = list[i].name;
            student.avatar = list[i].avatar;
            student.status = list[i].role;
            student.level = list[i].star;
            // A student without a playRole keeps extra unset.
            if(list[i].playRole != null){
                student.extra = list[i].playRole.name;
            }
            roomStudentArrayList.add(student);
        }

    }

}
