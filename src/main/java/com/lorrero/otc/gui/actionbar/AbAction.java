/*
 * Names the three ways setFields can combine new flags into the action bar's display flags.
 */
package com.lorrero.otc.gui.actionbar;

public enum AbAction {
	SET("set"),
	ADD("add"),
	REMOVE("remove");

	private String	name;

	AbAction (String name) {this.name = name;}

	@Override
	public String toString() {
		return name;
	}
}
