/*
 * Keeps the tree as linked Node objects under a hidden top node, plus a map from id to node for
 * lookups; a null id reaches top. Each change to the tree or an expanded flag ends in
 * notifyDataSetChanged. That call drops the cached visible list and calls every observer, and the
 * next getVisibleList rebuilds the list by a depth-first walk that enters only expanded nodes.
 * Expanded flags stay set on nodes whose ancestors are collapsed, so reopening an ancestor shows
 * its subtree as it was.
 */
package com.Melrario.view.treelist;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state kept in memory: a node per id with its parent, children and expanded flag. New nodes
 * start collapsed.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private static class Node<T> {
		final T id;
		final Node<T> parent;
		/**
		 * Set once from the parent's level plus one; roots get 0 because top is at -1.
		 */
		final int level;
		final List<Node<T>> children = new ArrayList<Node<T>>();
		boolean expanded;

		Node(T id, Node<T> parent, int level) {
			this.id = id;
			this.parent = parent;
			this.level = level;
		}
	}

	/**
	 * The invisible top whose children are the roots; it is always expanded.
	 */
	private final Node<T> top = new Node<T>(null, null, -1);

	/**
	 * Every node except top, by id; used to find nodes and to refuse a second node with an equal
	 * id.
	 */
	private final Map<T, Node<T>> allNodes = new HashMap<T, Node<T>>();

	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	/**
	 * Computed on demand and dropped on every change.
	 */
	private List<T> visibleList;

	public InMemoryTreeStateManager() {
		top.expanded = true;
	}

	private Node<T> getNode(T id) {
		if (id == null) {
			return top;
		}
		Node<T> node = allNodes.get(id);
		if (node == null) {
			throw new NodeNotInTreeException(String.valueOf(id));
		}
		return node;
	}

	@Override
	public void addChild(T parent, T newChild) {
		// Checked before anything changes, so a duplicate leaves the tree and observers untouched.
		if (allNodes.containsKey(newChild)) {
			throw new TreeConfigurationException(String.format(
					"The node is already in the tree: %s", newChild));
		}
		Node<T> parentNode = getNode(parent);
		// Example: a child of a root gets level 0 + 1 = 1, and its own child gets 2.
		Node<T> node = new Node<T>(newChild, parentNode, parentNode.level + 1);
		parentNode.children.add(node);
		allNodes.put(newChild, node);
		notifyDataSetChanged();
	}

	@Override
	public TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> node = getNode(id);
		return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
	}

	@Override
	public List<T> getChildren(T id) {
		List<T> children = new ArrayList<T>();
		for (Node<T> child : getNode(id).children) {
			children.add(child.id);
		}
		return children;
	}

	@Override
	public T getParent(T id) {
		return getNode(id).parent.id;
	}

	@Override
	public int getLevel(T id) {
		return getNode(id).level;
	}

	@Override
	public void expandDirectChildren(T id) {
		getNode(id).expanded = true;
		notifyDataSetChanged();
	}

	@Override
	public void collapseChildren(T id, boolean collapseSubnodes) {
		Node<T> node = getNode(id);
		if (collapseSubnodes) {
			collapseRecursively(node);
		} else {
			// Only this node's flag changes; its descendants keep theirs and show up expanded
			// again once it is reopened.
			node.expanded = false;
		}
		notifyDataSetChanged();
	}

	private void collapseRecursively(Node<T> node) {
		node.expanded = false;
		for (Node<T> child : node.children) {
			collapseRecursively(child);
		}
	}

	public boolean isInTree(T id) {
		return allNodes.containsKey(id);
	}

	/**
	 * Removes the node together with all its descendants.
	 */
	public void removeNodeRecursively(T id) {
		Node<T> node = getNode(id);
		// Unlinked from the parent first so the visible-list walk no longer reaches the subtree;
		// forget then drops every id in it from the map, so those ids can be added again.
		node.parent.children.remove(node);
		forget(node);
		notifyDataSetChanged();
	}

	private void forget(Node<T> node) {
		allNodes.remove(node.id);
		for (Node<T> child : node.children) {
			forget(child);
		}
	}

	@Override
	public List<T> getVisibleList() {
		if (visibleList == null) {
			visibleList = new ArrayList<T>();
			// Starting at top lists only its children and their shown descendants: roots A,
			// expanded with children B and C, and D give A, B, C, D; a collapsed B hides its own
			// children.
			addVisible(top, visibleList);
		}
		return visibleList;
	}

	private void addVisible(Node<T> node, List<T> list) {
		for (Node<T> child : node.children) {
			list.add(child.id);
			if (child.expanded) {
				addVisible(child, list);
			}
		}
	}

	@Override
	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		allNodes.clear();
		// top keeps its expanded flag, so roots added afterwards are shown at once.
		top.children.clear();
		notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	/**
	 * Drops the computed visible list and tells the observers.
	 */
	public void notifyDataSetChanged() {
		// Cleared before the observers run, so an observer that reads getVisibleList while
		// redrawing, as the adapter does, gets a rebuilt list.
		visibleList = null;
		for (DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}
}
