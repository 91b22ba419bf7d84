package com.lorrero.otc.gui.details.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.lorrero.otc.R;

// Custom view displaying a history wall item in the contact details list.
public class DetailsHistoryEntry extends DetailsEntry
{
	public DetailsHistoryEntry(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The layout must be inflated before init(), whose findViewById calls expect its child
		// views to exist.
		LayoutInflater.from(context).inflate(R.layout.details_history_entry, this, true);
		init(context);
	}
}
