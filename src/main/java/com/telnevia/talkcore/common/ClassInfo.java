/*
 * Extends the shared room state with the parameters for joining one class session, set through
 * chained with… methods that each return the same instance. withClass packs the class type and
 * appointment id into two ids: a 64-bit socket class id with the type in the top byte, and a
 * channel id shifted in int arithmetic. reset clears the per-class fields and the inherited room
 * state so the object can be reused for another class. The student-list methods keep mStudentsNew
 * and its uid map mId2StuNew in step under a lock on the map, and mHasStuList decides how each
 * behaves. getH5ExtData serialises the ids to JSON for an H5 page.
 */
package com.telnevia.talkcore.common;

import android.os.Handler;

import java.util.ArrayList;

import app.frame.JsonWrapper;

public class ClassInfo extends Room {

    // 服务器固定连接地址及端口
    public static String ORIGIN_IP = "svc.classroom.example";

    public static short ORIGIN_PORT = 6000;

    /**
     * 设备类型
     */
    public byte mClientType = 8;

    /**
     * 课程类型
     */
    public int mType = -1;

    /**
     * 资源ID
     */
    public long mAppointId = 0;

    /**
     * Stays the guest name until withUser replaces it.
     */
    public String mUserName = "guest_Android";

    public String mPhoto = "";

    public String mSex;

    /**
     * -1 means no user has been set; withUser assigns it.
     */
    public long mUserId = -1;

    /**
     * -1 until withClass packs the type and appointment id into it with buildSocketClassId; reset
     * puts -1 back.
     */
    public long mAcClassId = -1;

    public boolean mNeedLogin = false;

    public boolean mNeedClass = false;

    /**
     * 角色
     */
    public int mRole = -1;

    public int mYYChlId = 0;

    public String mVer = "";

    public String mYyLogDir = null;

    /**
     * 媒体 SDK 模式
     */
    public int mMediaSdkType = 0;

    /**
     * Decides whether createStudentMap keeps the given list and whether addNewStu may append
     * unknown joiners.
     */
    public boolean mHasStuList = false;

    /**
     * false:正常课堂，true:直播课
     */
    public boolean mLiveType = false;

    public int mBookType = 0;

    public Handler.Callback mCtrl;

    public Handler.Callback mUI;

    /**
     * 子课堂的cid
     */
    public long mSubClassCid = -1;

    public String mCusData;

    public String mH5ExtData;

    public static class ClassSpec {

        public long classId, subClassId;

        public String title;

        public String[] tags;

        public int[] counts;

        public boolean needLive;

        public String h5Ext;

    }

    /**
     * Returns the object to its pre-class state, keeping the user fields, and then clears the
     * inherited room containers through resetRoom.
     */
    public ClassInfo reset() {
        mType = -1;
        mAppointId = 0;
        mSubClassCid = -1;
        mAcClassId = -1;
        mNeedClass = false;
        mCurrentServerPage = 0;
        mMicState = 0;
        mMicNew = 0;
        mYYChlId = 0;
        resetRoom();
        return this;
    }

    public ClassInfo withUser(long userId, String userName) {
        mUserId = userId;
        // A null name is stored as an empty string, so mUserName is never null after this call.
        mUserName = userName == null ? "" : userName;
        // This also clears mBookType and mHasStuList, so withBookType and withMediaType must be
        // called after withUser or their values are lost.
        mNeedLogin = true;
        mBookType = 0;
        mHasStuList = false;
        return this;
    }

    public ClassInfo withClass(int classType, long appointId) {
        return withClass(classType, appointId, -1);
    }

    public ClassInfo withClass(int classType, long appointId, long subId) {
        mAppointId = appointId;
        mType = classType;
        // The type is shifted as an int before the OR, and the cast keeps the low 32 bits. For
        // example, type 3 and appointment 100 give 3<<27 = 402653184, OR 100 = 402653284.
        mYYChlId = (int) buildYYChannelId(mType, mAppointId);
        // Example: type 2 and appointment 5 give 0x0200000000000005.
        mAcClassId = buildSocketClassId(mType, mAppointId);
        // A subId of -1 means no sub-class, and mSubClassCid then keeps its current value, which
        // is -1 after reset.
        if (subId != -1)
            mSubClassCid = buildSocketClassId(mType, subId);
        mNeedClass = true;
        return this;
    }

    public ClassInfo withClientType(byte clientType) {
        mClientType = clientType;
        return this;
    }

    public ClassInfo withRole(int role) {
        mRole = role;
        return this;
    }

    public ClassInfo withMediaType(int mediaSdkType, boolean stuList, boolean live) {
        mMediaSdkType = mediaSdkType;
        mHasStuList = stuList;
        mLiveType = live;
        return this;
    }

    public ClassInfo withBookType(int bookType) {
        mBookType = bookType;
        return this;
    }

    public ClassInfo withCusData(String cusData) {
        mCusData = cusData;
        return this;
    }

    /**
     * Puts classType in bits 56 and up and ORs in appointId. Ids stay distinct only while
     * appointId fits in the low 56 bits.
     */
    public static long buildSocketClassId(int classType, long appointId) {
        return (long) classType << 56 | appointId;
    }

    /**
     * 构建YY频道ID
     */
    public static long buildYYChannelId(int classType, long appointId) {
        // 类型移位按int计算
        return classType << 27 | appointId;
    }

    /**
     * createStudentMap runs right after the assignment. When mHasStuList is false, it empties the
     * list passed in but leaves its students in the map.
     */
    public void setNewStudentList(ArrayList<RoomStudent> students) {
        mStudentsNew = students;
        // add 设置新版学生列表中的Student数据
        createStudentMap();
    }

    /**
     * 学生成员加入新的版本，群聊时新版本你没有这个信息
     */
    public void addNewStu(RoomMember newStu) {
        // Hidden members are ignored. For example, after setNewStudentList([A uid 7]) with no
        // server list, the map holds {7:A} and the list is empty. addNewStu(uid 7) then fills A
        // and appends it, while uid 9 gets a new RoomStudent put in both map and list.
        if (newStu == null)
            return;
        // Uses the same monitor as createStudentMap, so a join cannot interleave with a rebuild.
        synchronized (mId2StuNew) {
            if (newStu.isHidden == false) {
                if (mHasStuList == false) {
                    RoomStudent stu = mId2StuNew.get(newStu.uid);
                    // Returns early if this student is already listed, so a repeated join does not
                    // add a duplicate.
                    if (mStudentsNew.contains(stu)) {
                        return;
                    }
                    if (stu != null) {
                        stu.userId = newStu.uid;
                        stu.nickname = newStu.nick;
                        stu.status = 1;
                        stu.member = newStu;
                        mStudentsNew.add(stu);
                    } else {
                        stu = new RoomStudent();
                        stu.userId = newStu.uid;
                        stu.nickname = newStu.nick;
                        stu.status = 1;
                        stu.member = newStu;
                        mId2StuNew.put(stu.userId, stu);
                        mStudentsNew.add(stu);
                    }
                } else {
                    // With a server-provided list, only known students get their member attached,
                    // and unknown uids are not added.
                    RoomStudent stu = mId2StuNew.get(newStu.uid);
                    if (stu != null) {
                        stu.member = newStu;
                    }
                }
            }
        }
    }

    /**
     * 用新版学生列表构造学生列表map
     */
    public void createStudentMap() {
        synchronized (mId2StuNew) {
            mId2StuNew.clear();
            for (int i = 0; i < mStudentsNew.size(); i++) {
                RoomStudent std = mStudentsNew.get(i);
                // With duplicate userIds, the later entry in the list replaces the earlier one in
                // the map.
                mId2StuNew.put(std.userId, std);
            }
            // 如果没有获取到学生列表，则清空原来的学生记录
            if (mHasStuList == false) {
                mStudentsNew.clear();
            }
        }
    }

    public void setStuGroup(ArrayList<RoomGroup> group) {
        mGroup = group;
        createGroupMap();
    }

    /**
     * Rebuilds the id lookup from mGroup. A repeated groupId keeps the last group with that id.
     */
    public void createGroupMap() {
        mId2Group.clear();
        for (int i = 0; i < mGroup.size(); i++) {
            RoomGroup roomGroup = mGroup.get(i);
            mId2Group.put(roomGroup.groupId, roomGroup);
        }
    }

    /**
     * 构建传给H5的课堂扩展数据(JSON)，并缓存到mH5ExtData
     */
    public String getH5ExtData() {
        // Built fresh on each call. cid and scid are -1 until withClass sets them, and cstage is
        // always 1.
        JsonWrapper wrapper = new JsonWrapper();
        wrapper.put("uid", mUserId);
		wrapper.put("cid", mAcClassId);
		wrapper.put("scid", mSubClassCid);
		wrapper.put("ctype", mType);
		wrapper.put("cstage", 1);
		
		mH5ExtData = wrapper.toString();
		return mH5ExtData;
    }

}
