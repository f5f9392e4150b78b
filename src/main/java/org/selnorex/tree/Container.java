/*
 * Something that accepts and drops child nodes and can be told to save.
 */
package org.selnorex.tree;

/**
 * 可以添加子节点
 */
public interface Container {
    public void addChild(Node child);

    public void removeChild(Node child);

    public void save();
}
