/*
 * Text view that first measures its text at natural width. When that width exceeds the width
 * offered by the parent, it skips drawing and, unless the width is exact, collapses to zero width.
 */
package com.lorrero.otc.gui.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that only display the text if there is enough room in its parent
 */
public class IfRoomTextView extends TextView {
	
	private boolean tooWide;

	public IfRoomTextView(Context context) {
		super(context);
	}

	public IfRoomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IfRoomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// A zero spec is UNSPECIFIED with size zero, so this measures the text unconstrained.
    	super.onMeasure(0, heightMeasureSpec);

		tooWide = super.getMeasuredWidth() > MeasureSpec.getSize(widthMeasureSpec);
    	if (tooWide) {
    		switch(MeasureSpec.getMode(widthMeasureSpec)) {
				case MeasureSpec.EXACTLY:
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					break;
				default:
					// Non-exact widths shrink to zero so the hidden text takes no room.
					super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), heightMeasureSpec);
					break;
			}
    	} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		if (!tooWide) {
			super.onDraw(canvas);
		}
	}

}
