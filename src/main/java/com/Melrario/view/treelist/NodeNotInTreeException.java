/*
 * Unchecked exception whose message names the id of a node missing from the tree.
 */
package com.Melrario.view.treelist;

public class NodeNotInTreeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NodeNotInTreeException(String nodeId) {
		super("The tree does not contain the node specified: " + nodeId);
	}
}
