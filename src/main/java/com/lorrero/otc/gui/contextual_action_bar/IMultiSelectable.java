package com.lorrero.otc.gui.contextual_action_bar;

/**
 * Marker interface, helps MultiSelectAdapter to avoid selecting unwanted items
 */
public interface IMultiSelectable {

}
