/*
 * A LinearLayout that inflates a bar of call and instant-message controls for one conversation at
 * a time. It shows or hides each button from that conversation's capabilities and call state.
 * update(Conversation) swaps the observed conversation but subscribes only while the bar is
 * attached to a window; attaching and detaching also register and unregister it with the SIP
 * manager. Callbacks from the conversation, the wall item pending state and the SIP manager re-run
 * the visibility logic. One shared click listener sends each button's action to the communication,
 * SIP or tone manager, and the text field sends an IM when a newline is typed or the send button
 * is pressed.
 */
package com.lorrero.otc.gui.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.im.emoticon.EmoticonFragment;
import com.lorrero.otc.gui.conversation.im.emoticon.EmoticonTranslator;
import com.lorrero.otc.gui.dialer.DtmfDialpadFragment;
import com.lorrero.otc.gui.utils.CheckableImageView;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.CommunicationCapabilities;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MediaStatus;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.SipMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.List;

public class ConversationButtonsBar extends LinearLayout implements EmoticonFragment.EmoticonFragmentListener, WallItem.WallItemObserver, SipMgr.SipMgrObserver
{
	/**
	 * Taken from the runtime class, so a subclass logs under its own simple name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	private View rootView;

	/**
	 * The constructor casts the inflating context, so the bar must be inflated from an Activity
	 * context or construction throws ClassCastException.
	 */
	Activity activity;
	private ProgressBar scrollbarProgress;
	private EditText imEditText;
	private ImageView sendImButton;
	private ImageView emoticonsButton;
	private EmoticonFragment emoticonFragment;

	/**
	 * Current conversation, null until update is called; most callbacks and click actions read it.
	 */
	Conversation conversation;
	/**
	 * Cached microphone mute state, refreshed from the SIP manager in updateButtons2 and flipped
	 * by the mute button click.
	 */
	boolean muted;

	/**
	 * Gates subscription in update, so a detached bar never adds itself as a conversation
	 * observer.
	 */
	private boolean attachedToWindow;

	/**
	 * Last device chooser shown; kept so it can be cancelled when the call is released.
	 */
	Dialog deviceListDialog;

	/**
	 * Created lazily on the first dialpad click and reused afterwards; update clears its digits
	 * whenever the conversation changes.
	 */
	DtmfDialpadFragment dtmfDialpadFragment = null;

	public ConversationButtonsBar(final Context context, final AttributeSet attr)
	{
		super(context, attr);

		activity = (Activity) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this bar as root attaches the layout's children to the bar, so rootView
		// is the bar itself.
		rootView = inflater.inflate(R.layout.conversation_button_bar, this);
		// Logging is skipped in the layout editor preview.
		if (!isInEditMode())
		{
			OLog.getLogger().verbose(LOG_TAG, "<lc> ConversationButtonsBar constructor");
		}

		ViewGroup buttonBar = (ViewGroup) rootView.findViewById(R.id.buttonBar);
		// Only direct children of the buttonBar's first child are scanned; each CheckableImageView
		// gets the shared listener and starts hidden until updateButtons2 reveals it.
		ViewGroup buttonBarFlow = (ViewGroup) buttonBar.getChildAt(0);
		for (int i = 0; i < buttonBarFlow.getChildCount(); ++i)
		{
			View child = buttonBarFlow.getChildAt(i);
			if (child instanceof CheckableImageView)
			{
				child.setOnClickListener(buttonClickListener);
				child.setVisibility(View.GONE);
			}
		}

		imEditText = (EditText) rootView.findViewById(R.id.editTextIM);
		imEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				String enteredText = s.toString();
				// A typed newline acts as send: "hi\n" becomes "hi" after stripping, which is
				// non-empty and contained a newline, so the whole text is sent. A lone "\n" strips
				// to empty and nothing is sent. Clearing the field re-enters this watcher with
				// empty text, which does nothing here.
				if ((!enteredText.replaceAll("\n", "").isEmpty()) && (enteredText.contains("\n")))
				{
					final String text = imEditText.getText().toString();
					OLog.getLogger().verbose(LOG_TAG, "<From GUI> IM contains \n => send. Text:" + text);
					OtcApplication.getCommunicationMgr().sendIM(conversation, text);
					imEditText.setText("");
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
				// Length 0 before a change means the first character is about to arrive, so typing
				// starts.
				if ((s.length() == 0) && (conversation != null))
				{
					conversation.setUserIsTyping(true);
				}
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				// Length 0 after a change means the field was emptied, including right after a
				// send, so typing stops.
				if ((s.length() == 0) && (conversation != null))
				{
					conversation.setUserIsTyping(false);
				}
			}
		});

		sendImButton = (ImageView) rootView.findViewById(R.id.btnSendIM);
		if (sendImButton != null)
		{
			sendImButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					OLog.getLogger().info(LOG_TAG, "<From GUI> click send IM button");
					// Sends only when the bar is not GONE, the text is non-empty and a
					// conversation is set.
					if ((rootView.getVisibility() != View.GONE) && (imEditText != null) && (!imEditText.getText().toString().isEmpty()) && (conversation != null))
					{
						final String text = imEditText.getText().toString();
						OLog.getLogger().verbose(LOG_TAG, "<LC> IM send button pressed. Text:" + text);
						OtcApplication.getCommunicationMgr().sendIM(conversation, text);
						imEditText.setText("");
					}
				}
			});
		}

		// One emoticon picker per bar, retained across configuration changes; its listener is
		// attached on each click and removed when an icon is picked.
		emoticonFragment = new EmoticonFragment();
		emoticonFragment.setRetainInstance(true);
		emoticonFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		emoticonsButton = (ImageView) rootView.findViewById(R.id.btnEmoticons);
		if (emoticonsButton != null)
		{
			emoticonsButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					OLog.getLogger().info(LOG_TAG, "<From GUI> click emoticons button");

					if (rootView.getVisibility() != View.GONE)
					{
						emoticonFragment.setListener(ConversationButtonsBar.this);
						// Shown through the fragment manager of the application's on-screen
						// context, not through this bar's activity.
						emoticonFragment.show(OtcApplication.getOnScreenDisplayStateContext().getFragmentManager(),
								EmoticonFragment.class.toString());
					}
				}
			});
		}

		scrollbarProgress = (ProgressBar) rootView.findViewById(R.id.scrollbar_progress_button_bar);

	}

	/**
	 * Order matters: the old conversation is unsubscribed before the field is replaced, and the
	 * new one is subscribed only when attached, otherwise onAttachedToWindow subscribes it later.
	 * Passing null hides the add-IM layout and leaves the buttons as they were.
	 */
	public void update(final Conversation conversation)
	{
		OLog.getLogger().verbose(LOG_TAG, "update(Conversation)");
		/* Un-subscribe previous Conversation */
		if (this.conversation != null)
		{
			this.conversation.deleteObserver(this);
		}

		if (dtmfDialpadFragment != null)
		{
			dtmfDialpadFragment.resetDigits();
		}

		/* Subscribe new Conversation */
		if (conversation != null)
		{
			if (attachedToWindow)
			{
				conversation.addObserver(this);
			}
		}

		this.conversation = conversation;

		updateAddImLayout(this.conversation);
		if (this.conversation != null)
		{
			updateButtons2(this.conversation.getCapabilities());

			// Managing auto-answer
			if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_auto_answer_call", false))
			{
				// If autoAnswerCall Requested:
				if (conversation.getCallState() == Conversation.CallState.INCOMING && conversation.getMediaStatus().isAudio())
				{
					scheduleAutoAnswer(3000);
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Also subscribes a conversation that was set by update while the bar was detached.
		attachedToWindow = true;
		OtcApplication.getSipMgr().addObserver(this);
		if (conversation != null)
		{
			conversation.addObserver(this);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		attachedToWindow = false;
		if (conversation != null)
		{
			conversation.deleteObserver(this);
			// Detaching clears the typing flag, so the conversation no longer reports the user as
			// typing once the bar is gone.
			conversation.setUserIsTyping(false);
		}
		OtcApplication.getSipMgr().deleteObserver(this);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean equals(final OtcObserver otcObserver)
	{
		// Identity comparison; this overloads equals with an OtcObserver parameter instead of
		// overriding Object.equals.
		return this == otcObserver;
	}

	private void updateAddImLayout(final Conversation conversation)
	{
		RelativeLayout layoutAddIM = (RelativeLayout) rootView.findViewById(R.id.layoutAddIM);
		if (layoutAddIM != null)
		{
			if (conversation != null)
			{
				MediaStatus mediaStatus = conversation.getMediaStatus();
				// Visible only for an IM-only conversation with at least one contact; for example,
				// IM plus audio gives GONE, and IM with an empty contact list also gives GONE.
				layoutAddIM.setVisibility((mediaStatus.isIm() && !mediaStatus.isAppSharing()
						&& !mediaStatus.isPresentation() && !mediaStatus.isAudio() && !mediaStatus.isVideo()
						&& conversation.getContacts() != null && conversation.getContacts().size() > 0)
						? View.VISIBLE
						: View.GONE);

				// Pending state is applied to the input only in that same IM-only case.
				if (mediaStatus.isIm() && !mediaStatus.isAppSharing()
						&& !mediaStatus.isPresentation() && !mediaStatus.isAudio() && !mediaStatus.isVideo()
						&& conversation.getContacts() != null && conversation.getContacts().size() > 0)
				{
					updatePendingState(conversation.isPending());
				}
			}
			else
			{
				layoutAddIM.setVisibility(GONE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateButtons2(final CommunicationCapabilities capabilities)
	{
		OLog.getLogger().info(LOG_TAG, "updateButtons() capabilities:" + capabilities.toString());

		// Separator
		View separatorAboveButtons = rootView.findViewById(R.id.btnSeparator);
		// Separator shows when either the microphone or the speaker can be used.
		separatorAboveButtons.setVisibility(capabilities.isAbleToUseMicro() || capabilities.isAbleToUseSpeaker()
				? View.VISIBLE
				: View.GONE);

		// Answer Call
		setButtonEnabled(capabilities.isAbleToAnswer(), R.id.btnAnswerCall);

		// Silent
		setButtonEnabled(capabilities.isAbleToAnswer(), R.id.btnSilent);

		// End Call
		setButtonEnabled(capabilities.isAudioCall()
				&& ((conversation.getCallState() == Conversation.CallState.INCOMING && !capabilities.isAbleToDivertToVoiceMail())
					|| (conversation.getCallState() != Conversation.CallState.INCOMING
					&& conversation.getCallState() != Conversation.CallState.HOLD
					&& conversation.getCallState() != Conversation.CallState.ACTIVE_HOLD))
				, R.id.btnEndCall);

		// Route to voicemail
		setButtonEnabled(capabilities.isAbleToDivertToVoiceMail() && capabilities.isAudioCall() && conversation.getCallState() == Conversation.CallState.INCOMING, R.id.btnRouteToVoicemail);

		// End IM
		setButtonEnabled(!capabilities.isAudioCall(), R.id.btnCloseIM);

		// DtmfDialpad
		setButtonEnabled(capabilities.isAudioCall() && !capabilities.isAbleToAnswer() && capabilities.isAbleToUseMicro() &&
							conversation.getCallState() != Conversation.CallState.HOLD && conversation.getCallState() != Conversation.CallState.ACTIVE_HOLD &&
							conversation.getCallState() != Conversation.CallState.OTHER_DEVICE_HOLD, R.id.btnDialPad);

		// Device List
		setButtonEnabled(capabilities.isAbleToSwitchOtherDevice(),
				R.id.btnRouteTo);

		// Get call
		setButtonEnabled(capabilities.isAbleToGetCall() && !OtcApplication.getCommunicationMgr().isThereAlreadyActiveAudioCall(),
				R.id.btnGetCall);

		// button retrieve call
		setButtonEnabled(conversation.getLocalParticipantCapabilities().isAbleToRetrieve(),
				R.id.btnRetrieveCall);

		// update Mute button
		this.muted = OtcApplication.getSipMgr().getMuteState();

		// For audio the button shows only if the microphone is usable and is checked if muted
		// locally or in the meeting. Otherwise it is hidden but still mirrors the SIP mute state.
		if (conversation.getMediaStatus().isAudio())
		{
			boolean checkedMute = (this.muted || conversation.isUserMutedInMeeting());
			setButtonChecked(capabilities.isAbleToUseMicro(), checkedMute, R.id.btnMute);
		}
		else
		{
			setButtonChecked(false, this.muted, R.id.btnMute);
		}

		// update Speaker/Bluetooth button
		updateSpeakerButton2();

		// Mute all button
		setButtonEnabled(conversation.isConference() && conversation.isLeader() && capabilities.isAudioCall(), R.id.btnMuteAll);
	}

	/**
	 * Sets visibility and enabled state together, so a hidden button is also disabled. An id
	 * missing from the layout is ignored, and a view that is not a CheckableImageView makes the
	 * cast throw.
	 */
	private void setButtonEnabled(final boolean enabled, final int id)
	{
		CheckableImageView btn = (CheckableImageView) rootView.findViewById(id);
		if (btn != null)
		{
			btn.setVisibility(enabled ? VISIBLE : GONE);
			btn.setEnabled(enabled);
		}
	}

	/**
	 * Leaves the enabled state unchanged; only visibility and checked state are set.
	 */
	private void setButtonChecked(final boolean enabled, final boolean checked, final int id)
	{
		CheckableImageView btn = (CheckableImageView) rootView.findViewById(id);
		if (btn != null)
		{
			btn.setVisibility(enabled ? VISIBLE : GONE);
			btn.setChecked(checked);
		}
	}

	/**
	 * Same as setButtonChecked, plus the alternate image state.
	 */
	private void setAlternateButtonState(final boolean enabled, final boolean checked, final boolean alternate, final int id)
	{
		CheckableImageView btn = (CheckableImageView) rootView.findViewById(id);
		if (btn != null)
		{
			btn.setVisibility(enabled ? VISIBLE : GONE);
			btn.setChecked(checked);
			btn.setAlternate(alternate);
		}
	}

	/**
	 * Builds a new dialog on each call and stores it so a released call can cancel it.
	 */
	public void showDeviceList()
	{

		// Device names are copied into an array because the builder takes CharSequence items.
		final List<String> devices = OtcApplication.getInstance().getUser_2().getAvailableDestinationForSwitchDevice();
		final CharSequence[] items = new CharSequence[devices.size()];

		for (int i = 0; i < devices.size(); i++)
		{
			items[i] = devices.get(i);
		}

		final AlertDialog.Builder builder = new OtcAlertDialog.Builder(activity);
		builder.setTitle(R.string.switch_device_choose_destination);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int item)
			{
				OLog.getLogger().info(LOG_TAG, "<From GUI> switch device to" + items[item].toString());
				// The choice is matched by name: a tablet name is ignored, any other name is
				// turned into a device id for the switch.
				if (OtcApplication.getInstance().getUser_2().isTablet(items[item].toString()))
				{
					OLog.getLogger().verbose(LOG_TAG, "Switch device to tablet asked, do nothing");
				}
				else
				{
					OtcApplication.getCommunicationMgr().switchDevice(conversation, OtcApplication.getInstance().getUser_2().getDeviceIdByName(items[item].toString()));
				}
			}
		});
		deviceListDialog = builder.create();
		// The window is set to wrap its content after create and before show, and the attributes
		// read earlier are written back.
		Window deviceListWindow = deviceListDialog.getWindow();
		WindowManager.LayoutParams layoutParams = deviceListWindow.getAttributes();
		deviceListWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		deviceListWindow.setAttributes(layoutParams);
		deviceListDialog.show();
	}

	// ----------------------------------------------
	// EVENTS
	// ----------------------------------------------
	// SIP events
	@Override
	public void onSipRegisterStateChanged(final boolean state)
	{
		// nothing to do
	}

	@Override
	public void onSpeakerActivated(final boolean isActivated)
	{
		// Only audio conversations refresh the speaker button; the null check is needed because
		// updateSpeakerButton2 reads the conversation.
		if (conversation != null && conversation.getMediaStatus().isAudio())
		{
			OLog.getLogger().verbose(LOG_TAG, "<test-Bluetooth> onSpeakerActivated(speakerActivated=" + isActivated + ")");
			updateSpeakerButton2();
		}
	}

	@Override
	public void onSpeakerConfigurationChanged(final boolean isHeadsetConnected, boolean isSpeakerSwitchable)
	{
			if (conversation != null && conversation.getMediaStatus().isAudio())
			{
				OLog.getLogger().verbose(LOG_TAG, "<test-Bluetooth> onSpeakerConfigurationChanged(isHeadsetConnected="+ isHeadsetConnected + ", isSpeakerSwitchable=" + isSpeakerSwitchable +")");
				updateSpeakerButton2();
			}
	}

	private void updateSpeakerButton2()
	{
		// Shown only when the conversation allows the speaker and the SIP manager says it can be
		// switched; checked means the speaker is on, alternate means a headset is connected.
		boolean displayed = conversation.getCapabilities().isAbleToUseSpeaker();
		boolean isSpeakerSwitchable = OtcApplication.getSipMgr().isSpeakerSwitchable();
		boolean checked = OtcApplication.getSipMgr().isSpeakerActivated();
		boolean alternate = OtcApplication.getSipMgr().isHeadsetConnected();
		OLog.getLogger().verbose(LOG_TAG, "<test-Bluetooth> updateSpeakerButton(displayed="+ displayed + " && "+ isSpeakerSwitchable +", checked=" + checked +", alternate=" + alternate +")");
		setAlternateButtonState(displayed && isSpeakerSwitchable, checked, alternate, R.id.btnSpeaker);
	}


	@Override
	public void onEmoticonSelected(final int iconId)
	{
		// The picker is dismissed first. Then the current text plus the chosen icon is rebuilt at
		// 1.5 times the text size, so 20 px text gives a 30 px icon. A null result leaves the text
		// unchanged. The cursor moves to the end, and the soft keyboard is forced visible.
		OLog.getLogger().verbose(LOG_TAG, "onEmoticonSelected( " + String.valueOf(iconId) + " )");
		if (emoticonFragment != null)
		{
			emoticonFragment.removeListener();
			emoticonFragment.dismiss();
		}

		final SpannableStringBuilder textIcon = EmoticonTranslator.getSpannableString(imEditText.getText().toString(),
				activity.getResources(), iconId, (int) ((imEditText.getTextSize() * 1.5)));
		if (textIcon != null)
		{
			imEditText.setText(textIcon);
			imEditText.setSelection(imEditText.getText().length());
		}
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	// Call events
	@Override
	public void onCommunicationCapabilitiesChanged(final Conversation conversation)
	{
		OLog.getLogger().verbose(LOG_TAG, "onCommunicationCapabilitiesChanged()");
		// Events from a conversation other than the current one are ignored, compared by identity.
		if (conversation != this.conversation)
		{
			OLog.getLogger().warn(LOG_TAG, "onCommunicationCapabilitiesChanged() discarded because conversation does not match current conversation");
			return;
		}
		updateButtons2(conversation.getCapabilities());
	}

	@Override
	public void onCallStateChanged(final Conversation.CallState callstate)
	{
		// Only the release state matters here, and it closes an open device chooser.
		if ((callstate == Conversation.CallState.RELEASED) && (deviceListDialog != null) && (deviceListDialog.isShowing()))
		{
			deviceListDialog.cancel();
		}
	}

	@Override
	public void onMediaStatusChanged(final Conversation conversation)
	{
		// Uses the conversation passed in, while onParticipantListChanged uses the current one.
		updateAddImLayout(conversation);
	}

	@Override
	public void onParticipantListChanged(final List<Contact> participants)
	{
		updateAddImLayout(conversation);
	}

	@Override
	public void onLogListChanged()
	{
		// nothing to do
	}

	@Override
	public void onParticipantStatusUpdate(Contact participant, StatusInformation statusInformation)
	{
		//update mute button for specific contact
		if (conversation.getMediaStatus().isAudio())
		{
			// Unlike updateButtons2, this shows the mute button for any audio conversation
			// whatever the microphone capability, and it uses the cached muted flag without
			// re-reading it.
			setButtonChecked(true, (this.muted || conversation.isUserMutedInMeeting()), R.id.btnMute);
		}
		else
		{
			setButtonChecked(false, false, R.id.btnMute);
		}

	}

	@Override
	public void onReadCall()
	{

	}

	@Override
	public void onIMLoaded()
	{
	}

	@Override
	public void onImRead(Conversation conversation)
	{
	}

	@Override
	public void onConversationDurationChanged(Conversation conversation)
	{

	}

	@Override
	public void onDocumentUploadStatusChanged(boolean isUploadInProgress)
	{

	}

	// WallItem events
	@Override
	public void onPendingStateChanged(final boolean pendingState)
	{
		// Called as a wall item observer when the IM pending state changes.
		updatePendingState(pendingState);
	}

	/**
	 * Pending hides the input, send and emoticon controls and shows the progress bar; not pending
	 * does the reverse. INVISIBLE keeps their layout space.
	 */
	private void updatePendingState(final boolean pendingState)
	{
		updateImInput(!pendingState);
		updateSendAndEmoticonButtons(!pendingState);

		// Show scrollbar process bar
		showHideScrollbarProgress(pendingState);
	}

	private void updateImInput(final boolean isVisible)
	{
		if (imEditText != null)
		{
			if (isVisible)
			{
				imEditText.setVisibility(View.VISIBLE);
				// Focus goes back to the input each time it becomes visible.
				imEditText.requestFocus();
				if ((conversation != null) && conversation.isFirstIM())
				{
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				}
			}
			else
			{
				imEditText.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void updateSendAndEmoticonButtons(final boolean isVisible)
	{
		// The emoticon button follows the send button and is changed only when the send button
		// exists.
		if (sendImButton != null)
		{
			if (isVisible)
			{
				sendImButton.setVisibility(View.VISIBLE);
				emoticonsButton.setVisibility(View.VISIBLE);
			}
			else
			{
				sendImButton.setVisibility(View.INVISIBLE);
				emoticonsButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showHideScrollbarProgress(final boolean isVisible)
	{
		if (scrollbarProgress != null)
		{
			if (isVisible)
			{
				scrollbarProgress.setVisibility(View.VISIBLE);
			}
			else
			{
				scrollbarProgress.setVisibility(View.INVISIBLE);
			}
		}
	}

	// ----------------------------------------------
	// OnClick listener
	// ----------------------------------------------
	private final View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			boolean checked = false;
			CheckableImageView checkable = null;


			if (view instanceof CheckableImageView)
			{
				checkable = (CheckableImageView) view;
			}

			switch (view.getId())
			{
			case R.id.btnAnswerCall:
				OLog.getLogger().info(LOG_TAG, "<From GUI> answerCall button");
				// Disabled before accepting so a second tap cannot accept twice; a later
				// capability update can show it again through setButtonEnabled.
				if (checkable != null && checkable.isEnabled())
				{
					checkable.setEnabled(false);
					OtcApplication.getCommunicationMgr().acceptConversation(conversation);
				}
				break;

			case R.id.btnCloseIM:
				OLog.getLogger().info(LOG_TAG, "<From GUI> click endIm button");
				OtcApplication.getCommunicationMgr().closeIMSession(conversation);
				break;

			case R.id.btnEndCall:
				OLog.getLogger().info(LOG_TAG, "<From GUI> endCall button");
				if (checkable != null)
					checkable.setEnabled(false);
				OtcApplication.getCommunicationMgr().endCall(conversation);
				break;
			case R.id.btnSilent:
			{
				OLog.getLogger().info(LOG_TAG, "<From GUI> silent button");

				// Only the ringing notification stops; the call itself stays incoming.
				OtcApplication.getToneMgr().stopUserRingingNotification();

				//just disable this button
				setButtonEnabled(false, R.id.btnSilent);

				break;
			}

			case R.id.btnRouteToVoicemail:
				// Voicemail routing goes through the same endCall as the end call button.
				OLog.getLogger().info(LOG_TAG, "<From GUI> RouteToVoicemail button (= end call)");
				if (checkable != null)
					checkable.setEnabled(false);
				OtcApplication.getCommunicationMgr().endCall(conversation);
				break;

			case R.id.btnDialPad:
				OLog.getLogger().info(LOG_TAG, "<From GUI> click DTMF dialpad button");

				if (conversation != null)
				{
					if (dtmfDialpadFragment == null)
					{
						dtmfDialpadFragment = new DtmfDialpadFragment();
						dtmfDialpadFragment.setRetainInstance(true);
						dtmfDialpadFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
					}
					// Call ids are refreshed on every click, and the shown flag keeps the dialpad
					// from being shown twice.
					dtmfDialpadFragment.setCallIds(conversation.getCallIds());
					if (!dtmfDialpadFragment.isShowed())
					{
						dtmfDialpadFragment.setShowed(true);
						dtmfDialpadFragment.show(activity.getFragmentManager(), DtmfDialpadFragment.class.toString());
					}
				}
				break;

			case R.id.btnGetCall:
				OLog.getLogger().info(LOG_TAG, "<From GUI> click getCall button");
				// Pulls the call to the phone number of this device.
				OtcApplication.getCommunicationMgr().getCall(conversation, OtcApplication.getInstance().getUser_2().getLocalDevicePhoneNumber());
				if (checkable != null)
					checkable.setEnabled(false);
				break;

			case R.id.btnRouteTo:
				OLog.getLogger().info(LOG_TAG, "<From GUI> click switch to other device button");
				showDeviceList();
				break;

			case R.id.btnRetrieveCall:

				OLog.getLogger().info(LOG_TAG, "<From GUI> click retrieveCall button");
				OtcApplication.getCommunicationMgr().retrieveCall(conversation);
				break;

			case R.id.btnMute:
				// Mute button
				OLog.getLogger().info(LOG_TAG, "<From GUI> click mute button");

				// Trace: if locally muted, the microphone is unmuted and a muted meeting leader is
				// unmuted too. If not locally muted but muted in the meeting, only the meeting
				// unmute is requested. Otherwise the microphone is muted. The checked state is
				// then recomputed from both flags.
				if (muted)
				{
					// Stop muting microphone
					muted = false;
					OtcApplication.getSipMgr().muteMicro(false);
					unmuteUserInMeeting();
				}
				else
				{
					if (conversation.isUserMutedInMeeting())
					{
						unmuteUserInMeeting();
					}
					else
					{
						// Start muting microphone
						muted = true;
						OtcApplication.getSipMgr().muteMicro(true);
					}
				}

				if (checkable != null)
				{
					final boolean checkedMute = (muted || conversation.isUserMutedInMeeting());
					checkable.setChecked(checkedMute);
				}

				break;

			case R.id.btnSpeaker:
				// Speaker button
				OLog.getLogger().info(LOG_TAG, "<From GUI> click speaker button");
				// The button state is refreshed later by onSpeakerActivated, not here.
				OtcApplication.getSipMgr().toggleLoudSpeaker();
				break;

			case R.id.btnMuteAll:
				OLog.getLogger().info(LOG_TAG, "<From GUI> click MuteAll button");
				OtcApplication.getCommunicationMgr().muteAll(conversation);
				break;

			default:
				OLog.getLogger().warn(LOG_TAG, "<From GUI> click an unexpected button");
			}
		}
	};

	private void unmuteUserInMeeting()
	{
		// Only a conversation leader who is muted in the meeting sends the unmute request, for the
		// local user.
		if (this.conversation.isUserMutedInMeeting() && this.conversation.isLeader())
		{
			OLog.getLogger().info(LOG_TAG, "unMuteUserInMeeting");
			User currentLocalUser = OtcApplication.getInstance().getUser_2();
			OtcApplication.getCommunicationMgr().unMuteParticipant(this.conversation, currentLocalUser);
		}
	}

	/**
	 * Static, so the count is shared by every bar in the process and never reset.
	 */
	private static int autoAnswerCount = 0;
	/**
	 * Created on the first schedule, bound to the looper of the thread that calls update.
	 */
	private Handler handler;
	private Runnable autoAnswerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Checked again when the runnable fires, because the call may have been answered or
			// released during the delay.
			if (conversation == null || conversation.getCallState() != Conversation.CallState.INCOMING)
			{
				return;
			}
			autoAnswerCount++;
			OLog.getLogger().info(LOG_TAG, "auto-answerCall #" + autoAnswerCount);
			Toast.makeText(activity, "auto-answerCall #" + autoAnswerCount, Toast.LENGTH_LONG).show();

			OtcApplication.getCommunicationMgr().acceptConversation(conversation);
		}
	};

	private void scheduleAutoAnswer(final long delay)
	{
		// Auto-answer is scheduled at most once per bar, because the handler is created only once
		// and never cleared. The runnable accepts whatever conversation is current when it fires,
		// not the one present when it was scheduled, and only if that conversation is still
		// incoming.
		if (handler == null)
		{
			handler = new Handler();
			handler.postDelayed(autoAnswerRunnable, delay);
		}
	}

	@Override
	public void onNetworkQualityChange(int indicator)
	{
		// The indicator is stored on the conversation only when one is set.
		if (conversation != null)
		{
			conversation.setQualityIndicator(indicator);
		}
		// The action bar gets the indicator even when no conversation is set.
		OtcApplication.getActionBarMgr().updateQualityIndicator(indicator);
	}
}
