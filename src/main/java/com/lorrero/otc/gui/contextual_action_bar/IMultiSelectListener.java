package com.lorrero.otc.gui.contextual_action_bar;

import java.util.List;

public interface IMultiSelectListener {

	/**
	 * Tells if multiselect actions are allowed
	 */
	public boolean isMultiSelectAllowed();

	/**
	 * Return the real type of the item to multiselect
	 * 
	 * @param item
	 * @return class of selectable item
	 */
	public Class<?> getSelectableItemType(Object item);

	/**
	 * Return if the item can be selected with other items from the same type
	 * 
	 * @param item item to check
	 * @return true if it the item can be safely selected with other items of the selection
	 */
	public boolean hasActionsOnMultipleSelection(Object item);

	/**
	 * Method called when an item is highlighted or clicked
	 * 
	 * @param item
	 * @param userInitiated
	 * @return true if the item is highlighted
	 */
	public boolean onMsItemClicked(IMultiSelectable item, boolean userInitiated);

	/**
	 * Called with the live selection and the clicked menu item id. The adapter clears the
	 * selection right after this returns.
	 */
	public void onMsActionClicked(List<IMultiSelectable> selectedItems, int actionId);

	/**
	 * Menu items whose ids are not in the returned list are hidden. The list is recomputed on
	 * every selection change.
	 */
	public List<Integer> getAllowedMsActions(List<IMultiSelectable> selectedItems);
}
