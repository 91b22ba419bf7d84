/*
 * Left-side variant of the grouped history row, on a white background, that lists each message of
 * the group under the sender header.
 */
package com.lorrero.otc.gui.conversation.im.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.gui.avatar.SmallAvatar;
import com.lorrero.otc.infra.data_model.IMHistoryLog;

import java.util.List;

public class IMHistoryLogEntryLeft extends IMHistoryLogEntry {

	public IMHistoryLogEntryLeft(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The subclass fills the protected avatar and userNameText from its own layout; the base
		// update relies on both being set.
		LayoutInflater.from(context).inflate(R.layout.im_log_entry_photo_left, this, true);
		avatar = (SmallAvatar) findViewById(R.id.imAvatar);
		userNameText = (TextView) findViewById(R.id.userName);
		setBackgroundColor(context.getResources().getColor(R.color.White));
	}

	public void update(List<IMHistoryLog> imlogs) {
		super.update(imlogs);

		LinearLayout imList = (LinearLayout) this.findViewById(R.id.im_log_list);
		// Clearing first makes a repeated update replace the list instead of appending to it,
		// leaving one child row per log in list order.
		imList.removeAllViews();

		for (IMHistoryLog imlog : imlogs) {
			ImLogEntryLeft item = new ImLogEntryLeft(context, null, imlog);
			imList.addView(item.getView());
		}
	}
}
