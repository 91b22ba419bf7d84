package com.lorrero.otc.gui.contextual_action_bar;

/**
 * Implemented by views that host a multiselect list, so a listener can be attached to them.
 */
public interface IMultiSelectContainer {

	/**
	 * Attach a listener to the multiselect list's container
	 */
	public void setMsListener(IMultiSelectListener listener);
}
