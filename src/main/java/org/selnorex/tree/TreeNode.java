/*
 * A node with children. Adding or removing a child sets or clears the child's parent link, and
 * save passes up the parent chain, stopping at a node with no parent.
 */
package org.selnorex.tree;

import java.util.ArrayList;

/**
 * 树结构中的节点
 */
public class TreeNode extends Node implements Container {

	protected ArrayList<Node> children = new ArrayList<Node>();

	@Override
	public void addChild(Node child) {
		child.parent = this;
		children.add(child);
	}

	@Override
	public void removeChild(Node child) {
		children.remove(child);
		// The link is cleared even if the child was not in the list.
		child.parent = null;
	}

	// 向父节点传递
	@Override
	public void save() {
		if (parent != null) {
			parent.save();
		}
	}
}
