package com.telnevia.b2s.bean.teacherhomework;

import java.util.ArrayList;

/**
 * description: 相册文件夹 (one album folder of the picture picker)
 */

public class ImageFolderBean {

    private String name;
    /** The folder's directory; "" for the folder that holds every picture. */
    private String path;
    /** The cover picture's path. */
    private String albumPath;
    private ArrayList<HomeworkImageBean> images = new ArrayList<HomeworkImageBean>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAlbumPath() {
        return albumPath;
    }

    public void setAlbumPath(String albumPath) {
        this.albumPath = albumPath;
    }

    public ArrayList<HomeworkImageBean> getImages() {
        return images;
    }

    /** Two folders are the same folder when their directories are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageFolderBean)) {
            return false;
        }
        ImageFolderBean other = (ImageFolderBean) o;
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

}
