package com.Melrario.view.treelist;

/**
 * Fills a tree state manager, either node after node with their levels or by parent-child
 * relations.
 */
public class TreeBuilder<T> {

	private final TreeStateManager<T> manager;

	/**
	 * The node added last, by either method; sequential adds continue after it.
	 */
	private T lastAddedId;

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	/**
	 * Empties the manager as well.
	 */
	public void clear() {
		manager.clear();
		lastAddedId = null;
	}

	/**
	 * Adds child as the last child of parent, which must be in the tree already.
	 */
	public void addRelation(T parent, T child) {
		manager.addChild(parent, child);
		lastAddedId = child;
	}

	/**
	 * Adds id after the node added last. Level 0 makes it the last root. A deeper level makes it
	 * the last child of the nearest node at level - 1 on the way up from the node added last, so
	 * the level may be at most one more than that node's.
	 */
	public void sequentiallyAddNextNode(T id, int level) {
		if (level == 0) {
			manager.addChild(null, id);
		} else {
			int lastLevel = lastAddedId == null ? -1 : manager.getLevel(lastAddedId);
			if (level > lastLevel + 1) {
				throw new TreeConfigurationException(String.format(
						"Node %s can't be added at level %d after a node at level %d", id, level, lastLevel));
			}
			T parent = lastAddedId;
			while (manager.getLevel(parent) >= level) {
				parent = manager.getParent(parent);
			}
			manager.addChild(parent, id);
		}
		lastAddedId = id;
	}
}
