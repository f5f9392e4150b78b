/*
 * Holds a list of PicBookRecBean segments with a float totalTime.
 */
package com.telnevia.b2s.bean.picbooks;

import java.util.ArrayList;

public class UserPicBookRecBean {
    public ArrayList<PicBookRecBean> list;
    public float totalTime;

}
