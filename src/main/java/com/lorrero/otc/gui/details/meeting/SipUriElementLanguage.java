/*
 * Draws a language label above its group of SIP numbers, filled from a SipUriLanguage by update.
 */
package com.lorrero.otc.gui.details.meeting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;

public class SipUriElementLanguage extends RelativeLayout {	
	private final TextView languageView;
	
	public SipUriElementLanguage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.ms_cell_left_reduced_height);
		// Uses the reduced-height cell background and inflates its own layout into this view.
		LayoutInflater.from(context).inflate(R.layout.details_meeting_sipuri_entry_language, this, true);
		languageView = (TextView) findViewById(R.id.language);
	}
	
	public void update(SipUriLanguage sul) {
		languageView.setText(sul.getLanguage());
	}
}
