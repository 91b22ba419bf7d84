/*
 * Item views carry two separate flags, highlighted and multi-selected, which MultiSelectAdapter
 * sets from its highlighted item and selection list.
 */
package com.lorrero.otc.gui.contextual_action_bar;

public interface IMultiSelectableView {

	public boolean isHighlighted();
	
	public void setHighlighted(boolean value);
	
	public boolean isMultiSelected();
	
	public void setMultiSelected(boolean value);
}
