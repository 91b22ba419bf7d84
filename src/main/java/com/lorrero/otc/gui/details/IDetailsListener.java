package com.lorrero.otc.gui.details;

/**
 * Used for detail pane related user actions
 *
 */
public interface IDetailsListener {
	
	/** Used to close details screen */
	public void onCloseDetailSelected();
}
