/*
 * A list of DubListItem entries plus a week info string.
 */
package com.telnevia.b2s.bean.dub;

import java.util.ArrayList;

public class DubListBean {
    public ArrayList<DubListItem> items;
    public String weekInfo;
}
