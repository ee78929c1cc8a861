package com.Melrario.view.treelist;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Holds the tree of node ids and which nodes are expanded. Nodes are told apart by equals and
 * hashCode of their ids. A null id stands for the invisible top of the tree, whose children are the
 * roots. Every method that takes an id of a node not in the tree throws NodeNotInTreeException.
 */
public interface TreeStateManager<T> {

	/**
	 * Appends newChild as the last child of parent, or as the last root when parent is null.
	 */
	void addChild(T parent, T newChild);

	TreeNodeInfo<T> getNodeInfo(T id);

	/**
	 * A copy of the direct children of id, in order; null gives the roots.
	 */
	List<T> getChildren(T id);

	/**
	 * Null for a root.
	 */
	T getParent(T id);

	/**
	 * Depth of the node, 0 for a root.
	 */
	int getLevel(T id);

	/**
	 * Expands id, so its direct children are shown; their own expanded state is kept.
	 */
	void expandDirectChildren(T id);

	/**
	 * Collapses id, so none of its descendants are shown. With collapseSubnodes every descendant
	 * is collapsed as well.
	 */
	void collapseChildren(T id, boolean collapseSubnodes);

	/**
	 * The shown nodes in list order: the roots, and below each expanded shown node its children.
	 */
	List<T> getVisibleList();

	/**
	 * Tells the registered observers to redraw, as after any change of the tree.
	 */
	void refresh();

	/**
	 * Removes every node.
	 */
	void clear();

	/**
	 * The observer is told of every change of the tree or of its expanded state.
	 */
	void registerDataSetObserver(DataSetObserver observer);
}
