/*
 * Shows one history log line as a row: the constructor inflates the layout into itself and styles
 * the log text in black regular Roboto, and update fills that text and an hour and minute time
 * from an IMHistoryLog.
 */
package com.lorrero.otc.gui.conversation.im.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.infra.data_model.IMHistoryLog;

public class HistoryLogEntry extends RelativeLayout {

	private TextView logText;
	protected TextView timeText;

	private Typeface typeface;

	public HistoryLogEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With attachToRoot true the layout's views become children of this RelativeLayout, so the
		// findViewById calls below find them.
		View logEntry = LayoutInflater.from(context).inflate(R.layout.history_log_entry, this, true);

		if (!isInEditMode()) {
			typeface = Typeface.createFromAsset(context.getAssets(), getContext().getString(R.string.roboto_regular));
		}

		logText = (TextView) logEntry.findViewById(R.id.log);
		logText.setTypeface(typeface);
		logText.setTextColor(Color.BLACK);

		timeText = (TextView) logEntry.findViewById(R.id.time);

	}

	public void update(IMHistoryLog imHistoryLog) {
		Time time = imHistoryLog.getTime();

		logText.setText(imHistoryLog.getLog());
		// Twenty-four hour format, e.g. a quarter past two in the afternoon shows as 14:15.
		timeText.setText(time.format("%H:%M"));
	}
}
