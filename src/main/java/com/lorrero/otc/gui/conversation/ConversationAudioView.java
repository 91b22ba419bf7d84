/*
 * Shows the audio/video stage of a conversation: an avatar, an animated audio badge and a text
 * with the call state or an "ongoing IM" label. The view registers as observer of its conversation
 * only while attached to a window. update swaps the conversation and moves that registration, and
 * onAttachedToWindow and onDetachedFromWindow add and remove it. Call-state callbacks refresh the
 * text and participant-list callbacks rebuild the avatar data model. Clicking the avatar asks the
 * on-screen display state context to show the details of the current conversation.
 */
package com.lorrero.otc.gui.conversation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.avatar.data_model.CommunicationAvatarDataModel;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.List;

public class ConversationAudioView extends RelativeLayout implements WallItem.WallItemObserver {

	/***************************************************************/
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Tracks whether the view is in a window. update reads it to decide whether to register with a
	 * new conversation, so a detached view is not subscribed to conversation events.
	 */
	private boolean attached = false;
	Conversation conversation;
	Activity activity;
	Avatar avatar;
	View contentView;
	TextView callStateText;
	ImageView imageType;
	TextView timeText;
	Dialog dialog;
	AnimationDrawable audioAnimation;
	View.OnClickListener clickListener;

	/***************************************************************/
	public ConversationAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The cast means this view can only be inflated from an Activity context; any other
		// Context type throws ClassCastException here.
		activity = (Activity) context;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root puts the layout's children inside this RelativeLayout, so
		// findViewById on contentView finds them.
		contentView = layoutInflater.inflate(R.layout.conversation_audio_view, this);

		// In the layout editor the application logger is not used.
		if (!this.isInEditMode()) {
			OLog.getLogger().verbose(LOG_TAG, "<lc> ConversationAudioView()");
		}

		avatar = (Avatar) contentView.findViewById(R.id.avatar);
		avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click on stage avatar => display details");
				// Reads the conversation field at click time, so it uses whatever the latest
				// update stored, which is null before any update.
				OtcApplication.getOnScreenDisplayStateContext().onDetailSelected(conversation);
			}
		});

		imageType = (ImageView) contentView.findViewById(R.id.imageType);
		imageType.setBackgroundResource(R.drawable.animation_log_badge_audio);
		// The background must be set before getBackground can return it, and the cast requires the
		// resource to be an animation-list drawable.
		audioAnimation = (AnimationDrawable) imageType.getBackground();

		audioAnimation.start();

		timeText = (TextView) contentView.findViewById(R.id.textTime);
		// The time text starts hidden and this class never makes it visible.
		timeText.setVisibility(View.GONE);

		callStateText = (TextView) contentView.findViewById(R.id.onGoingCallState);

		if (conversation != null) {
			conversation.addObserver(this);
		}
	}

	/***************************************************************/
	public void update(Conversation conversation) {
		OLog.getLogger().verbose(LOG_TAG, "update(Conversation)");

		// Unregister from the previous conversation first so it stops calling back into this view.
		if (this.conversation != null) {
			this.conversation.deleteObserver(this);
		}

		if (conversation != null) {
			// When not yet attached, only the field is stored; onAttachedToWindow registers the
			// stored conversation later.
			if (attached) { // if View hasn't been attached yet, don't add
							// observer !!
				conversation.addObserver(this);
			}
		}
		this.conversation = conversation;

		if (this.conversation != null) {
			// Shows the current call state at once instead of waiting for the next
			// onCallStateChanged.
			updateCallState(this.conversation.getCallState());
		}

		// Runs even when conversation is null, in which case the avatar gets a data model built
		// from null.
		CommunicationAvatarDataModel dataModel = new CommunicationAvatarDataModel(conversation, false);

		// The data model and the avatar are linked both ways.
		dataModel.setAvatar(avatar);
		avatar.setDataModel(dataModel);

	}

	/***************************************************************/
	private void updateCallState(Conversation.CallState callState) {
		// Only audio/video and IM media change the text; for any other media status the previous
		// text stays.
		if (callStateText != null && conversation != null) {
			if (conversation.getMediaStatus().isAudio() || conversation.getMediaStatus().isVideo()) {
				callStateText.setText(callState.getTranslation(activity));
			} else if (conversation.getMediaStatus().isIm()) {
				callStateText.setText(OtcApplication.getInstance().getString(R.string.ongoing_im));
			}
		}
	}

	/***************************************************************/
	@Override
	protected void onAttachedToWindow() {
		// Registers the conversation that update may have stored while the view was detached.
		attached = true;
		if (conversation != null) {
			conversation.addObserver(this);
		}
		super.onAttachedToWindow();
	}

	/***************************************************************/
	@Override
	protected void onDetachedFromWindow() {
		// Clearing the flag makes later update calls store the conversation without registering.
		attached = false;
		if (conversation != null) {
			conversation.deleteObserver(this);
		}
		super.onDetachedFromWindow();
	}

	/***************************************************************/
	// Inherited from OtcObserver
	@Override
	public boolean equals(OtcObserver observer) {
		// Identity comparison, so observer lists match this exact instance; this overloads equals
		// for OtcObserver and does not override Object.equals.
		return this == observer;
	}

	@Override
	public void onCommunicationCapabilitiesChanged(Conversation conversation) {

	}

	@Override
	public void onDocumentUploadStatusChanged(boolean status) {

	}

	@Override
	public void onCallStateChanged(Conversation.CallState state) {
		// The new state comes from the callback, while the media status is read from the stored
		// conversation.
		updateCallState(state);
	}

	@Override
	public void onMediaStatusChanged(Conversation conversation) {

	}

	@Override
	public void onParticipantListChanged(List<Contact> participants) {
		// Rebuilds the avatar from the stored conversation, the same way update does.
		CommunicationAvatarDataModel dataModel = new CommunicationAvatarDataModel(conversation, false);

		dataModel.setAvatar(avatar);
		avatar.setDataModel(dataModel);
	}

	@Override
	public void onLogListChanged() {

	}

	@Override
	public void onParticipantStatusUpdate(Contact contact, StatusInformation status) {

	}

	@Override
	public void onReadCall() {

	}

	@Override
	public void onIMLoaded() {

	}

	/***************************************************************/
	@Override
	public void onConversationDurationChanged(Conversation conversation) {

	}

	@Override
	public void onPendingStateChanged(boolean state) {

	}

	@Override
	public void onImRead(Conversation conversation) {

	}

}
