/*
 * A picture entry of the homework picture picker that can be passed between pages in a Parcel. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them: id, type,
 * index, isSelect, path, name, picUrl, newFileName, date, thumbPath and folderName. A field added
 * to one method must go in the same place in the other, and CREATOR rebuilds entries through that
 * constructor.
 */
package com.telnevia.b2s.bean.teacherhomework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * description: 作业图片 (a picture picked from the album, an uploaded picture or the add button)
 */

public class HomeworkImageBean implements Parcelable {

    /**
     * type 1 is the add button (id is its drawable), 2 an uploaded picture (picUrl), anything else
     * a local picture (path). index is the 1-based place among the picked pictures.
     */
    public int id;
    public int type;
    public int index;
    public boolean isSelect;
    public String path;
    public String name;
    public String picUrl;
    public String newFileName;
    /**
     * date, thumbPath and folderName have setters but no getters, so outside this class they are
     * only set and carried through the Parcel.
     */
    private long date;
    private String thumbPath;
    private String folderName;

    public HomeworkImageBean() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * Each read must match the write at the same position; one field out of order shifts every
     * later value.
     */
    protected HomeworkImageBean(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        index = in.readInt();
        // isSelect travels as one byte: writeToParcel writes 1 or 0, and any nonzero byte reads
        // back as true.
        isSelect = in.readByte() != 0;
        path = in.readString();
        name = in.readString();
        picUrl = in.readString();
        newFileName = in.readString();
        date = in.readLong();
        thumbPath = in.readString();
        folderName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(index);
        dest.writeByte((byte) (isSelect ? 1 : 0));
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(picUrl);
        dest.writeString(newFileName);
        dest.writeLong(date);
        dest.writeString(thumbPath);
        dest.writeString(folderName);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<HomeworkImageBean> CREATOR = new Creator<HomeworkImageBean>() {
        @Override
        public HomeworkImageBean createFromParcel(Parcel in) {
            return new HomeworkImageBean(in);
        }

        @Override
        public HomeworkImageBean[] newArray(int size) {
            // Returns an array of nulls of the given size, which the Parcel then fills.
            return new HomeworkImageBean[size];
        }
    };

}
