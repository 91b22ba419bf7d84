/*
 * Builds one right-side message row entirely in its constructor: it inflates the layout into
 * itself, sets regular Roboto in black, renders the log text with emoticons through
 * EmoticonTranslator and shows the time as hours and minutes.
 */
package com.lorrero.otc.gui.conversation.im.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.gui.conversation.im.emoticon.EmoticonTranslator;
import com.lorrero.otc.infra.data_model.IMHistoryLog;

public class ImLogEntryRight extends ImLogEntry {

	
	public ImLogEntryRight(Context context, AttributeSet attrs, IMHistoryLog imlog) {
		super(context, attrs);
		// With attachToRoot true the inflater returns the root, this entry itself, so getView
		// hands back the entry.
		view = LayoutInflater.from(context).inflate(R.layout.im_log_entry_right, this, true);

		if (!isInEditMode()) {
			typeface = Typeface.createFromAsset(context.getAssets(), getContext().getString(R.string.roboto_regular));
		}

		messageText = (TextView) findViewById(R.id.im);
		messageText.setTypeface(typeface);
		messageText.setTextColor(Color.BLACK);

		timeText = (TextView) findViewById(R.id.time);
		
		Time time = imlog.getTime();
				
		SpannableStringBuilder spannableString = null;
		
		// Emoticon images are sized at one and a half times the text size, e.g. 20 px text gives
		// 30 px; a null result leaves the layout's default text.
		spannableString = EmoticonTranslator.getSpannableString(imlog.getLog(), context.getResources(), (int) (1.5 * messageText.getTextSize()));
		if (spannableString != null) {
			messageText.setText(spannableString);
		}
		
		timeText.setText(time.format("%H:%M"));
	}
}
