/*
 * Shows a conversation's instant-message history and who is typing, and keeps both current by
 * observing the conversation. update switches the observed conversation and reloads its history
 * into HistoryLogListAdapter, which groups consecutive messages. onLogListChanged repeats that
 * reload. The attached flag, shared by update and the window attach and detach callbacks, limits
 * registration to the time the view is in a window.
 */
package com.lorrero.otc.gui.conversation.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.im.widgets.IsTypingView;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.IMHistoryLog;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

public class ConversationImView extends RelativeLayout implements WallItem.WallItemObserver {

	List<IMHistoryLog> imHistoryLogs = new ArrayList<IMHistoryLog>();
	List<Contact> contacts = new ArrayList<Contact>();	
	
	private Conversation conversation;

	private final String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * Set only between onAttachedToWindow and onDetachedFromWindow.
	 */
	private boolean attached = false;

	private final View rootView;
	private final ListView logsListView;
	private final HistoryLogListAdapter logListAdapter;

	private IsTypingView isTypingView;
	

	public ConversationImView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (View) inflater.inflate(R.layout.conversation_im_view, this);

		if (!isInEditMode()) {
			OLog.getLogger().verbose(LOG_TAG, "ConversationAudioView()");
		}

		logsListView = (ListView) rootView.findViewById(R.id.logsListView);

		logListAdapter = new HistoryLogListAdapter(rootView.getContext());
		logsListView.setAdapter(logListAdapter);
		isTypingView = (IsTypingView) rootView.findViewById(R.id.isTypingList);
		
		if (conversation != null) {
			conversation.addObserver(this);
		}
	}

	/**
	 * Unregisters from the previous conversation first. A null argument stops there and leaves the
	 * field and the shown lists unchanged, so a later attach registers with the old conversation
	 * again. While detached, the new conversation is stored but not registered.
	 */
	public void update(Conversation conversation) {
		OLog.getLogger().verbose(LOG_TAG, "update(Conversation)");

		if (this.conversation != null) {
			this.conversation.deleteObserver(this);
		}

		if (conversation != null) {
			if (attached) {
				conversation.addObserver(this);
			}
			this.conversation = conversation;
			imHistoryLogs = this.conversation.getIMHistoryLog();
			if (null != logListAdapter){
				logListAdapter.updateLogs(imHistoryLogs);
			}
			if (this.conversation == null) {
				isTypingView.setText((List) null);
			} else {
				isTypingView.setText(this.conversation.getIsTypingList());
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// Registers with whatever conversation update stored while the view was detached.
		attached = true;
		if (conversation != null) {
			conversation.addObserver(this);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		// The reference is kept so a later reattach can register again.
		if (conversation != null) {
			conversation.deleteObserver(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean equals(OtcObserver o) {
		return this == o;
	}

	@Override
	public void onIMLoaded() {
	}

	@Override
	public void onReadCall() {
	}

	@Override
	public void onCallStateChanged(Conversation.CallState aState) {
	}

	@Override
	public void onCommunicationCapabilitiesChanged(Conversation c) {
	}

	@Override
	public void onLogListChanged() {
		if (null != logListAdapter){
			logListAdapter.updateLogs(conversation.getIMHistoryLog());
		}
		isTypingView.setText(conversation.getIsTypingList());
	}

	@Override
	public void onParticipantListChanged(List<Contact> participantList) {
	}

	@Override
	public void onMediaStatusChanged(Conversation mediaStatus) {
	}

	@Override
	public void onParticipantStatusUpdate(Contact participant,
			StatusInformation status) {
	}

	@Override
	public void onImRead(Conversation conversation) {
	}

	@Override
	public void onDocumentUploadStatusChanged(boolean uploading) {		
	}

	@Override
	public void onConversationDurationChanged(Conversation conversation) {		
	}

	@Override
	public void onPendingStateChanged(boolean pending) {
	}
}
