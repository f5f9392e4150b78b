/*
 * Holds the mutable state of a live classroom as public fields that other code reads and writes
 * directly: members, student lists and maps, groups, the mic queue, notices, network stats and
 * whiteboard shapes per page. resetRoom clears the per-class part and holds the mStudents lock
 * while it empties the member lists and maps. The nested Shape classes decode a whiteboard shape
 * from a TalkPacket in a fixed field order and remember the canvas size it was recorded on. They
 * rescale their coordinates lazily when drawn into bounds of a different width. LineShape,
 * TextShape and RectShape add their own payload and drawing on top of that base.
 */
package com.telnevia.talkcore.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;

import com.gardenor.afast.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class Room implements TalkConstants {

    /**
     * 课程ID
     */
    public long mCourseId;

    /**
     * 当前服务器的课件页
     */
    public int mCurrentServerPage = 0;

    /**
     * 白板容器, key:page
     */
    public SparseArray<ArrayList<Shape>> mPageBoards = new SparseArray<ArrayList<Shape>>();

    /**
     * 操作权利掩码
     */
    public long mOperatonFlag;

    /**
     * 在课状态
     */
    public byte mCourseStatus;

    /**
     * 管理员ID
     */
    public long mOwnerID;

    /**
     * 管理员名
     */
    public String mOwnerName;

    /**
     * 管理员是否在线
     */
    public boolean mOwnerIn;

    /**
     * 老师ID
     */
    public long mTeacherID;

    /**
     * 老师名
     */
    public String mTeacherName;

    /**
     * 是否还有老师
     */
    public boolean mTeacherIn;

    /**
     * 公有麦状态
     */
    public int mMicState = 0;

    /**
     * 公麦排队是否使用新版流程.
     */
    public int mMicNew = 0;

    /**
     * 我的地位
     */
    public int mMyRight = 0;

    /**
     * 网络延时
     */
    public int mRtt = 0;

    /**
     * 上行带宽百分比(已丢包率为并)
     */
    public int mUpPercent = 0;

    /**
     * 下行带宽百分比
     */
    public int mDownPercent = 0;

    /**
     * 房间设置
     */
    public int mRoomSet = 0;

    /**
     * 可编辑模式
     */
    public byte mMsgMode;

    /**
     * 字符尺寸
     */
    public int mMsgSize;

    public int mMsgRate;

    /**
     * 上课时间
     */
    public int mStartTime;

    public long mSwitchFlag;

    /**
     * 学校ID
     */
    public long mSchoolId;

    /**
     * 学校名
     */
    public String mSchoolName;

    /**
     * 课程名
     */
    public String mClassName;

    /**
     * 老师
     */
    public RoomMember mTea = new RoomMember();

    /**
     * 助理列表
     */
    public ArrayList<RoomMember> mAssists = new ArrayList<RoomMember>(8);

    /**
     * 学生列表
     */
    public ArrayList<RoomMember> mStudents = new ArrayList<RoomMember>(8);

    /**
     * A uid lookup for mStudents; resetRoom clears it together with the list under the mStudents
     * lock.
     */
    public HashMap<Long, RoomMember> mId2Stu = new HashMap<Long, RoomMember>(8);

    /**
     * 新版学生列表
     */
    public ArrayList<RoomStudent> mStudentsNew = new ArrayList<RoomStudent>();

    /**
     * ClassInfo locks on this map when it rebuilds or adds students. Entries can stay here after
     * mStudentsNew has been emptied.
     */
    public HashMap<Long, RoomStudent> mId2StuNew = new HashMap<Long, RoomStudent>(8);

    /**
     * 学生分组
     */
    public ArrayList<RoomGroup> mGroup = new ArrayList<RoomGroup>();

    /**
     * Rebuilt from mGroup by ClassInfo.createGroupMap.
     */
    public HashMap<Long, RoomGroup> mId2Group = new HashMap<Long, RoomGroup>();

    /**
     * 排麦列表数量
     */
    public int mSayCnt = 0;

    /**
     * 排麦列表
     */
    public ArrayList<Long> mSays = new ArrayList<Long>(8);

    /**
     * 公告内容
     */
    public LinkedList<NodeInfo> mMsgs = new LinkedList<NodeInfo>();

    /**
     * 是否可以发言
     */
    public boolean mCanSay = true;

    /**
     * 是否可以群发
     */
    public boolean mCanAllSay = true;

    /**
     * 是否允许单独发言
     */
    public boolean mCanSubAllSay = true;

    // 课堂才有的资源
    public void resetRoom() {
        // Only per-class data is cleared. Course id, owner, teacher and school names, and
        // mCanSubAllSay are left as they are.
        mCurrentServerPage = 0;
        mPageBoards.clear();
        mMyRight = 0;
        mRoomSet = 0;
        mRtt = 0;
        mUpPercent = 0;
        mDownPercent = 0;
        mMsgs.clear();
        mCanSay = true;
        mCanAllSay = true;
        // Holding the mStudents monitor, which stuCount also takes, keeps a count from iterating
        // the list while it is being cleared.
        synchronized (mStudents) {
            // A teacher uid of 0 is what teaIsValid treats as having no teacher.
            mTea.uid = 0;
            mSayCnt = 0;
            mSays.clear();
            mAssists.clear();
            mStudents.clear();
            mStudentsNew.clear();
            mId2Stu.clear();
            mId2StuNew.clear();
        }
    }

    /**
     * Members with isHidden set are left out of stuCount and ignored by ClassInfo.addNewStu.
     */
    public static class RoomMember {

        /**
         * As a signed byte, ROLE_LOCKED holds -80.
         */
        public final static byte ROLE_NONE = 0, ROLE_ASSIST = 1, ROLE_LOCKED = (byte) 0xB0;

        public long uid;

        public String nick;
        
        public String ip;

        public byte state;
        
        public byte role;

        // 接入设备
        public byte device;
        
        public byte clientType;

        /**
         * 是否隐藏
         */
        public boolean isHidden = false;
    }

    /**
     * 课堂用户表.
     */
    public static class RoomStudent {
        public long userId;

        public long rowId;

        public String nickname;

        public RoomGroup group;

        public int level;

        public String avatar;

        /**
         * addNewStu sets this to 1 when the student joins.
         */
        public int status;

        /**
         * The live member record, attached by addNewStu; it stays null until that student joins.
         */
        public RoomMember member;

        public boolean mIsVideoOn = true, mIsMicOn = true, mIsManualVideoOn = true, mIsManualMicOn = true;

        public int flag;

        public String extra;
    }

    public static class RoomGroup {
        public long groupId;

        public String name, label, owner, code;

        public int index, size, capacity;
    }

    /**
     * Counts only the visible members of mStudents; mStudentsNew is not consulted.
     */
    public int stuCount() {
        synchronized (mStudents) {
            int cnt = 0;
            for (RoomMember mb : mStudents) {
                if (!mb.isHidden) {
                    cnt++;
                }
            }
            return cnt;
        }
    }

    public boolean teaIsValid() {
        return mTea.uid != 0;
    }

    public boolean isTeacher(long uid) {
        // After resetRoom, isTeacher(0) returns true because the teacher uid is 0.
        return mTea.uid == uid;
    }

    /**
     * 图形
     */
    public static class Shape {

        /**
         * These are pixel coordinates on a canvas of width by height. read orders them so that
         * left <= right and top <= bottom.
         */
        public float left, top, right, bottom;

        public int color;

        public float penWidth;

        public byte type;

        public short id;

        public long shapeKey;

        /**
         * The canvas size the coordinates belong to. draw replaces it with the current bounds once
         * it has scaled.
         */
        public int width, height;

        /**
         * Only the widths are compared, and one ratio scales both axes. For example, recorded
         * width 800 drawn into 1200 gives 1.5, so left 100 becomes 150 and pen 2 becomes 3.
         * Subclasses call this first and then do the actual drawing.
         */
        public void draw(Canvas canvas, Rect bounds, Paint paint) {
            if (bounds.width() != width) {
                final float radio = bounds.width() * 1f / width;
                // The size is stored before scaling, so later draws at the same width do not scale
                // again. A further resize scales the already-scaled values.
                width = bounds.width();
                height = bounds.height();
                scale(radio);
            }
            paint.setColor(color);
            paint.setStrokeWidth(penWidth);
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void scale(float radio) {
            penWidth *= radio;
            left *= radio;
            top *= radio;
            right *= radio;
            bottom *= radio;
        }

        /**
         * Reads the wire fields in order: short id, long key, short width and height, byte pen,
         * int color, then four shorts for the bounds. type is left to subclasses, and the returned
         * 1 is passed back unchanged by them.
         */
        public float read(TalkPacket pkt) {
            id = pkt.readShort();
            shapeKey = pkt.readLong();
            width = pkt.readShort();// 画布宽
            height = pkt.readShort();// 画布高
            penWidth = pkt.readByte();// 线宽[pen]
            // For example, a wire value of 0x00112233 becomes 0xFF332211 after the swap below.
            color = pkt.readInt();// 颜色[color]
            // 交换R和B分量，并强制不透明
            color = (color & 0x000000FF) << 16 | (color & 0x00FF00) | (color &
            0x00FF0000) >> 16 | 0xFF000000;

            left = pkt.readShort();// 左坐标[left]
            top = pkt.readShort();// 上坐标[top]
            right = pkt.readShort();// 右坐标[right]
            bottom = pkt.readShort(); // 下坐标[bottom]
            // Swapping, for example top 300 and bottom 100 into 100 and 300, keeps the rectangle
            // and the text origin at the top-left corner.
            if (top > bottom) {
                float tmp = top;
                top = bottom;
                bottom = tmp;
            }
            if (left > right) {
                float tmp = left;
                left = right;
                right = tmp;
            }
            return 1;
        }

        /**
         * Appends to the given builder, or to a new one when null, and returns its whole content,
         * including any prefix the caller added.
         */
        public String describe(StringBuilder sb) {
            if (sb == null) {
                sb = new StringBuilder(256);
            }
            sb.append("id=").append(id);
            sb.append(",type=").append(type);
            sb.append(",sz=(").append(width).append(',').append(height).append(")");
            sb.append(",dst=(").append(left).append(',').append(top).append(',').append(right).append(',').append(
                    bottom).append(")");
            sb.append(",pen=").append(penWidth).append(",color").append(color);
            return sb.toString();
        }
    }

    public static class LineShape extends Shape {
        public final static int TYPE_LINE = 4;

        /**
         * 线段端点 x1,y1,x2,y2...
         */
        public float[] points;

        @Override
        public float read(TalkPacket pkt) {
            type = TYPE_LINE;
            float ratio = super.read(pkt);
            // Each point is then read as two shorts, x then y, so 3 points consume 6 shorts.
            int pointCount = pkt.readInt();
            // A negative count, or one large enough that doubling it overflows, leaves points null
            // and reads no coordinates.
            if (pointCount < 0 || pointCount > Integer.MAX_VALUE / 2) {
                points = null;
                return ratio;
            }
            int count = pointCount * 2;
            points = new float[count];
            for (int i = 0; i < count; i++) {
                points[i] = pkt.readShort();
            }
            return ratio;
        }

        @Override
        public void scale(float ratio) {
            super.scale(ratio);
            if (points == null)
                return;
            for (int i = 0; i < points.length; i++) {
                points[i] *= ratio;
            }
        }

        @Override
        public void draw(Canvas canvas, Rect bounds, Paint paint) {
            super.draw(canvas, bounds, paint);
            if (points != null) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Joins consecutive points into a polyline. With a single point the loop does not
                // run, and the even array length keeps i + 1 in range.
                for (int i = 2; i < points.length; i += 2) {
                    canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
                }
            }
        }

        @Override
        public String toString() {
            return super.describe(new StringBuilder(256).append("Line@"));
        }
    }

    public static class TextShape extends Shape {

        public final static int TYPE_TEXT = 5;

        /**
         * read fills this from the pen byte, and scale multiplies it with the coordinates.
         */
        private float textSize = 1.f;

        private String text;

        @Override
        public float read(TalkPacket pkt) {
            type = TYPE_TEXT;
            float ratio = super.read(pkt);
            // 字体大小 = sizeof(pen)
            textSize = penWidth;
            // After its value has moved to textSize, the pen is set to 1, so base scaling turns it
            // into the ratio itself.
            penWidth = 1;
            // The length counts chars, not bytes. A negative length is clamped to 0 and gives
            // empty text.
            int len = pkt.readShort();
            if (len < 0) {
                len = 0;
            }
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                final char chr = pkt.readChar();
                sb.append(chr);
            }
            text = sb.toString();
            return ratio;
        }

        @Override
        public void scale(float ratio) {
            super.scale(ratio);
            textSize *= ratio;
        }

        @Override
        public void draw(Canvas canvas, Rect bounds, Paint paint) {
            super.draw(canvas, bounds, paint);

            Logger.i("drawText", "l >>> " + left + " t>>> " + top + " r>>> " + right + " b>>>" + bottom + " str >>> " + text);

            // A new TextPaint is built on each draw and takes the colour that super.draw put on
            // paint.
            TextPaint txp = new TextPaint();
            txp.setAntiAlias(true);
            txp.setColor(paint.getColor());
            txp.setStyle(Paint.Style.FILL_AND_STROKE);
            txp.setTextSize(textSize);
            canvas.save();
            // Text is laid out from (left, top) and wraps at |left - right|. For example, left 100
            // and right 400 give a 300-pixel-wide layout.
            canvas.translate(left, top);
            StaticLayout sl = new StaticLayout(text, txp, (int) Math.abs(left - right),
                    Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, true);
            sl.draw(canvas);
            // Undoes the translate so later shapes draw in unshifted coordinates.
            canvas.restore();
        }

        @Override
        public String toString() {
            return super.describe(new StringBuilder(512).append("Text@").append(
                    text != null ? text : "null"));
        }
    }

    public static class RectShape extends Shape {

        public final static int TYPE_RECT = 1;

        @Override
        public void draw(Canvas canvas, Rect bounds, Paint paint) {
            super.draw(canvas, bounds, paint);
            // Only the outline is drawn, with the stroke width set by super.draw.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        /**
         * Carries no payload beyond the base fields.
         */
        @Override
        public float read(TalkPacket pkt) {
            type = TYPE_RECT;
            return super.read(pkt);
        }

        @Override
        public String toString() {
            return super.describe(new StringBuilder(256).append("Rect@"));
        }
    }
}
