/*
 * Checked exception that carries the name of a class and builds a message saying its main pane
 * views were null.
 */
package com.lorrero.otc.gui.state_machine;

public class NullViewException extends Exception {
	private static final long serialVersionUID = 1L;
	private String className;	// name of the faulty class
	
	public NullViewException(String className) {
		this.className = className;
	}
	
	public String reason() {
		return ("impossible to instantiate "+className+" because at least one of the main pane views is null");
	}
}
