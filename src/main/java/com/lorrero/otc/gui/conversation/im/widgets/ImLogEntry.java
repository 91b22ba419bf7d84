/*
 * Shared base for a single message row: subclasses inflate a layout, fill the text fields and
 * store the inflated root in view, which getView hands to the parent list.
 */
package com.lorrero.otc.gui.conversation.im.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImLogEntry extends RelativeLayout {
	
	protected TextView userNameText;
	protected TextView messageText;
	protected TextView timeText;
	protected Typeface typeface;
	protected View view;
	
	
	public ImLogEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	
	public View getView() {
		return view;
	}
}
