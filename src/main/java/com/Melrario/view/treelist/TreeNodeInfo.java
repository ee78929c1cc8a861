package com.Melrario.view.treelist;

/**
 * Snapshot of one tree node as the list shows it: its id, level, whether it has children and
 * whether it is expanded. Taken by the state manager; it does not follow later changes.
 */
public class TreeNodeInfo<T> {

	private final T id;
	private final int level;
	private final boolean withChildren;
	private final boolean expanded;

	TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
		this.id = id;
		this.level = level;
		this.withChildren = withChildren;
		this.expanded = expanded;
	}

	public T getId() {
		return id;
	}

	/**
	 * Roots are at level 0.
	 */
	public int getLevel() {
		return level;
	}

	public boolean isWithChildren() {
		return withChildren;
	}

	public boolean isExpanded() {
		return expanded;
	}
}
