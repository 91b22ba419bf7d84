/*
 * ListPreference whose setValue, below KitKat, records the old value and calls notifyChanged after
 * the superclass stores the new one. It does so only when TextUtils.equals finds the two values
 * different, which also treats two nulls as equal.
 */
package com.lorrero.otc.gui.utils;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreferenceCompat extends ListPreference {
	
	public ListPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPreferenceCompat(Context context) {
		super(context);
	}

	@Override
	public void setValue(String value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			super.setValue(value);
		} else {
			String oldValue = getValue();
			super.setValue(value);
			
	    	if (! TextUtils.equals(value, oldValue)) {
	    		notifyChanged();
	    	}
		}
	}

}
