/*
 * Unchecked exception carrying a caller-supplied message about invalid tree configuration.
 */
package com.Melrario.view.treelist;

public class TreeConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TreeConfigurationException(String exception) {
		super(exception);
	}
}
