/*
 * TextView that lists who is typing, one line per contact, each display name followed by a space
 * and the is_typing string.
 */
package com.lorrero.otc.gui.conversation.im.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.List;

public class IsTypingView extends TextView {

	public IsTypingView(Context context) {
		super(context);
	}

	public IsTypingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IsTypingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setText(List<Contact> contacts) {
		// A null or empty list clears the text instead of leaving an old notice.
		if ((contacts == null) || contacts.isEmpty()) {
			super.setText("");
			return;
		}

		String message = " " + getContext().getString(R.string.is_typing);

		String text = contacts.get(0).getDisplayName() + message;
		// Starting at index 1 puts a newline only between entries, so two contacts give two lines
		// with no trailing break.
		for (int i = 1; i < contacts.size(); i++) {
			text += "\n" + contacts.get(i).getDisplayName() + message;
		}

		super.setText(text);
	}
}
