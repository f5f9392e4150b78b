package org.selnorex.tree;

/**
 * 树结构中的节点：TreeNode adds its children to itself and passes save() up to the parent.
 */
public class Node {

	/** The container that holds this node (set by TreeNode.addChild, cleared by removeChild). */
	public Container parent;
}
