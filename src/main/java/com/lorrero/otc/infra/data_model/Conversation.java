package com.lorrero.otc.infra.data_model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This class model a conversation
 *
 */
public class Conversation extends WallItem {
	boolean userIsTyping = false;
	private final String TAG = Conversation.class.getSimpleName();
	private String meetingSubject = "";
	private MeetingItem meetingItem = null;
	private Contact speaker;
	private boolean leader = false;
	private boolean incomingPopupDisplayed = false;
	private boolean conference = false;
	private boolean lectureMode = false;
	private boolean imSessionInitiator = false;
	private boolean sharingSeen = false;

	private int duration = 0;

	/**
	 * Stays -1 until setQualityIndicator is called.
	 */
	private int qualityIndicator = -1;

	// 1 second tick of the conversation timer
	private final long conversationTickMs = 1000;

	// delays of the GUI notification: slow for IDLE, CALLING and DIALING,
	// fast otherwise
	private final long guiFastDelayMs = 300;
	private final long guiSlowDelayMs = 1000;

	private boolean uploadInProgress = false;

	private final Runnable conversationTimerTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the thread that created the Handler. It reposts itself before notifying, so
			// ticks continue while no activity is on screen; only the duration notice is skipped
			// then.
			duration++;
			conversationTimer.postDelayed(conversationTimerTask,
					conversationTickMs);
			Activity activity = OtcApplication.getOnScreenDisplayStateContext()
					.getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyConversationDurationChanged(Conversation.this);
					}
				});
			}
		}
	};
	private final Runnable guiNotificationTask = new Runnable() {
		@Override
		public void run() {
			Activity activity = OtcApplication.getOnScreenDisplayStateContext()
					.getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyGuiCapabilitiesChanged();
						notifyMediaStatusChanged();
						// callState is read when the task runs, not when it was scheduled, so
						// observers get the latest state after a burst.
						notifyCallStateChanged(callState);
					}
				});
			}
		}
	};

	/**
	 * This enum describe the states of a call.
	 */
	public enum CallState {
		INCOMING("incoming"), // d1 shows an incoming call
		DIALING("dialing"), // d1 has initiated the call and is waiting for the
							// processing of the call by the network
		CALLING("calling"), // d1 initiated the call, the far end is being
							// alerted
		CONVERSATION("conversation"), // d1 is in conversation

		// d1 has the call in hold and the remote direction is in hold too
		HOLD("hold"),

		// d1 has put the call in hold and the remote end of the call is
		// considering it is in hold
		ACTIVE_HOLD("active hold"),

		// d1 is in conversation with the call being transferred from another
		// device
		OTHER_DEVICE_CONVERSATION("other device conversation"),

		// d1 has called in hold and this call has been transferred from another
		// device
		OTHER_DEVICE_HOLD("other device hold"),

		RELEASED("released"), // d1 knows that the call is going to be released
								// with a temporisation
		IDLE("idle"), // d1 knows that the call has been released
		UNKNOWN("unknown"); // default call state, shall be overwritten by a
							// call state received from the MW

		private String name;

		CallState(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// Returns the readable label, e.g. "active hold", not the constant name.
			return name;
		}

		public String getTranslation(Context context) {
			String translation;
			switch (this) {
			case INCOMING:
				translation = context.getString(R.string.call_state_incoming);
				break;
			case DIALING:
				translation = context.getString(R.string.call_state_dialing);
				break;
			case CALLING:
				translation = context.getString(R.string.call_state_calling);
				break;
			case CONVERSATION:
				translation = context
						.getString(R.string.call_state_conversation);
				break;
			case HOLD:
				translation = context.getString(R.string.call_state_hold);
				break;
			case ACTIVE_HOLD:
				translation = context.getString(R.string.call_state_active_hold);
				break;
			case OTHER_DEVICE_CONVERSATION:
			case OTHER_DEVICE_HOLD:
				translation = context
						.getString(R.string.call_state_other_device);
				break;
			// RELEASED, IDLE and UNKNOWN all show the generic ongoing-call text.
			default:
				translation = context.getString(R.string.ongoing_call);
				break;
			}
			return translation;
		}
	}

	private CallIdentifiers callIds = new CallIdentifiers();

	// call state
	private CallState callState = CallState.UNKNOWN;
	/**
	 * Local SIP is assumed until a call state says otherwise.
	 */
	private boolean localSipUsed = true;
	private boolean localGsmUsed = false;

	private int nbParticipantsLess = 0;

	// capabilities
	private CommunicationCapabilities capabilities = new CommunicationCapabilities();
	private LocalParticipantCapabilities localParticipantCapabilities = new LocalParticipantCapabilities();
	private boolean temporaryItem = true;
	private MediaStatus mediaStatus = new MediaStatus();

	private final Presentation presentation;
	private AppSharing appSharing;

	private final List<IMHistoryLog> imHistoryLogs;

	private final List<Contact> isTypingList;
	private boolean firstIM = true;
	private IMItem lastIMItem = new IMItem();
	private boolean imRead = false;
	private String meetingItemId = "";

	private final HashMap<Contact, StatusInformation> statusInformations;
	Handler conversationTimer = null;
	Handler guiNotificationTimer = null;

	private boolean pending;
	private List<Contact> pendingParticipants;

	/**
	 * Instantiates a new conversation.
	 */
	public Conversation() {
		super();
		imHistoryLogs = new ArrayList<IMHistoryLog>();
		isTypingList = new ArrayList<Contact>();
		statusInformations = new HashMap<Contact, StatusInformation>();
		Calendar calendar = Calendar.getInstance();
		// Begin and end dates both start at creation time.
		java.util.Date now = new Date(calendar.getTimeInMillis());
		setBeginDate(now);
		setEndDate(now);
		presentation = new Presentation(this);
		appSharing = new AppSharing(this);
		// Handlers are created on first use, on the calling thread.
		conversationTimer = null;
		guiNotificationTimer = null;
		pending = false;
		pendingParticipants = new ArrayList<>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Conversation [" + super.toString() + " " + callIds.toString()
				+ ", callState=" + callState + ", localSipUsed="
				+ localSipUsed + ", localGsmUsed=" + localGsmUsed
				+ ", nbParticipantsLess=" + nbParticipantsLess
				+ ", capabilities=" + capabilities.toString()
				+ ", localParticipantCapabilities="
				+ localParticipantCapabilities.toString() + ", mediaStatus="
				+ mediaStatus.toString() + ", isTemporaryItem="
				+ ((temporaryItem) ? "true" : "false") + ", presentation ="
				+ presentation.toString()
				+ (appSharing.isEmpty() ? "" : ", application sharing= [owner=\""
						+ appSharing.getOwner() + "\" , url=\""
						+ appSharing.getMediaUrl() + "\"]") + "]";
	}

	/**
	 * To short string.
	 *
	 * @return the string
	 */
	@Override
	public String toShortString() {
		return "Conversation [" + super.toShortString() + " "
				+ callIds.toString();
	}

	/**
	 * Gets the call state.
	 *
	 * @return the call state
	 */
	public CallState getCallState() {
		return callState;
	}

	/**
	 * Sets the call state and local sip used.
	 *
	 * @param state
	 *            the state
	 * @param sipUsedForConversation
	 *            the sip used for conversation
	 */
	public void setCallStateAndLocalSipUsed(CallState state,
			boolean sipUsedForConversation) {
		CallState oldCallState = callState;

		OLog.getLogger().verbose(
				TAG,
				"setCallStateAndLocalSipUsed(" + state.toString() + " "
						+ sipUsedForConversation + ")");

		// This compares the requested state before the mapping below. A repeated CONVERSATION
		// while not on local SIP, stored as OTHER_DEVICE_CONVERSATION, still passes and reruns the
		// capability update and GUI refresh.
		if ((callState != state)
				|| (localSipUsed != sipUsedForConversation)) {
			localSipUsed = sipUsedForConversation;
			// The stored state follows the SIP flag. Off local SIP, CONVERSATION becomes
			// OTHER_DEVICE_CONVERSATION, and HOLD or ACTIVE_HOLD become OTHER_DEVICE_HOLD. On
			// local SIP the two OTHER_DEVICE states map back to CONVERSATION and HOLD. Example:
			// (HOLD, false) stores OTHER_DEVICE_HOLD; (OTHER_DEVICE_HOLD, true) stores HOLD.
			if (!sipUsedForConversation) {
				if (state == CallState.CONVERSATION) {
					callState = CallState.OTHER_DEVICE_CONVERSATION;
				} else {
					if ((state == CallState.HOLD)
							|| (state == CallState.ACTIVE_HOLD)) {
						callState = CallState.OTHER_DEVICE_HOLD;
					} else {
						callState = state;
					}
				}
			} else {
				if (state == CallState.OTHER_DEVICE_CONVERSATION) {
					callState = CallState.CONVERSATION;
				} else {
					if (state == CallState.OTHER_DEVICE_HOLD) {
						callState = CallState.HOLD;
					} else {
						callState = state;
					}
				}
			}
			// Capabilities are updated from the mapped state before the GUI refresh is scheduled.
			updateCapabilitiesForCallState();
			refreshGuiForCallState(callState);

			// start ringing when the call becomes incoming
			if (callState != oldCallState) {
				if (callState == CallState.INCOMING) {
					OtcApplication.getToneMgr().startUserRingingNotification();
				}
			}
			// stop ringing once the call leaves the incoming state
			if (oldCallState == CallState.INCOMING
					&& callState != CallState.INCOMING) {
				OtcApplication.getToneMgr().stopUserRingingNotification();
			}

			// call conversation
			if (callState == CallState.CONVERSATION
					|| callState == CallState.OTHER_DEVICE_CONVERSATION) {
				// The timer runs only for audio calls and only when none is running. A call that
				// is not an audio call when it reaches conversation gets no timer from this
				// transition.
				if (conversationTimer == null
						&& getCapabilities().isAudioCall()) {
					startConversationTimer();
				}
			} else if (callState == CallState.RELEASED
					|| callState == CallState.IDLE) {
				// Guarded because stopConversationTimer dereferences the Handler.
				if (conversationTimer != null) {
					stopConversationTimer();
				}
			}
			OLog.getLogger().verbose(
					TAG,
					"CallState : CallState=" + state.toString()
							+ " | oldCallState = " + oldCallState.toString());
		} else {
			OLog.getLogger().verbose(TAG,
					"setCallStateAndLocalSipUsed : no changes");
		}
	}

	/**
	 * Checks if is local sip used.
	 *
	 * @return true, if is local sip used
	 */
	public boolean isLocalSipUsed() {
		return localSipUsed;
	}

	/**
	 * update the capabilities according to the call state and the local sip used
	 */
	private void updateCapabilitiesForCallState() {
		// On local SIP, AbleToGetCall is always false. INCOMING allows only answering. Other
		// states enable speaker and micro, and allow answering only outside CONVERSATION, DIALING,
		// CALLING, HOLD and ACTIVE_HOLD, e.g. in RELEASED, IDLE or UNKNOWN.
		if (localSipUsed) {
			capabilities.setAbleToGetCall(false);
			if (callState == CallState.INCOMING) {
				capabilities.setAbleToUseSpeaker(false);
				capabilities.setAbleToUseMicro(false);
				capabilities.setAbleToSwitchOtherDevice(false);
				capabilities.setAbleToAnswer(true);
			} else {
				// Outside INCOMING, the switch flag is left as set by
				// updateLocalParticipantCapabilities.
				capabilities.setAbleToUseSpeaker(true);
				capabilities.setAbleToUseMicro(true);
				if ((callState == CallState.CONVERSATION)
						|| (callState == CallState.DIALING)
						|| (callState == CallState.CALLING)
						|| (callState == CallState.HOLD)
						|| (callState == CallState.ACTIVE_HOLD)) {
					capabilities.setAbleToAnswer(false);
				} else {
					capabilities.setAbleToAnswer(true);
				}
			}
		} else {
			// Off local SIP, all media, answer and switch capabilities are off. The call can be
			// taken over only while it is in OTHER_DEVICE_CONVERSATION.
			capabilities.setAbleToUseSpeaker(false);
			capabilities.setAbleToUseMicro(false);
			capabilities.setAbleToSwitchOtherDevice(false);
			capabilities.setAbleToAnswer(false);
			if (callState == CallState.OTHER_DEVICE_CONVERSATION) {
				capabilities.setAbleToGetCall(true);
			} else {
				capabilities.setAbleToGetCall(false);
			}
		}
		notifyCapabilitiesChanged();
	}

	/**
	 * Update local participant capabilities.
	 *
	 * @param localParticipantCapabilities
	 *            the local participant capabilities
	 */
	public void updateLocalParticipantCapabilities(
			LocalParticipantCapabilities localParticipantCapabilities) {
		this.localParticipantCapabilities = localParticipantCapabilities;
		// Switching device needs local SIP as well. Unlike setLocalParticipantCapabilities, this
		// replaces and notifies unconditionally and does not accept null.
		boolean ableToSwitch = localParticipantCapabilities
				.isAbleToSwitchDevice()
				&& localSipUsed;
		capabilities.setAbleToSwitchOtherDevice(ableToSwitch);
		notifyCapabilitiesChanged();
	}

	/**
	 * Checks if is local gsm used.
	 *
	 * @return true, if is local gsm used
	 */
	public boolean isLocalGsmUsed() {
		return localGsmUsed;
	}

	/**
	 * Sets the local gsm used.
	 *
	 * @param localGsmUsed
	 *            the new local gsm used
	 */
	public void setLocalGsmUsed(boolean localGsmUsed) {
		this.localGsmUsed = localGsmUsed;
	}

	/**
	 * Begin the 1 seconde timer
	 * 
	 */
	public void startConversationTimer() {
		// The Handler binds to the calling thread's Looper, so this must run on a Looper thread,
		// and ticks run there. The first tick comes one second later; the immediate notice shows
		// the starting duration.
		conversationTimer = new Handler();
		conversationTimer.postDelayed(conversationTimerTask, conversationTickMs);
		notifyConversationDurationChanged(this);
	}

	/**
	 * Begin the timer for the Gui notification
	 * 
	 */
	public void startGuiNotificationTimer() {
		long delay;
		// The delay is picked from the state at call time: 1000 ms for IDLE, CALLING and DIALING,
		// 300 ms otherwise.
		if (callState == CallState.IDLE || callState == CallState.CALLING
				|| callState == CallState.DIALING) {
			delay = guiSlowDelayMs;
		} else {
			delay = guiFastDelayMs;
		}
		// Debounce: each call drops the pending task and reposts it. A burst of changes within the
		// delay therefore gives one GUI notification, sent one delay after the last change.
		if (guiNotificationTimer == null) {
			guiNotificationTimer = new Handler();
			guiNotificationTimer.postDelayed(guiNotificationTask, delay);
		} else {
			// Replace the pending notification with a new one
			guiNotificationTimer.removeCallbacks(guiNotificationTask);
			guiNotificationTimer.postDelayed(guiNotificationTask, delay);
		}
	}

	/**
	 * Stop the 1 seconde timer
	 */
	private void stopConversationTimer() {
		// Requires a running timer, since the Handler is dereferenced. Observers get a final
		// duration notice before the task is removed.
		notifyConversationDurationChanged(this);
		conversationTimer.removeCallbacks(conversationTimerTask);
		conversationTimer = null;
		duration = 0;
	}

	@Override
	public String getId() {
		return callIds.getCallID();
	}

	/**
	 * Gets the nb participants less.
	 *
	 * @return the nb participants less
	 */
	public int getNbParticipantsLess() {
		return nbParticipantsLess;
	}

	/**
	 * Sets the nb participants less.
	 *
	 * @param nbParticipantsLess
	 *            the new nb participants less
	 */
	public void setNbParticipantsLess(int nbParticipantsLess) {
		this.nbParticipantsLess = nbParticipantsLess;
	}

	/**
	 * Gets the capabilities.
	 *
	 * @return the capabilities
	 */
	public CommunicationCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Gets the local participant capabilities.
	 *
	 * @return the local participant capabilities
	 */
	public LocalParticipantCapabilities getLocalParticipantCapabilities() {
		return localParticipantCapabilities;
	}

	/**
	 * Sets the capabilities.
	 *
	 * @param capabilities
	 *            the new capabilities
	 */
	public void setCapabilities(CommunicationCapabilities capabilities) {
		// Null is ignored, and equal capabilities cause no notification.
		if ((capabilities != null) && (!capabilities.equals(this.capabilities))) {
			this.capabilities = capabilities;
			notifyCapabilitiesChanged();
		}
	}

	/**
	 * Sets the local participant capabilities.
	 *
	 * @param localParticipantCapabilities
	 *            the new local participant capabilities
	 */
	public void setLocalParticipantCapabilities(
			LocalParticipantCapabilities localParticipantCapabilities) {
		if ((localParticipantCapabilities != null)
				&& (!localParticipantCapabilities
						.equals(this.localParticipantCapabilities))) {
			this.localParticipantCapabilities = localParticipantCapabilities;
			notifyCapabilitiesChanged();
		}
	}

	/**
	 * Gets the media status.
	 *
	 * @return the media status
	 */
	public MediaStatus getMediaStatus() {
		return mediaStatus;
	}

	/**
	 * Sets the media status.
	 *
	 * @param mediaStatus
	 *            the new media status
	 */
	public void setMediaStatus(MediaStatus mediaStatus) {
		// Reference comparison: a different MediaStatus object with equal content still triggers
		// the update. Null throws. Audio or video both count as an audio call, which gates the
		// conversation timer.
		if (this.mediaStatus != mediaStatus) {
			this.mediaStatus = mediaStatus;
			this.capabilities.setAudioCall(mediaStatus.isAudio()
					|| mediaStatus.isVideo());
			notifyCapabilitiesChanged();
			refreshGuiForMediaStatus(mediaStatus);
		}
	}

	public void setPending(boolean pending) {
		// Observers are notified only on change.
		if (this.pending != pending) {
			this.pending = pending;
			notifyPendingStateChanged(this.pending);
		}
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * Gets the quality indicator.
	 *
	 * @return the quality indicator
	 */
	public int getQualityIndicator() {
		return qualityIndicator;
	}

	/**
	 * Sets the quality indicator.
	 *
	 * @param qualityIndicator
	 *            the new quality indicator
	 */
	public void setQualityIndicator(int qualityIndicator) {
		this.qualityIndicator = qualityIndicator;
	}

	/**
	 * Gets the call identifier.
	 *
	 * @return the call identifier
	 */
	public CallIdentifiers getCallIds() {
		return callIds;
	}

	/**
	 * Sets the sip session id.
	 *
	 * @param sipSessionId
	 *            the new sip session id
	 */
	public void setSipSessionId(String sipSessionId) {
		callIds.setSipSessionId(sipSessionId);
	}

	/**
	 * Sets the gsm session id.
	 *
	 * @param gsmSessionId
	 *            the new gsm session id
	 */
	public void setGsmId(String gsmSessionId) {
		callIds.setGsmId(gsmSessionId);
	}

	/**
	 * Sets the call id.
	 *
	 * @param callId
	 *            the new call id
	 */
	public void setCallId(String callId) {
		callIds.setCallID(callId);
	}

	/**
	 * Sets the call identifiers.
	 *
	 * @param callIds
	 *            the new call identifiers
	 */
	public void setCallIds(CallIdentifiers callIds) {
		this.callIds = callIds;
	}

	/**
	 * Checks if is voip call.
	 *
	 * @return true, if is voip call
	 */
	public boolean isVoipCall() {
		// True when a SIP session id is set; null and empty both count as unset.
		return !(TextUtils.isEmpty(callIds.getSipSessionId()));
	}

	/**
	 * Checks if is temporary item.
	 *
	 * @return true, if is temporary item
	 */
	public boolean isTemporaryItem() {
		return temporaryItem;
	}

	/**
	 * Sets the temporary item.
	 *
	 * @param isTemporaryItem
	 *            the new temporary item
	 */
	public void setTemporaryItem(boolean isTemporaryItem) {
		this.temporaryItem = isTemporaryItem;
	}

	/**
	 * Gets the presentation.
	 *
	 * @return the presentation
	 */
	public Presentation getPresentation() {
		return presentation;
	}

	/**
	 * Gets the application shared.
	 *
	 * @return the application shared
	 */
	public AppSharing getAppSharing() {
		return appSharing;
	}

	/**
	 * Sets the application shared.
	 *
	 * @param applicationSharing
	 *            the new application shared
	 */
	public void setAppSharing(AppSharing applicationSharing) {
		this.appSharing = applicationSharing;
	}

	/**
	 * Gets the IM history log.
	 *
	 * @return the IM history log
	 */
	public List<IMHistoryLog> getIMHistoryLog() {
		// The internal list is returned; changes made through it do not notify observers.
		return imHistoryLogs;
	}

	public List<Contact> getIsTypingList() {
		// The internal list is returned; changes made through it do not notify observers.
		return isTypingList;
	}

	/**
	 * Add an item to the logs.
	 *
	 * @param item
	 *            the item
	 */
	public void addHistoryLog(IMItem item) {
		// Empty messages are dropped entirely: no log entry, no firstIM change, no notification.
		if (!item.getMessage().isEmpty()) {
			if (item.getSender() != null) {
				// The sender is resolved to the known contact first, so the log entry and the
				// typing-list removal use the same Contact.
				item.setSender(OtcApplication.getContactMgr().resolveContact(
						item.getSender()));
			}
			IMHistoryLog historyLog = new IMHistoryLog(item);
			firstIM = false;
			// A duplicate, by IMHistoryLog equality, is not added, but it still becomes lastIMItem
			// and still notifies observers.
			int index = imHistoryLogs.indexOf(historyLog);
			if (index == -1) {
				imHistoryLogs.add(historyLog);
				if (item.getSender() != null) {
					// A received message ends that sender's typing indicator.
					isTypingList.remove(item.getSender());
				}
			} else {
				OLog.getLogger().error(TAG,
						"IM already received from " + item.getSender());
			}
			lastIMItem = item;
			notifyLogListChanged();
		}
	}

	/**
	 * Update the is Typing flag.
	 *
	 * @param contact
	 *            the contact
	 * @param isTyping
	 *            the is typing
	 */
	public void updateIsTyping(Contact contact, boolean isTyping) {
		OLog.getLogger().verbose(
				TAG,
				"updateIsTyping("
						+ (contact != null ? contact.toShortString() : null)
						+ " : " + isTyping + ")");
		// Null contacts are ignored. Observers are notified only when the flag actually changes,
		// which also keeps the list free of duplicates.
		if ((contact != null) && (isTyping != isTypingList.contains(contact))) {
			if (isTyping) {
				isTypingList.add(contact);
			} else {
				isTypingList.remove(contact);
			}
			notifyLogListChanged();
		}
	}

	/**
	 * Add an item to the logs.
	 *
	 * @param message
	 *            the message
	 * @param date
	 *            the date
	 */
	public void addHistoryLog(String message, Time date) {
		// No empty-message or duplicate check, unlike addHistoryLog(IMItem).
		imHistoryLogs.add(new IMHistoryLog(message, date));
		notifyLogListChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Conversation)) {
			return false;
		}
		Conversation other = (Conversation) obj;
		// Equality rests on the call identifiers alone.
		if (getCallIds() == null) {
			if (other.getCallIds() != null) {
				return false;
			}
		} else if (!getCallIds().equals(other.getCallIds())) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorrero.otc.infra.data_model.WallItem#isValid()
	 */
	@Override
	public boolean isValid() {
		// Validity rests on the call identifiers alone.
		if (!getCallIds().isValid()) {
			OLog.getLogger().warn(TAG,
					"Conversation is not valid : " + this.toString());
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lorrero.otc.infra.data_model.WallItem#update(com.lorrero.otc.infra.data_model
	 * .WallItem)
	 */
	@Override
	public void update(WallItem i) {
		if (this == i)
			return;
		super.update(i);

		// The argument must be a Conversation; any other WallItem throws ClassCastException.
		Conversation conversation = (Conversation) i;

		// Call identifiers are replaced only by valid ones, so an incomplete update keeps the
		// current ids.
		if (conversation.getCallIds().isValid()) {
			if (!getCallIds().equals(conversation.getCallIds())) {
				setCallIds(conversation.getCallIds());
			}
		}
		// Order matters: the state is applied with the current SIP flag, then the SIP flag is
		// applied to the resulting state. Example: with local SIP on, an incoming CONVERSATION
		// with SIP off gives CONVERSATION first, then OTHER_DEVICE_CONVERSATION.
		if (conversation.getCallState() != null) {
			if (getCallState() != conversation.getCallState()) {
				setCallStateAndLocalSipUsed(conversation.getCallState(),
						isLocalSipUsed());
			}
		}
		if (conversation.isLocalSipUsed() != isLocalSipUsed()) {
			setCallStateAndLocalSipUsed(getCallState(),
					conversation.isLocalSipUsed());
		}
		if (conversation.isLocalGsmUsed() != isLocalGsmUsed()) {
			setLocalGsmUsed(conversation.isLocalGsmUsed());
		}

		// Copied unconditionally, unlike the other fields.
		setNbParticipantsLess(conversation.getNbParticipantsLess());

		if (conversation.getCapabilities() != null) {
			if (!conversation.getCapabilities().equals(this.capabilities)) {
				setCapabilities(conversation.getCapabilities());
			}
		}
		if (conversation.getLocalParticipantCapabilities() != null) {
			if (!conversation.getLocalParticipantCapabilities().equals(
					this.localParticipantCapabilities)) {
				setLocalParticipantCapabilities(conversation
						.getLocalParticipantCapabilities());
			}
		}
		if (conversation.isTemporaryItem() != isTemporaryItem()) {
			setTemporaryItem(conversation.isTemporaryItem());
		}
	}

	/**
	 * Notify capabilities changed.
	 */
	void notifyCapabilitiesChanged() {
		// Observers hear the change at once. The GUI timer then sends a second, delayed round with
		// capabilities, media status and call state. Every observer must be a WallItemObserver or
		// the cast throws.
		OLog.getLogger().verbose(
				TAG,
				getId() + " notifyOnCommunicationCapabilitiesChanged() to "
						+ getObservers().size() + " observers");
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onCommunicationCapabilitiesChanged(this);
		}
		// Start the timer for the Gui notification
		startGuiNotificationTimer();
	}

	/**
	 * Notify GUI capabilities changed.
	 */
	void notifyGuiCapabilitiesChanged() {
		OLog.getLogger().verbose(
				TAG,
				getId() + " notifyGuiOnCommunicationCapabilitiesChanged() to "
						+ getObservers().size() + " observers");
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onCommunicationCapabilitiesChanged(this);
		}
	}

	/**
	 * Refresh the GUI with a delay
	 */
	void refreshGuiForCallState(CallState callState) {
		// Start the timer for the Gui notification
		startGuiNotificationTimer();

	}

	/**
	 * Notify call state changed.
	 *
	 * @param callState
	 *            the call state
	 */
	void notifyCallStateChanged(CallState callState) {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onCallStateChanged(callState);
		}
	}

	/**
	 * Refresh GUI for media status.
	 *
	 * @param mediaStatus
	 *            the media status
	 */
	void refreshGuiForMediaStatus(MediaStatus mediaStatus) {
		// Start the timer for the Gui notification
		startGuiNotificationTimer();
	}

	/**
	 * Notify media status changed.
	 */
	void notifyMediaStatusChanged() {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onMediaStatusChanged(this);
		}
	}

	/**
	 * Notify participant list changed.
	 *
	 * @param participants
	 *            the participants
	 */
	public void notifyOnParticipantListChanged(List<Contact> participants) {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onParticipantListChanged(participants);
		}
	}

	/**
	 * Notify log list changed.
	 */
	void notifyLogListChanged() {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onLogListChanged();
		}
	}

	void notifyParticipantStatusUpdate(Contact contact,
			StatusInformation statusInformation) {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onParticipantStatusUpdate(contact,
					statusInformation);
		}
	}

	/**
	 * Notify im read.
	 *
	 * @param conversation
	 *            the conversation
	 */
	void notifyImRead(Conversation conversation) {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			// Observers always get this conversation, whatever the argument.
			wallItemObserver.onImRead(this);
		}
	}

	void notifyConversationDurationChanged(Conversation conversation) {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			// Observers always get this conversation, whatever the argument.
			wallItemObserver.onConversationDurationChanged(this);
		}
	}

	void notifyDocumentUploadStatusChanged(boolean uploadStateValue) {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onDocumentUploadStatusChanged(uploadStateValue);
		}
	}

	void notifyPendingStateChanged(boolean pending) {
		for (OtcObserver observer : getObservers()) {
			WallItemObserver wallItemObserver = (WallItemObserver) observer;
			wallItemObserver.onPendingStateChanged(pending);
		}
	}

	/**
	 * Is FirstIM.
	 *
	 *            
	 */
	public boolean isFirstIM() {
		return firstIM;
	}

	/**
	 * Add the list of participants to the IM history log. The message depends
	 * on if you add 1 or more participants to the IM session.
	 *
	 * @param participants
	 *            the list of added participants
	 */
	public void addParticipantToHistoryLog(List<Contact> participants) {
		// Nothing is logged unless IM media is active.
		if (mediaStatus.isIm()) {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			String message = "";
			String spacer = "";
			// Zero participants logs a warning and adds nothing. One participant uses its display
			// name. Several use each Contact's toString joined by single spaces: two contacts give
			// c1, space, c2, space, then the text.
			switch (participants.size()) {
			case 0:
				OLog.getLogger().warn(TAG,
						"No participant to IM session : " + this.toString());
				return;
			case 1:
				message = participants.get(0).getDisplayName()
						+ " "
						+ OtcApplication
								.getInstance()
								.getApplicationContext()
								.getString(R.string.has_been_added_to_conversation);
				break;
			default:
				for (Contact c : participants) {
					message += spacer + c;
					spacer = " ";
				}
				message += " "
						+ OtcApplication
								.getInstance()
								.getApplicationContext()
								.getString(
										R.string.have_been_added_to_conversation);
				break;
			}
			addHistoryLog(message, now);
		}
	}

	/**
	 * Add the list of removed participants to the IM history log. The message
	 * depends on if you remove 1 or more participants from the IM session.
	 *
	 * @param participants
	 *            the list of removed participants
	 */
	public void removeParticipantFromHistoryLog(List<Contact> participants) {
		if (mediaStatus.isIm()) {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			String message = "";
			String spacer = "";
			switch (participants.size()) {
			case 0:
				OLog.getLogger().warn(TAG,
						"No participant to IM session : " + this.toString());
				return;
			case 1:
				message = participants.get(0).getDisplayName()
						+ " "
						+ OtcApplication
								.getInstance()
								.getApplicationContext()
								.getString(
										R.string.has_been_removed_from_conversation);
				break;
			default:
				for (Contact c : participants) {
					message += spacer + c;
					spacer = " ";
				}
				message += " "
						+ OtcApplication
								.getInstance()
								.getApplicationContext()
								.getString(
										R.string.have_been_removed_from_conversation);
				break;
			}
			addHistoryLog(message, now);
		}
	}

	/**
	 * Store in a Map the statusInformation sent by STATUS notification
	 *
	 * @param contact
	 * @param statusInformation
	 */
	public void updateStatusInformation(Contact contact,
			StatusInformation statusInformation) {
		// The promotion notice needs an earlier status for the contact that was not leader, so the
		// first status ever received for a contact never produces it. It is also skipped when no
		// activity is on screen.
		if (statusInformations.get(contact) != null) {
			if (!statusInformations.get(contact).isLeader()
					&& statusInformation.isLeader()) {
				Activity activity = OtcApplication
						.getOnScreenDisplayStateContext().getActivity();
				if (activity != null) {
					Time now = new Time(Time.getCurrentTimezone());
					now.setToNow();
					addHistoryLog(
							activity.getString(R.string.has_been_promoted,
									contact.getFullName()), now);
					// The dialog is shown only when the promoted contact is getUser_2.
					if (OtcApplication.getInstance().getUser_2()
							.equals(contact)) {
						AlertDialog.Builder builder = new OtcAlertDialog.Builder(
								activity);
						builder.setTitle(activity
								.getString(R.string.information));
						builder.setMessage(activity
								.getString(R.string.has_been_promoted_message));
						builder.setPositiveButton(R.string.ok, null).show();
					}
				}
			}
		}
		// Stored only after the comparison above, which reads the previous entry.
		statusInformations.put(contact, statusInformation);
		if (OtcApplication.getInstance().getUser_2().equals(contact)) {
			if (leader != statusInformation.isLeader()) {
				setLeader(statusInformation.isLeader());
			}
		}
		// The speaker is set when a contact reports speaking. It is cleared only when the current
		// speaker reports not speaking; other contacts reporting not speaking leave it unchanged.
		if (!contact.equals(getSpeaker())) {
			if (statusInformation.isSpeaker()) {
				setSpeaker(contact);
			}
		} else {
			if (!statusInformation.isSpeaker()) {
				setSpeaker(null);
			}
		}
		notifyParticipantStatusUpdate(contact, statusInformation);
	}

	/**
	 * get the statusInformations from a contact
	 *
	 * @param contact
	 * @return
	 */
	public StatusInformation getStatusInformationFromContact(Contact contact) {
		return statusInformations.get(contact);
	}

	/**
	 * Get the last IM received.
	 *
	 * @return the last IMItem
	 */
	public IMItem getLastIMItem() {
		return lastIMItem;
	}

	public boolean isImRead() {
		return imRead;
	}

	/**
	 * @return sharingSeen
	 */
	public boolean isSharingSeen() {
		return sharingSeen;
	}

	/**
	 * @param sharingSeen
	 */
	public void setSharingSeen(boolean sharingSeen) {
		this.sharingSeen = sharingSeen;
	}

	/**
	 * Once all IM has been read, set imRead to true
	 *
	 * @param imRead
	 */
	public void setImRead(boolean imRead) {
		this.imRead = imRead;
		// Observers hear only the change to read; setting false is silent.
		if (this.imRead) {
			notifyImRead(this);
		}
	}

	public boolean isIncomingPopupDisplayed() {
		return incomingPopupDisplayed;
	}

	public void setIncomingPopupDisplayed(boolean incomingPopupDisplayed) {
		this.incomingPopupDisplayed = incomingPopupDisplayed;
	}

	/**
	 * Indicates if the call is a conference.
	 *
	 * @return True if the call is a conference, False otherwise.
	 */
	public boolean isConference() {
		return conference;
	}

	/**
	 * Set to True if the call is a conference, False otherwise.
	 *
	 * @param conference
	 */
	public void setConference(boolean conference) {
		this.conference = conference;
	}

	/**
	 * Indicates if the lecture mode for the call is enabled or disabled.
	 *
	 * @return True if the lecture mode is enabled, False if it is disabled.
	 */
	public boolean isLectureMode() {
		return lectureMode;
	}

	/**
	 * Set to True to enable the lecture mode on the call, False to disable it.
	 *
	 * @param lectureMode
	 */
	public void setLectureMode(boolean lectureMode) {
		this.lectureMode = lectureMode;
	}

	/**
	 * Return true if the user is the leader of the conference
	 *
	 *
	 *            True if the user is the leader of the conference, false
	 *            otherwise.
	 */
	public boolean isLeader() {
		return leader;
	}

	/**
	 * Set to True if the user is the leader of the conference, false otherwise.
	 *
	 * @param leader
	 */
	public void setLeader(boolean leader) {
		this.leader = leader;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		OLog.getLogger().verbose(TAG, "Conversation : finalize()");
		super.finalize();
	}

	/**
	 * Add a list of participants status in the corresponding logs.
	 *
	 * @param list
	 */
	public void addOffLineParticipantToHistoryLog(List<Contact> list) {
		if (mediaStatus.isIm()) {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			String message = "";
			if (list.size() == 0) {
				OLog.getLogger().warn(TAG,
						"No participant to IM session : " + this.toString());
				return;
			}
			if (list.size() == 1) {
				message = list.get(0).getDisplayName()
						+ " "
						+ OtcApplication
								.getInstance()
								.getApplicationContext()
								.getString(
										R.string.is_off_line);
			} else {
				// Here every name is a display name followed by a space, and the text follows the
				// last space directly.
				for (Contact c : list) {
					message = message + c.getDisplayName() + " ";
				}
				message = message
						+ OtcApplication
								.getInstance()
								.getApplicationContext()
								.getString(
										R.string.are_off_line);
			}
			addHistoryLog(message, now);
		}

	}

	/**
	 * Add a list of participants status in the corresponding logs.
	 *
	 * @param list
	 */
	public void addNonOtParticipantToHistoryLog(List<Contact> list) {
		if (mediaStatus.isIm()) {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			String message = "";
			String spacer = "";
			switch (list.size()) {
			case 0:
				OLog.getLogger().warn(TAG,
						"No participant to IM session : " + this.toString());
				return;
			case 1:
				message = list.get(0).getDisplayName()
						+ " "
						+ OtcApplication
								.getInstance()
								.getApplicationContext()
								.getString(
										R.string.is_non_ot);
				break;
			default:
				for (Contact c : list) {
					message += spacer + c;
					spacer = " ";
				}
				message += " "
						+ OtcApplication
								.getInstance()
								.getApplicationContext()
								.getString(
										R.string.are_non_ot);
				break;
			}
			addHistoryLog(message, now);
		}

	}

	/**
	 * Get the call duration formatted in HH:mm:ss.
	 *
	 * @return the call duration
	 */
	public String getDuration() {
		// Example: 3725 s gives 1 h, 2 min, 5 s, shown as "01:02:05"; 125 s gives "02:05". Hours
		// appear only when non-zero.
		long millis = duration * 1000L;
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		millis -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		millis -= TimeUnit.MINUTES.toMillis(minutes);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
		if (hours != 0) {
			return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours,
					minutes, seconds);
		} else {
			return String.format("%02d:%02d", minutes, seconds);
		}
	}

	public void setUploadInProgress(boolean uploadInProgress) {
		// Observers are notified on every call, even when the value is unchanged.
		this.uploadInProgress = uploadInProgress;
		notifyDocumentUploadStatusChanged(uploadInProgress);
	}

	public boolean isUploadInProgress() {
		return uploadInProgress;
	}

	public boolean isImSessionInitiator() {
		return imSessionInitiator;
	}

	public void setImSessionInitiator(boolean imSessionInitiator) {
		this.imSessionInitiator = imSessionInitiator;
	}

	public String getMeetingItemId() {
		return meetingItemId;
	}

	public void setMeetingItemId(String meetingItemId) {
		this.meetingItemId = meetingItemId;
	}

	public MeetingItem getMeetingItem() {
		return meetingItem;
	}

	public Contact getSpeaker() {
		return speaker;
	}

	public void setSpeaker(Contact speaker) {
		this.speaker = speaker;
	}

	public void setMeetingItem(MeetingItem meetingItem) {
		this.meetingItem = meetingItem;
	}

	public String getMeetingSubject() {
		return meetingSubject;
	}

	public void setMeetingSubject(String meetingSubject) {
		this.meetingSubject = meetingSubject;
	}

	public void updateMeetingState(MeetingItem.MeetingState state) {
		// Requires meetingItem to be set. The change goes out through the capability notification,
		// which also schedules the GUI refresh.
		meetingItem.setState(state);
		notifyCapabilitiesChanged();
	}

	public boolean isUserMutedInMeeting() {
		// Only conferences report mute. No status for getUser_2 counts as not muted.
		if (conference) {
			StatusInformation statusInformation = getStatusInformationFromContact(OtcApplication
					.getInstance().getUser_2());
			if (statusInformation != null && statusInformation.isAudioMuted()) {
				return true;
			}
		}
		return false;
	}

	public void setUserIsTyping(boolean isTyping) {
		// Forwarded to the communication manager only on change.
		if (isTyping != userIsTyping) {
			userIsTyping = isTyping;
			OtcApplication.getCommunicationMgr().setUserIsTyping(this,
					userIsTyping);
		}
	}

	public List<Contact> getPendingParticipants() {
		return pendingParticipants;
	}
}
