package com.lorrero.otc.gui.contextual_action_bar;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.horzlistview.HorzListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply getAdapterItems and call updateItemViewState from getView. A single highlight
 * is kept outside action mode, and a typed multi-selection inside it.
 */
public abstract class MultiSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private static final String				TAG						= MultiSelectAdapter.class.getSimpleName();

	/**
	 * Non-null only while the contextual action bar is open; this decides whether a click moves
	 * the highlight or toggles selection.
	 */
	protected ActionMode					actionMode;
	// Listener
	private final IMultiSelectListener		msListener;
	private AdapterView<?>					adapterView;
	// Selected items list
	protected final ArrayList<IMultiSelectable>	selectedItems			= new ArrayList<IMultiSelectable>();
	// Highlighted items
	protected IMultiSelectable                  highlightedItem			= null;
	/**
	 * -1 means nothing is highlighted. The initial 0 makes the first auto-select start at the top.
	 */
	private int								highlightedPosition		= 0;
	// If true, the next item will be auto-selected
	boolean autoSelectEnabled = false;
	private Class<?>						selectableItemType		= null;
	protected Activity						activity;
	// Auto-disabled if the listener doesn't allow multiselection
	private final boolean					multiSelectAllowed;
	private final DataSetObserver	dataSetObserver;

    /*
     * public methods
	 */

	public MultiSelectAdapter(Activity activity, IMultiSelectListener listener) {
		super();
		this.activity = activity;
		this.msListener = listener;

		// Fixed at construction. A null listener disables long-press selection.
		multiSelectAllowed = (msListener != null && msListener.isMultiSelectAllowed());

		dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				List<?> adapterItems = getAdapterItems();
				// contains() compares with equals, while updateHighlightedPosition compares by
				// identity.
				if (highlightedItem != null && !adapterItems.contains(highlightedItem)) {
					OLog.getLogger().verbose(TAG, "<ms> onChanged() Highlighted item has been removed from list");
					// Kept before clearing so the next selectable item is searched from the slot
					// the removed item occupied.
					int removedPosition = highlightedPosition;

					// Clear the removed highlighted item
					highlightedItem = null;
					highlightedPosition = -1;

					if(autoSelectEnabled){
						selectNextItem(removedPosition);
					}
				}
				// If selected views are not available anymore in the list, remove them
				ArrayList<IMultiSelectable> deletedItemstoUnselect = new ArrayList<IMultiSelectable>();
				for (IMultiSelectable item : selectedItems) {
					if (!adapterItems.contains(item)) {
						deletedItemstoUnselect.add(item);
					}
				}
				if (deletedItemstoUnselect.size() > 0) {
					for (IMultiSelectable item : deletedItemstoUnselect) {
						selectedItems.remove(item);
					}
					// No more selections? restart fresh
					if (selectedItems.size() == 0) {
						selectableItemType = null;
					}
					updateSelectionState();
				}
				OLog.getLogger().verbose(TAG, "<ms> onChanged() " + selectedItems.size() + " items selected");
				super.onChanged();
			}

		};
		registerDataSetObserver(dataSetObserver);
	}

	/**
	 * If multiselect is active, abort it related to a list change
	 */
	public void reset() {
		clearSelection();
		finishActionMode();
		// Unregistering twice throws. After this, removed items are no longer pruned from the
		// selection.
		try {
			unregisterDataSetObserver(dataSetObserver);
		} catch (Exception e) {
		}
	}
	
	public void selectFirstSelectableItem() {
		selectFirstSelectableItem(null);
	}
	
	public void selectFirstSelectableItem(IMultiSelectable previousHighlighted) {
		this.autoSelectEnabled = true;
        OLog.getLogger().verbose(TAG, "<ms> selectFirstSelectableItem() => change config: autoselectItem = true;");
        // highlightItem sets highlightedPosition, so the search starts at that item. Otherwise it
        // starts at the last stored position.
        if(previousHighlighted != null){
            highlightItem(previousHighlighted);
        }
        // Select first item of type IMultiSelectable
        selectNextItem(highlightedPosition);
	}

	/**
	 * Select first multiselectable object, at least $position from top of the list
	 * 
	 * @param position
	 */
	private void selectNextItem(int position) {
		// Clamps to 0..count-1. For an empty list this ends at 0 and neither scan runs.
		if (position >= getCount()) {
			position = getCount() - 1;
		}
		if (position < 0) {
			position = 0;
		}

		// First, next items from the same position
		if (position < getCount()) {
			// Scans forward from position inclusive, then backward. The first match is highlighted
			// as non-user input.
			for (int i = position; i < getCount(); i++) {
				Object item = getItem(i);
				if (isSelectableItem(item)) {
					updateHighlightedItem((IMultiSelectable) item, i, false);
					OLog.getLogger().verbose(TAG, "<ms> selectNextItem() item found at position=" + i);
					return;
				}
			}
		}

		// Last, before items from the same position
		if (position > 0) {
			for (int i = position - 1; i >= 0; i--) {
				Object item = getItem(i);
				if (isSelectableItem(item)) {
					updateHighlightedItem((IMultiSelectable) item, i, false);
					OLog.getLogger().verbose(TAG, "<ms> selectNextItem() item found at position=" + i);
					return;
				}
			}
		}
		
		OLog.getLogger().verbose(TAG, "<ms> selectNextItem() => no selectable item found");
	}

	
	/**
	 * Set the active item (only for a single selection)
	 * @param item
	 */
	public void highlightItem(IMultiSelectable item) {
		// null clears the highlight. During action mode only items of the current selection type
		// are accepted.
		if (item == null || isSelectableItem(item)) {
			this.highlightedItem = item;
			updateHighlightedPosition();
			OLog.getLogger().verbose(TAG, "<ms> highlightItem()");
			notifyDataSetChanged();
		} else {
			OLog.getLogger().verbose(TAG, "<ms> selectItem() problem : item is not selectable");
		}
	}

	public void highlightItem(int position) {
		Object selectedItem = getItem(position);
		if (selectedItem instanceof IMultiSelectable) {
			highlightItem((IMultiSelectable) selectedItem);
		}
	}

	/**
	 * Toggle one item
	 */
	private void toggleItemAt(IMultiSelectable item, int position, boolean isHumanInput){
		// Clicking the highlighted item again (same instance) passes null, which removes the
		// highlight.
		updateHighlightedItem(highlightedItem == item ? null : item, position, isHumanInput);
	}

	/**
	 * Update the highlighted item
	 */
	protected void updateHighlightedItem(IMultiSelectable item, int position, boolean isHumanInput){
		// The listener is asked even for null. A veto or a null item clears any existing
		// highlight.
		boolean valueAllowed = msListener == null || msListener.onMsItemClicked(item, isHumanInput);
		if (valueAllowed && item != null) {
			highlightedItem = item;
			highlightedPosition = position;
			notifyDataSetChanged();
		} else {
			// Make sure we do the right thing by clearing the highlighted item in the list
			if (highlightedItem != null) {
				highlightedItem = null;
				highlightedPosition = -1;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Item simple click listener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OLog.getLogger().verbose(TAG, "<ms> onItemClick(position#" + position + ")");
		Object item = getItem(position);
		// Item is OK for toggling
		if (item != null && item instanceof IMultiSelectable) {
			// Outside action mode a click moves the highlight; inside it the click toggles
			// membership in the selection.
			if (actionMode == null) {
				toggleItemAt((IMultiSelectable) item, position, true);
			} else {
				toggleMultiSelection((IMultiSelectable) item);
			}
		}
	}

	/**
	* Attach a view to the adapter (can be a ListView or GridView)
	*/
	public void setView(AdapterView<?> adapterView) {
		// Replaces any click and long-click listeners already set on the view.
		setLongClickListener(adapterView);
		adapterView.setOnItemClickListener(this);
		this.adapterView = adapterView;
	}

	/**
	 * Try to update the new index of the highlighted item in the list
	 */
	private void updateHighlightedPosition() {
		if (highlightedItem != null) {
			boolean found = false;
			for (int i = 0; i < getCount(); i++) {
				// Identity match. If the instance is gone, the highlight is dropped.
				if (highlightedItem == getItem(i)) {
					highlightedPosition = i;
					found = true;
					scrollToPosition(i);
					break;
				}
			}
			if (!found) {
				highlightedItem = null;
				highlightedPosition = -1;
			}
		} else {
			highlightedPosition = -1;
		}
	}

	/**
	 * Scroll the view to reveal the item
	 */
	private void scrollToPosition(int position) {
		if (adapterView != null) {
			if (adapterView instanceof AbsListView) {
				int firstVisiblePosition = adapterView.getFirstVisiblePosition();
				int lastVisiblePosition = adapterView.getLastVisiblePosition();
				// Only when more than one row is visible. With first=10 and last=20, position 20
				// scrolls to 25 and position 10 to 5, roughly centring the item.
				if (lastVisiblePosition > firstVisiblePosition) {
					if (position >= lastVisiblePosition) {
						int newPosition = Math.max(0, position + (lastVisiblePosition - firstVisiblePosition) / 2);
						((AbsListView)adapterView).smoothScrollToPosition(newPosition);
					} else if (position <= firstVisiblePosition) {
						int newPosition = Math.max(0, position - ((lastVisiblePosition - firstVisiblePosition) / 2));
						((AbsListView)adapterView).smoothScrollToPosition(newPosition);
					}
				} else if (adapterView instanceof HorzListView) {
					((HorzListView) adapterView).scrollToSelect(position);
				}

			}
		}
	}

	/**
	 * Item long click listener
	 */
	public void setLongClickListener(AdapterView<?> adapterView) {
		adapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				OLog.getLogger().verbose(TAG, "<ms> onItemLongClick(position#" + position + ")");
				Object item = getItem(position);
				boolean isProcessed = false;
				// Returns true only when the press toggled selection, consuming the long click.
				if (multiSelectAllowed && item != null && item instanceof IMultiSelectable) {
					toggleMultiSelection((IMultiSelectable) item);
					isProcessed = true;
				}
				return isProcessed;
			}
		});
	}

	/**
	 * If allowed, toggle a new object at position
	  */
	protected void toggleMultiSelection(IMultiSelectable item) {
		// Removal is always allowed, whatever the current selection type.
		if (selectedItems.contains(item)) {
			selectedItems.remove(item);
			updateSelectionState();
			notifyDataSetChanged();
		} else if(isSelectableItem(item)) {
			// Reassigned on every add. Later isSelectableItem checks require instances of this
			// type.
			selectableItemType = msListener.getSelectableItemType(item);
			if (selectableItemType != null) {
				// if allowed, allow multiple selection of the same type
				// if not allowed, simulate a new selection (clear + item selection)
				if (!msListener.hasActionsOnMultipleSelection(item)) {
					// Items without multi-selection actions replace the whole selection.
					selectedItems.clear();
				}
				selectedItems.add(item);
				updateSelectionState();
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * If number of items > 0, start the action bar
	 * else, clear actions and finish action bar
	 */
	private void updateSelectionState() {
		int selectedCount = selectedItems.size();
		if (selectedCount == 0) {
			selectableItemType = null;
			if (actionMode != null) {
				finishActionMode();
			}
		} else {
			if (actionMode == null) {
				// The adapter is registered globally while action mode is open; finishActionMode
				// unregisters it.
				actionMode = activity.startActionMode(new ActionModeCallback());
				OLog.getLogger().verbose(TAG, "<lc> actionMode created : " + actionMode.toString());
				OtcApplication.getOnScreenDisplayStateContext().setMsAdapter(this);
			}
			updateCabButtonsVisibility(selectedCount > 1);
		}
		// Dynamically update the menu's title
		if (actionMode != null) {
			// For example, 3 selected items give "3 " followed by the localized "selected" string.
			actionMode.setTitle(String.valueOf(selectedCount) + " " + activity.getString(R.string.selected));
		}
	}

	/**
	 * Reset selection
	 */
	public void clearSelection() {
		// Does not finish action mode or touch the highlight; callers do that separately.
		if (selectedItems.size() > 0) {
			selectedItems.clear();
			selectableItemType = null;
			notifyDataSetChanged();
		}
	}

	public boolean isSelected(int pos) {
		return selectedItems.contains(getItem(pos));
	}

	/**
	 * Override this method with real objects of the adapter
	 * 
	 * @return items of the adapter
	 */
	protected abstract List<?> getAdapterItems();

	/**
	 * With an action mode and a type set, only instances of that type qualify. Otherwise any item
	 * the listener gives a type to qualifies.
	 */
	private boolean isSelectableItem(Object item) {
		boolean res = false;
		if(item instanceof IMultiSelectable) {
			// during multiselection, must be of the same type
			// else, just check if an actionmode is possible
			if(actionMode != null && selectableItemType != null){
				res = selectableItemType.isInstance(item);
			} else {
				if(msListener != null && msListener.getSelectableItemType(item) != null){
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * @return number of selected items
	 */
	public int getSelectedCount() {
		return selectedItems.size();
	}

	/**
	 * Return list of selected items
	 */
	public List<IMultiSelectable> getSelectedItems() {
		// Returns the live list, so changes made by callers alter the adapter's selection.
		return selectedItems;
	}

	/**
	 * Apply the highlighted and multi-selected states to the item view
	 */
	protected void updateItemViewState(View view, int position) {
		if (view instanceof IMultiSelectableView) {
			((IMultiSelectableView) view).setHighlighted(getItem(position).equals((highlightedItem)));
			((IMultiSelectableView) view).setMultiSelected(isSelected(position));
		} else {
			OLog.getLogger().warn(TAG, "setBackground() : view is not multiselectable");
		}
	}

	// Show only the actions allowed by the listener for the current selection
	private void updateCabButtonsVisibility(boolean multiActive) {
		if (msListener == null) {
			OLog.getLogger().warn(TAG, "<ms> setCabButtonsVisibility() problem : msListener is null");
		} else if (actionMode == null) {
			OLog.getLogger().warn(TAG, "<ms> setCabButtonsVisibility() problem : actionMode is null");
		} else {
			Menu menu = actionMode.getMenu();
			if(menu == null || selectableItemType == null) {
				OLog.getLogger().warn(TAG, "<ms> setCabButtonsVisibility() problem : menu or currentType is null");
			} else {
				List<Integer> allowedActions = msListener.getAllowedMsActions(selectedItems);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					item.setVisible(allowedActions.contains(item.getItemId()));
				}
			}
				
		}
	}

	/**
	 * Called when action is finished and left to close it correctly
	 */
	private void finishActionMode() {
		if (actionMode != null) {
			OLog.getLogger().verbose(TAG, "<lc> finishActionMode() : " + actionMode.toString());
			actionMode.finish();
			actionMode = null;
			OtcApplication.getOnScreenDisplayStateContext().setMsAdapter(null);
		}
		
	}

	/*
	 * listeners
	 */

	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.multiselect_action_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is not rebuilt here; updateCabButtonsVisibility sets item visibility
			// directly.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Get back selected items
			if (getSelectedCount() > 0) {
				if (msListener != null) {
					OLog.getLogger().verbose(TAG, "<ms> onActionItemClicked) => notify onMsActionClicked(" + selectedItems + ", " + item.getItemId() + ")");
					// The listener receives the live list, which is cleared right after. It must
					// copy any items it keeps.
					msListener.onMsActionClicked(selectedItems, item.getItemId());
				}
			}

			// Post actions : restore selection and finish actionmode
			clearSelection();
			finishActionMode();

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Action mode closed: clear the selection
			clearSelection();
			// Reached when the bar is closed by the system as well as by finishActionMode, so the
			// selection is dropped in both cases.
			actionMode = null;
			OtcApplication.getOnScreenDisplayStateContext().setMsAdapter(null);
		}
	}

}
