/*
 * A Spinner that records whether its dropdown has been opened by a click.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
	/**
	 * Set true by performClick; nothing in this class resets it, so callers clear it with
	 * setOpened(false).
	 */
	private boolean opened = false;
	public CustomSpinner(Context context) {
		super(context);
	}
	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public boolean isOpened(){
		return opened;
	}
	
	public void setOpened(boolean opened){
		this.opened = opened;
	}
	
	/**
	 * Marks the spinner opened before letting the base class handle the click.
	 */
	@Override
	public boolean performClick() {
		opened = true;
		return super.performClick();
	}


}
