/*
 * Holds a room's class groups, each with teacher fields and a student array, and converts them
 * into the talkcore Room.RoomGroup and Room.RoomStudent objects. It reuses ClassMemberBean.Student
 * for group members. The conversion appends to lists the caller supplies.
 */
package com.telnevia.b2s.bean;

import com.telnevia.talkcore.common.Room;

import java.util.ArrayList;

public class ClassGroupBean {

    public String courseId;
    public int lessonLabel;
    public int courseType;
    public String classId;
    public String roomId;
    public Group[] list;


    public static class Group {

        public long groupId;
        public String teaUid;
        public String teaId;
        public String teaName;
        public int teaRole;
        public int star;
        public String groupName;
        public ClassMemberBean.Student[] stuList;

    }

    /**
     * Appends one RoomGroup per Group and then one RoomStudent per member of that group, so a
     * group always precedes its students in output order. list and every stuList must be non-null,
     * because their lengths are read directly. Fields are mapped by position rather than by
     * meaning: teaUid goes to code, teaId to owner, teaName to label, teaRole to size and star to
     * index.
     */
    public void convertData(ArrayList<Room.RoomStudent> roomStudentArrayList, ArrayList<Room.RoomGroup> roomGroupArrayList){
        for (int j = 0; j < list.length; j++) {
            Room.RoomGroup roomGroup = new Room.RoomGroup();
            roomGroup.groupId = list[j].groupId;
            roomGroup.name = list[j].groupName;
            roomGroup.code = list[j].teaUid;
            roomGroup.owner = list[j].teaId;
            roomGroup.label = list[j].teaName;
            roomGroup.size = list[j].teaRole;
            roomGroup.index = list[j].star;
            // Capacity is the member count of this group, so two groups with 3 and 5 students get
            // capacities 3 and 5.
            roomGroup.capacity=list[j].stuList.length;
            roomGroupArrayList.add(roomGroup);
            for (int i = 0; i < list[j].stuList.length; i++) {
                Room.RoomStudent student = new Room.RoomStudent();
                student.rowId = list[j].stuList[i].uid;
                student.userId = list[j].stuList[i].userId;
                student.nickname = list[j].stuList[i].name;
                student.avatar = list[j].stuList[i].avatar;
                student.status = list[j].stuList[i].role;
                student.level = list[j].stuList[i].star;
                // Without a playRole the student's extra field is left untouched.
                if(list[j].stuList[i].playRole != null){
                    student.extra = list[j].stuList[i].playRole.name;
                }
                // Every student shares the same RoomGroup instance that was just added to
                // roomGroupArrayList, so a change to that group shows through all of its students.
                student.group = roomGroup;
                roomStudentArrayList.add(student);
            }
        }

    }

}
