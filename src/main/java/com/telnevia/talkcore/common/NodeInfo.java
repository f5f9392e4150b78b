/*
 * Mutable tree node holding a parent id (default -1), child list, depth level, selection flag and
 * display fields; the two-argument constructor sets only name and type.
 */
package com.telnevia.talkcore.common;

import java.util.List;

public class NodeInfo {
    public long rowId;
    public long parentId = -1L;
    public String title;
    public List<NodeInfo> children;
    public int level;
    public boolean selected;
    public String url;
    public long updateTime;
    public int type;
    public String iconPath;
    public String label;
    public String name;

    public NodeInfo() {
    }

    public NodeInfo(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
