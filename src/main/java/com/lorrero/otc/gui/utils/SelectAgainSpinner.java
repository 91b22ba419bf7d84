/*
 * Spinner that calls its OnItemSelectedListener during layout when the selected position still
 * equals lastSelected, so choosing the current item again also reaches the listener.
 */
package com.lorrero.otc.gui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SelectAgainSpinner extends Spinner {

    /**
     * Starts at 0, the first position, and only follows the selection on layout passes where the
     * bounds did not change.
     */
    private int lastSelected = 0;

    public SelectAgainSpinner(Context context) {
        super(context);
    }

    public SelectAgainSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectAgainSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (lastSelected == getSelectedItemPosition()
                && getOnItemSelectedListener() != null) {
            // Call the listener
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
                    getSelectedItemPosition(), getSelectedItemId());
        }
        if (!changed) {
            // This is a sub-layout request => update the value!
            lastSelected = getSelectedItemPosition();
        }
        super.onLayout(changed, l, t, r, b);
    }
}
