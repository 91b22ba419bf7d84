/*
 * Draws one invitation phone row: the number in black and, when the name is not empty, the name in
 * parentheses after it.
 */
package com.lorrero.otc.gui.details.meeting;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;

public class SipUriElement extends RelativeLayout {
	private final TextView phoneNumber;
	
	public SipUriElement(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.ms_cell_left_reduced_height);
		LayoutInflater.from(context).inflate(R.layout.details_meeting_sipuri_entry, this, true);
		phoneNumber = (TextView) findViewById(R.id.phoneNumberSipUri);
	}
	
	public void update(SipUri uri) {
		// The text is built as HTML and converted with Html.fromHtml, so the number takes the font
		// color while the name keeps the view's default color.
		String text = "<font color=\"#000000\">" + uri.getInvitationPhone().getPhone() + "</font>";
		if (uri.getInvitationPhone().getName().equals("") == false) {
			text += " (" + uri.getInvitationPhone().getName() + ")";
		}
		phoneNumber.setText(Html.fromHtml(text));
	}
}
