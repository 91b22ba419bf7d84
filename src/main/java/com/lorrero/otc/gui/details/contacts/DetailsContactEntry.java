/*
 * Row view for a contact detail item: it inflates its own layout into itself, then calls init so
 * the base class can find the child views.
 */
package com.lorrero.otc.gui.details.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.lorrero.otc.R;

public class DetailsContactEntry extends DetailsEntry
{
	public DetailsContactEntry(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.details_contact_entry, this, true);
		init(context);
	}
}
