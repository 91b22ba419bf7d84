/*
 * Keeps an in-memory list of conversations (calls, IM sessions, presentations, shared
 * applications) in step with middleware callbacks, and turns user actions into proxy requests.
 * Each callback finds its conversation with a linear scan that compares CallIdentifiers, updates,
 * adds or removes it, and tells CommunicationMgrObserver listeners. A conversation flagged
 * temporary is announced at most once, because notifyConversationAdded clears that flag. Outgoing
 * calls and IM sessions wait in pendingConversations under a generated request id until the
 * middleware reports identifiers for that id. A dial-from (3pcc) call first applies a custom
 * routing profile, waits for the matching routing callbacks, places the call, then restores the
 * saved profile.
 */
package com.lorrero.otc.infra.manager;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyrero.common.numbering.AlcNumberingRules;
import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Annotation;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.CommunicationCapabilities;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Contact.PhoneType;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Conversation.CallState;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.IMItem;
import com.lorrero.otc.infra.data_model.LocalParticipantCapabilities;
import com.lorrero.otc.infra.data_model.MediaStatus;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.data_model.RoutingDestination.DestinationType;
import com.lorrero.otc.infra.data_model.RoutingError;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_parser.OnComMgInformation;
import com.lorrero.otc.infra.mw_proxy.CommunicationProxy;
import com.lorrero.otc.infra.mw_proxy.NativePhoneProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.PresentationProxy;
import com.lorrero.otc.infra.mw_proxy.SharingProxy;
import com.lorrero.otc.utils.StringsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunicationMgr extends OtcObservable implements RoutingMgr.RoutingMgrObserver,
		CommunicationProxy.CommunicationProxyObserver, NativePhoneProxy.NativePhoneProxyObserver,
		PresentationProxy.PresentationProxyObserver, SharingProxy.SharingProxyObserver {


	private final String TAG = "CommunicationMgr";

	/**
	 * Assigned in setProxys, which also registers this manager as their observer; null until then.
	 */
	private CommunicationProxy communicationProxy;
	private PresentationProxy presentationProxy;
	private SharingProxy sharingProxy;
	/**
	 * Turns contacts received in events into contactMgr's shared Contact instances; the
	 * addRef/removeRef counting done in this class applies to those resolved instances.
	 */
	private final ContactMgr contactMgr;

	/**
	 * Conversations in insertion order. An index returned by getCommunicationHistoryIndex is a
	 * position in this list and goes stale after any add or remove, so each callback looks the
	 * index up again.
	 */
	private final List<Conversation> conversations;
	/**
	 * Conversations created locally for an outgoing call or IM request, keyed by the request id
	 * sent to the proxy. An entry moves into conversations when onNewCommunication,
	 * onIMSessionCreated or onSipDialingInProgress reports identifiers for that id, and
	 * onDialingFailure drops it.
	 */
	private final Map<String, Conversation> pendingConversations = new HashMap<String, Conversation>();
	/**
	 * Incremented by nextRequestId so request ids stay unique for this instance; reset() leaves it
	 * unchanged.
	 */
	private int sessionCounter;
	/**
	 * State of the device's own phone line, set by the NativePhoneProxy callbacks; any value other
	 * than IDLE blocks makeCall, getCall and retrieveCall.
	 */
	private Conversation.CallState nativePhoneCallState;
	/**
	 * One flag for all conversations: media invitations set it, and closing a communication or
	 * dropping audio clears it.
	 */
	private boolean audioConversationOngoing;

	// 3pcc call

	String routingRequestId;
	/**
	 * Routing profile that was active before applyDialFromProfile replaced it; cancel3pccMode2
	 * reactivates it and sets this to null, so the restore happens at most once per 3pcc attempt.
	 */
	String savedRoutingProfileName;

	/**
	 * Read only when dialFromDestination is OTHER_NUMBER: it is passed into the custom profile,
	 * and onRoutingStateUpdate compares it with the other number the routing state reports.
	 */
	String dialFromOtherNumber; // RoutingDestination.DestinationType.OTHER_NUMBER
								// select a custom type and set the phone number in
								// this attribut.
	String threePccTargetNumber; // target number to be called
	/**
	 * TABLET makes make3pccCall place an ordinary call; other values go through the custom routing
	 * profile.
	 */
	RoutingDestination.DestinationType dialFromDestination; // DIAL_FROM device type
	/**
	 * The 30 s timeout in finalize3pccCall2 captures this value and does nothing if it has
	 * changed, so a timer from an earlier attempt cannot cancel a later one.
	 */
	private int threePccGeneration; // changes each time a 3pcc workflow ends

	/**
	 * Stored and read only through isIMallowed and setIsIMallowed; starts true.
	 */
	private boolean imAllowed;

	// ////////////////////////////
	// constructor

	/**
	 * Constructor
	 */
	public CommunicationMgr(ContactMgr contactMgr) {
		super();
		OLog.getLogger().verbose("CommunicationMgr", "<lc> CommunicationMgr constructor");
		// The proxies stay null until setProxys supplies them.
		communicationProxy = null;
		this.contactMgr = contactMgr;
		conversations = new ArrayList<Conversation>();
		sessionCounter = 0;

		// The native line starts idle, so calls are allowed from the start.
		nativePhoneCallState = Conversation.CallState.IDLE;
		imAllowed = true;

	}

	// ////////////////////////////
	// set proxies

	/**
	 * Init model state
	 */
	public void reset() {
		// Clears only the conversation list and the native phone state. Pending conversations,
		// 3pcc fields and sessionCounter stay as they are, observers get no removal notice, and no
		// contact references are released.
		conversations.clear();
		nativePhoneCallState = Conversation.CallState.IDLE;
	}

	/**
	 * Stores the three proxies and registers this manager as observer of them, of the native phone
	 * proxy and of the routing manager. The native phone proxy is not kept; only its callbacks are
	 * used. Each proxy argument is dereferenced, so none may be null.
	 */
	public void setProxys(CommunicationProxy communicationProxy,
			PresentationProxy presentationProxy, SharingProxy sharingProxy,
			NativePhoneProxy nativPhoneProxy) {
		this.communicationProxy = communicationProxy;
		this.communicationProxy.addObserver(this);
		this.presentationProxy = presentationProxy;
		this.presentationProxy.addObserver(this);
		this.sharingProxy = sharingProxy;
		this.sharingProxy.addObserver(this);
		nativPhoneProxy.addObserver(this);
		OtcApplication.getRoutingMgr().addObserver(this);
	}

	// ////////////////////////////
	// CommunicationMgrObserver

	public static interface CommunicationMgrObserver extends OtcObserver {

		/**
		 * callSubtype is 5 for the INVALID_NUMBER and BUSY causes and 0 for every other cause, as
		 * set in onDialingFailure.
		 */
		public void showDialingFailure(CallIdentifiers callIds, String text,
				boolean canRetry, int callSubtype);

		/**
		 * Called when a conversation is announced; notifyConversationAdded has already cleared its
		 * temporary flag by then.
		 */
		public void onConversationAdded(Conversation conversation);

		/** @param replacement may be null (no replacement) */
		public void onConversationRemoved(Conversation conversation, Conversation replacement);

		/**
		 * callIds is null for every error raised here except getCall's. displayZone names the
		 * failing action (makeCall, retrieveCall, getCall), or is empty for middleware errors.
		 */
		public void onConversationError(CallIdentifiers callIds, String errorText, String displayZone);

		/**
		 * Also fired by onImSendingStatusListParticipant after offline or remote participants are
		 * logged, not only for new messages.
		 */
		public void onImReceived(Conversation conversation);

	}

	// /////////////////////////////////
	// CommunicationProxyObserver

	@Override
	public void onAudioMediaInvitation(Conversation conversation) {
		// An invitation for an unknown call creates the conversation as INCOMING with audio-only
		// media. For a known call, capabilities and state are refreshed and audio is added to the
		// media it already has. In both cases observers hear of it only while it is still
		// temporary.
		if (conversation!= null && conversation.isValid()) {
			OLog.getLogger().verbose(TAG, "onAudioMediaInvitation(" + conversation.toString() + ")");
			int conversationIndex = getCommunicationHistoryIndex(conversation.getCallIds());
			if(conversationIndex== -1){ //Add conversation if not existing
				// Passes the conversation's own isLocalSipUsed back, so only the call state
				// changes.
				conversation.setCallStateAndLocalSipUsed(Conversation.CallState.INCOMING,conversation.isLocalSipUsed());
				conversation.setIncomingPopupDisplayed(true);
				MediaStatus mediaStatus=new MediaStatus();
				mediaStatus.setAudio(true);
				conversation.setMediaStatus(mediaStatus);
				addConversation(conversation);
				if(conversation.isTemporaryItem())
					notifyConversationAdded(conversation);
			}else{//Update conversation if existing

				Conversation conversationMod=conversations.get(conversationIndex);
				conversationMod.setCapabilities(conversation.getCapabilities());
				conversations.set(conversationIndex, conversationMod);
				conversationMod.setCallStateAndLocalSipUsed(Conversation.CallState.INCOMING,conversation.isLocalSipUsed());
				MediaStatus oldMediaStatus=conversationMod.getMediaStatus();
				// Copies the old status before turning audio on, so flags that are already set
				// survive; e.g. an IM conversation that gets a call invitation ends up with both
				// IM and audio set.
				MediaStatus mediaStatus=new MediaStatus(oldMediaStatus);
				mediaStatus.setAudio(true);
				conversationMod.setMediaStatus(mediaStatus);
				if(conversationMod.isTemporaryItem())
					notifyConversationAdded(conversationMod);
			}
			OLog.getLogger().verbose("CommunicationMgr", "<c> audio communication opened");
			// Set for new and existing conversations alike, including video invitations routed
			// through this method.
			audioConversationOngoing=true;

		}
		else{
			OLog.getLogger().warn(TAG, "onAudioMediaInvitation() : item has no valid Id");
		}
	}

	@Override
	public void onVideoMediaInvitation(Conversation conversation) {
		// Video invitations take the audio path: they get the same INCOMING state and audio flag,
		// and nothing here sets a video flag.
		onAudioMediaInvitation(conversation);
	}

	@Override
	public void onSipCallidLinkage(CallIdentifiers identifiers) {

		// One call can exist twice in the list, once under its SIP session id and once under its
		// call id. This method finds both and merges or links them so a single conversation
		// carries both ids.
		Conversation conversationItemSipId =null;
		Conversation conversationItemCallId =null;

		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onSipCallidLinkage(" + identifiers.toString() + ")");

			// Each probe carries one id only, so whether a stored conversation that holds both ids
			// matches depends on CallIdentifiers.equals.
			CallIdentifiers tmpCallIdentifier = new CallIdentifiers();
			tmpCallIdentifier.setSipSessionId(identifiers.getSipSessionId());
			int conversationIndexSipId = getCommunicationHistoryIndex(tmpCallIdentifier);
			if(conversationIndexSipId != -1)
				conversationItemSipId=conversations.get(conversationIndexSipId);


			CallIdentifiers tmpCallIdIdentifier = new CallIdentifiers();
			tmpCallIdIdentifier.setCallID(identifiers.getCallID());
			int conversationIndexCallId = getCommunicationHistoryIndex(tmpCallIdIdentifier);
			if(conversationIndexCallId != -1)
				conversationItemCallId=conversations.get(conversationIndexCallId);

			if(conversationItemSipId == null && conversationItemCallId == null){
				OLog.getLogger().error(TAG, "onSipCallidLinkage() : no Conversation for ids = " + identifiers.toString());
			}
			else{
				if(conversationItemSipId != null && conversationItemCallId != null){
					// Same index means one conversation already holds both ids.
					if(conversationIndexSipId == conversationIndexCallId ) { //Linkage already received
						OLog.getLogger().warn(TAG, "onSipCallidLinkage() : linkage already received = " + identifiers.toString());
					}
					else{
						//First case: conversation found by CallId is temporary, the one found by sipId is not
						if(conversationItemCallId.isTemporaryItem() && !conversationItemSipId.isTemporaryItem()) {
							conversationItemSipId.getCallIds().setCallID(conversationItemCallId.getCallIds().getCallID());
							conversationItemSipId.setContacts(conversationItemCallId.getContacts());
							conversationItemSipId.notifyOnParticipantListChanged(conversationItemSipId.getContacts());
							if (conversationItemSipId.getCallState().equals(CallState.UNKNOWN) && !conversationItemCallId.getCallState().equals(CallState.UNKNOWN))
								conversationItemSipId.setCallStateAndLocalSipUsed(conversationItemCallId.getCallState(), conversationItemCallId.isLocalSipUsed());
							else
								conversationItemSipId.setCallStateAndLocalSipUsed(conversationItemSipId.getCallState(), conversationItemCallId.isLocalSipUsed());
							conversationItemSipId.setLocalGsmUsed(conversationItemCallId.isLocalGsmUsed());
							conversationItemSipId.setNbParticipantsLess(conversationItemCallId.getNbParticipantsLess());
							// Nothing has been removed earlier in this call, so this index is
							// still current.
							removeConversation(conversationIndexCallId);
						}
						else if((!conversationItemCallId.isTemporaryItem()&& conversationItemSipId.isTemporaryItem())
								||(conversationItemCallId.isTemporaryItem() && conversationItemSipId.isTemporaryItem())){//conversation found by sipId is temporary: keep the one found by CallId
							// Here the call-id conversation is kept and gains the SIP session id.
							// Its state is taken from the SIP-id conversation only when its own is
							// UNKNOWN and the other's is not.
							conversationItemCallId.getCallIds().setSipSessionId(conversationItemSipId.getCallIds().getSipSessionId());
							//Callstate from sip id conversation should be forwarded to the one by CallId if the latter is unknown
							if(!conversationItemSipId.getCallState().equals(CallState.UNKNOWN)&& conversationItemCallId.getCallState().equals(CallState.UNKNOWN)){
								conversationItemCallId.setCallStateAndLocalSipUsed(conversationItemSipId.getCallState(), conversationItemCallId.isLocalSipUsed());
							}
							// Removed without notice. If it was ringing, the ring tone stops,
							// because the kept conversation now stands for the call.
							removeConversation(conversationIndexSipId);
							if(conversationItemSipId.getCallState().equals(CallState.INCOMING))
								OtcApplication.getToneMgr().stopUserRingingNotification();
						}
						else
						{//Case already created by callId and by sipId
							// Both conversations were already shown. The SIP-id one is removed,
							// observers are told the call-id one replaces it, and the screen state
							// selects the survivor.
							removeConversation(conversationIndexSipId);
							if(conversationItemSipId.getCallState().equals(CallState.INCOMING))
								OtcApplication.getToneMgr().stopUserRingingNotification();
							// Observers receive the replacement before its SIP session id is
							// filled in on the next line.
							notifyConversationRemoved(conversationItemSipId, conversationItemCallId);
							conversationItemCallId.getCallIds().setSipSessionId(conversationItemSipId.getCallIds().getSipSessionId());
							if(conversationItemSipId.getCallState().equals(CallState.INCOMING)||(!conversationItemSipId.getCallState().equals(CallState.UNKNOWN)
									&& conversationItemCallId.getCallState().equals(CallState.UNKNOWN))){
							}
							OtcApplication.getOnScreenDisplayStateContext().onWallEntrySelected(conversationItemCallId); 
						}
					}

				}
				//Update with the received CallId
				else if(conversationItemSipId != null)
				{
					// Only the SIP-id conversation exists; it gains the reported call id.
					conversationItemSipId.getCallIds().setCallID(identifiers.getCallID());
					conversations.set(conversationIndexSipId, conversationItemSipId);

				}
				else{//Update conversation existing linked to callId
					// Only the call-id conversation exists; it gains the reported SIP session id.
					conversationItemCallId.getCallIds().setSipSessionId(identifiers.getSipSessionId());
					conversations.set(conversationIndexCallId, conversationItemCallId);
				}
			}
	
		}else
		{
			OLog.getLogger().warn(TAG, "onSipCallidLinkage() : identifiers are not valid");

		}

	}

	@Override
	public void onAddParticipant(CallIdentifiers identifiers, List<Contact> list) {
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onAddParticipant(" + identifiers.toString() + "," + Arrays.toString(list.toArray()) + ")");
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1)
				OLog.getLogger().error(TAG, "onAddParticipant() : no Conversation for ids = " + identifiers.toString());
			else{
				Conversation conversationModif=conversations.get(conversationIndex);
				// Expects at least one contact: only the first is resolved and added, and
				// list.get(0) throws on an empty list.
				Contact contact=contactMgr.resolveContact(list.get(0));
				// Removing before adding keeps an equal contact from being listed twice and places
				// it last; the contact also leaves the pending participants. A reference is taken
				// only when the contact was not listed yet.
				if(!conversationModif.getContacts().remove(contact))
					contact.addRef();
				conversationModif.getContacts().add(contact);
				conversationModif.notifyOnParticipantListChanged(conversationModif.getContacts());
				conversations.set(conversationIndex, conversationModif);
				// The history log receives the whole list, not only the first contact.
				conversationModif.addParticipantToHistoryLog(list);
				// The pending entry made by addParticipant is dropped once the middleware confirms
				// the join.
				conversationModif.getPendingParticipants().remove(contact);
			}
		}
		else{
			OLog.getLogger().warn(TAG, "onAddParticipant() : identifiers are not valid");
		}
	}

	@Override
	public void onCallMediaState(Conversation conversation) {
		if (conversation!= null && conversation.isValid()) {
			OLog.getLogger().verbose(TAG, "onCallMediaState(" + conversation.toString() + ")");
			int conversationIndex = getCommunicationHistoryIndex(conversation.getCallIds());
			if(conversationIndex == -1)
				OLog.getLogger().error(TAG, "onCallMediaState() : no Conversation for ids = " + conversation.getCallIds().toString());
			else{
				Conversation oldConversation=conversations.get(conversationIndex);
				// When local SIP is not used and the stored media has nothing open, observers are
				// told the conversation is removed. It still stays in the list, with the new
				// state.
				if(!conversation.isLocalSipUsed() && !oldConversation.getMediaStatus().isAnyMediaUsed())
					notifyConversationRemoved(oldConversation, null);
				oldConversation.setCallStateAndLocalSipUsed(conversation.getCallState(), conversation.isLocalSipUsed());
				conversations.set(conversationIndex,oldConversation);
			}
		}else{
			OLog.getLogger().warn(TAG, "onCallMediaState() : item has no valid Id");
		}
	}


	@Override
	public void onRemoveParticipant(CallIdentifiers identifiers, List<Contact> list) {
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onRemoveParticipant(" + identifiers.toString() + "," + Arrays.toString(list.toArray()) + ")");

			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1)
				OLog.getLogger().error(TAG, "onRemoveParticipant() : no Conversation for ids = " + identifiers.toString());
			else{

				Conversation conversationModif=conversations.get(conversationIndex);
				// Releases the reference taken when the contact was added, then drops the contact
				// from the participants. The pending list is cleaned with the raw first contact,
				// not the resolved one.
				Contact contact=contactMgr.resolveContact(list.get(0));
				contact.removeRef();
				conversationModif.getContacts().remove(contact);
				conversations.set(conversationIndex, conversationModif);
				conversationModif.notifyOnParticipantListChanged(conversationModif.getContacts());
				conversationModif.removeParticipantFromHistoryLog(list);
				conversationModif.getPendingParticipants().remove(list.get(0));
			}
		}
		else{
			OLog.getLogger().warn(TAG, "onRemoveParticipant() : identifiers are not valid");
		}
	}

	@Override
	public void onAllParticipants(CallIdentifiers identifiers, List<Contact> list) {
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onAllParticipants(" + identifiers.toString() + "," + Arrays.toString(list.toArray()) + ")");
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1)
				OLog.getLogger().error(TAG, "onAllParticipants() : no Conversation for ids = " + identifiers.toString());
			else{
				Conversation conversationNew=conversations.get(conversationIndex);
				// Replaces the participant list as a whole. Unlike add and remove, this takes or
				// releases no references, resolves no contacts and sends no participant-change
				// notification.
				conversationNew.setContacts(list);
				conversations.set(conversationIndex, conversationNew);
			}
		}else{
			OLog.getLogger().warn(TAG, "onAllParticipants() : identifiers are not valid");
		}
	}

	@Override
	public void onCallMediaOpened(Conversation conversation) {
		if (conversation!= null && conversation.isValid()) {
			OLog.getLogger().verbose(TAG, "onCallMediaOpened(" + conversation.toString() + ")");
			int conversationIndex = getCommunicationHistoryIndex(conversation.getCallIds());
			// An unknown conversation is added and announced at once; notifyConversationAdded
			// clears its temporary flag.
			if(conversationIndex == -1){ //create new conversation
				OLog.getLogger().error(TAG, "onCallMediaOpened()New Conversation created for ids = " + conversation.getCallIds().toString());
				addConversation(conversation);
				notifyConversationAdded(conversation);
			}
			else{
				Conversation conversationMod=conversations.get(conversationIndex);
				conversationMod.setCallStateAndLocalSipUsed(conversation.getCallState(), conversation.isLocalSipUsed());
				conversations.set(conversationIndex, conversationMod);
				if(conversationMod.isTemporaryItem())
					notifyConversationAdded(conversationMod);
			}
		}else{
			OLog.getLogger().warn(TAG, "onCallMediaOpened() : item has no valid Id");
		}
	}

	@Override
	public void onUpdateParticipantInfo(CallIdentifiers identifiers,List<Contact> list) {
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onUpdateParticipantInfo(" + identifiers.toString() + "," + Arrays.toString(list.toArray()) + ")");
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1){
				OLog.getLogger().error(TAG, "onUpdateParticipantInfo() : no Conversation for ids = " + identifiers.toString());
			}
			else
			{
				Conversation conversation=conversations.get(conversationIndex);
				// Only the first contact is looked up. If it is a participant,
				// contactMgr.resolveContact is called with it and the result is not kept here, so
				// the effect depends on what resolveContact does to the shared contact.
				int index = conversation.getContacts().indexOf(list.get(0));
				if(index != -1){
					contactMgr.resolveContact(list.get(0));
				}
				else{
					OLog.getLogger().error(TAG, "onUpdateParticipantInfo() : no contact found.");
				}
				conversations.set(conversationIndex,conversation);
			}
		}else{
			OLog.getLogger().warn(TAG, "onUpdateParticipantInfo() : identifiers are not valid");
		}
	}

	// //////////////////////////////////////////////////////////

	@Override
	public void onNewCommunication(CallIdentifiers identifiers, String requestId) {
		// Binds the identifiers to the conversation prepared for requestId by startAudioCall or
		// openIMSession, or to a new one when nothing is pending. Nothing changes when a
		// conversation with these identifiers exists already.
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onNewCommunication(" + identifiers.toString() + ")");
			if(getCommunicationHistoryIndex(identifiers) == -1){
				Conversation pendingConversation=pendingConversations.get(requestId);
				if(pendingConversation == null){
					Conversation conversation=new Conversation();
					conversation.setCallIds(identifiers);
					addConversation(conversation);
				}
				else{
					pendingConversation.setCallIds(identifiers);
					addConversation(pendingConversation);
					// first IM
					MediaStatus mediaStatus=pendingConversation.getMediaStatus();
					// A pending IM-only session the user opened, with at least one participant, is
					// shown right away. Other pending kinds are added to the list without notice
					// here.
					if(mediaStatus.isIm()&& !mediaStatus.isPresentation()&& !mediaStatus.isAudio()&&!mediaStatus.isVideo() && pendingConversation.getContacts()!=null && pendingConversation.getContacts().size()>0 &&pendingConversation.isImSessionInitiator()){
						if(pendingConversation.isTemporaryItem())
							notifyConversationAdded(pendingConversation);
					}
					// Removed only after it has been added to conversations, so the conversation
					// is always held in one of the two collections.
					pendingConversations.remove(requestId);
				}
			}
			else
				OLog.getLogger().debug(TAG, "onNewCommunication() : already a Conversation for ids = " + identifiers.toString());
		}
		else
			OLog.getLogger().warn(TAG, "onNewCommunication() : identifiers are not valid");
	}//onNewCommunication

	@Override
	public void onCloseCommunication(CallIdentifiers identifiers) {
		if (identifiers!= null && identifiers.isValid()) {

			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1)
			{
				OLog.getLogger().verbose(TAG, "onCloseCommunication() : no Conversation for ids = " + identifiers.toString());
			}
			else{
				OLog.getLogger().verbose(TAG, "onCloseCommunication("+identifiers.toString()+")");
				Conversation conversationClosed = conversations.get(conversationIndex);
				// Marked RELEASED before observers are told, so they see the final state.
				conversationClosed.setCallStateAndLocalSipUsed(Conversation.CallState.RELEASED, true);
				notifyConversationRemoved(conversationClosed, null);
				// For a conference bound to a meeting, the meeting manager is told the meeting
				// changed.
				if(conversationClosed.isConference()&& !conversationClosed.getMeetingItemId().isEmpty()){
					MeetingItem meeting = conversationClosed.getMeetingItem();
					if (meeting != null) {
						OtcApplication.getMeetingMgr().onMeetingUpdated(meeting);
					}
				}
				// Releases the references taken in startAudioCall and onAddParticipant.
				for (Contact contact : conversationClosed.getContacts()) {
					contact.removeRef();
				}
				removeConversation(conversationIndex);
				// Closing an audio conversation unmutes the microphone and turns the loudspeaker
				// off, so the next call starts with default audio settings.
				if (conversationClosed.getMediaStatus().isAudio()) {
					// also unmute micro if needed
					OtcApplication.getSipMgr().muteMicro(false);
					OtcApplication.getSipMgr().loudSpeakerOff();
				}

			}
			OLog.getLogger().verbose("CommunicationMgr", "<c> audio communication closed");
			// Cleared even when no conversation matched, and whatever conversation closed, since
			// this single flag covers all conversations.
			audioConversationOngoing=false;
		}
		else{
			OLog.getLogger().warn(TAG, "onCloseCommunication() : identifiers are not valid");
		}
	}

	@Override
	public void onCloseInvitation(CallIdentifiers identifiers) {
		if (identifiers!= null && identifiers.isValid()){
			OLog.getLogger().verbose(TAG, "onCloseInvitation(" + identifiers.toString() + ")");
			if(getCommunicationHistoryIndex(identifiers) == -1)
			{
				OLog.getLogger().verbose(TAG, "onCloseInvitation() : no Conversation for ids = " + identifiers.toString());
			}
		}
		// Stops ringing for any identifiers, null or invalid included; the conversation itself
		// stays in the list.
		OtcApplication.getToneMgr().stopUserRingingNotification();
	}


	// //////////////////////////////////////////////////////////

	@Override
	public void onIMSessionCreated(CallIdentifiers identifiers, IMItem imItem, String requestId) {
		// Same binding as onNewCommunication, but the conversation also loses its pending flag,
		// and conference sessions are announced as well.
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onIMSessionCreated(" + identifiers.toString() + ")");
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			Conversation conversation;
			if(conversationIndex == -1){
				Conversation pendingConversation=pendingConversations.get(requestId);
				if(pendingConversation == null){
					conversation=new Conversation();
					conversation.setCallIds(identifiers);
					addConversation(conversation);
				}
				else{
					conversation=pendingConversation;
					pendingConversation.setCallIds(identifiers);
					addConversation(pendingConversation);
					//first IM
					MediaStatus mediaStatus=pendingConversation.getMediaStatus();
					// A conference IM is announced even without contacts, since meeting IM
					// sessions are opened without a participant list.
					if(((mediaStatus.isIm()&& !mediaStatus.isPresentation() && !mediaStatus.isAudio() &&!mediaStatus.isVideo() && pendingConversation.getContacts()!=null && pendingConversation.getContacts().size()>0&&pendingConversation.isImSessionInitiator())||pendingConversation.isConference()))
					{
						if(pendingConversation.isTemporaryItem())
							notifyConversationAdded(pendingConversation);
					}
					pendingConversations.remove(requestId);
				}
			}
			else{
				conversation= conversations.get(conversationIndex);
				//first IM
				MediaStatus mediaStatus=conversation.getMediaStatus();
				// Covers conversations already in the list, such as the temporary one
				// openIMSessionMultipleUsers adds directly; it is announced only while still
				// temporary.
				if(((mediaStatus.isIm()&& !mediaStatus.isPresentation() && !mediaStatus.isAudio() && !mediaStatus.isVideo() && conversation.getContacts()!=null&&conversation.getContacts().size()>0&&conversation.isImSessionInitiator())||conversation.isConference())&&conversation.isTemporaryItem())
				{
					notifyConversationAdded(conversation);
				}
			}
			// Clears the pending flag set by openIMSession on every path.
			conversation.setPending(false);
		}
		else{
			OLog.getLogger().warn(TAG, "onIMSessionCreated() : identifiers are not valid");
		}
	}


	@Override
	public void onIM(CallIdentifiers identifiers, IMItem imItem) {
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onIM(" + identifiers.toString() + ")");

			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			Conversation conversation;
			if(conversationIndex == -1){
				// A message for unknown identifiers creates a conversation for them instead of
				// being dropped.
				OLog.getLogger().warn(TAG, "onIM(" + identifiers.toString() + ") no existing conversation for this Id; => creating one");
				conversation=new Conversation();
				conversation.setCallIds(identifiers);
				addConversation(conversation);
			} else{
				conversation=conversations.get(conversationIndex);
			}


			// A message without a sender is ignored entirely, read flag included.
			if (imItem != null && imItem.getSender() != null) {
				// Marked unread first, then set back to read when the sender is the local user;
				// only messages from others raise onImReceived.
				conversation.setImRead(false);
				Contact contact=OtcApplication.getContactMgr().resolveContact(imItem.getSender());
				imItem.setSender(contact);
				// The sender is replaced by the resolved shared contact before the message is
				// logged.
				conversation.addHistoryLog(imItem);
				if(conversation.isTemporaryItem()){
					notifyConversationAdded(conversation);
				}
				if(!(imItem.getSender().equals(OtcApplication.getInstance().getUser_2())))
					notifyImReceived(conversation);
				if(imItem.getSender().equals(OtcApplication.getInstance().getUser_2()))
					conversation.setImRead(true);

			}
		}
		else{
			OLog.getLogger().warn(TAG, "onIM() : identifiers are not valid");
		}
	}

	@Override
	public void onUserTypingIm(CallIdentifiers identifiers, Contact contact,boolean isTyping) {

		// Typing indications for unknown conversations are dropped.
		int conversationIndex = getCommunicationHistoryIndex(identifiers);
		if(conversationIndex == -1)
		{
			OLog.getLogger().verbose(TAG, "onUserTypingIm() : no Conversation for ids = " + identifiers.toString());
			return;
		}

		Conversation conversation = conversations.get(conversationIndex);

		conversation.updateIsTyping(contact, isTyping);
	}

	/**
	 * Replies to getIMHistory arrive here and have no effect.
	 */
	@Override
	public void onAllIMS(List<IMItem> listIM, String requestId) {
	}




	// //////////////////////////////////////////////////////////
	// media
	@Override
	public void onMediaStatus(CallIdentifiers identifiers,MediaStatus mediaStatus) {

		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onMediaStatus(" + identifiers.toString() + "," + mediaStatus.toString() + ")");

			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1){
				OLog.getLogger().error(TAG, "onMediaStatus() : no Conversation for ids = " + identifiers.toString());
				return;
			}

			Conversation conversation = conversations.get(conversationIndex);
			// Replaces the media status as given, unlike the invitation and sharing callbacks,
			// which copy and amend it; observers are not notified.
			conversation.setMediaStatus(mediaStatus);
			conversations.set(conversationIndex,conversation);
		}
		else
		{
			OLog.getLogger().warn(TAG, "onMediaStatus() : identifiers are not valid");
		}
	}

	@Override
	public void onUpdateMedia(CallIdentifiers identifiers,
			MediaStatus mediaStatus, boolean isLocalSipUsed) {
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onUpdateMedia(" + identifiers.toString() + "," + mediaStatus + "," + (isLocalSipUsed ? "true" : "false") + ")");
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1){
				OLog.getLogger().error(TAG, "onUpdateMedia() : no Conversation for ids = " + identifiers.toString());
				return;
			}

			Conversation conversation = conversations.get(conversationIndex);
			// Unmutes the microphone when local SIP audio starts for this conversation, or when
			// audio goes from on to off; e.g. stored audio=true and new audio=false unmutes.
			if((isLocalSipUsed&& !conversation.isLocalSipUsed())||(conversation.getMediaStatus().isAudio()&&!mediaStatus.isAudio())){// First audio media opened or mute on speaker audio stream
				// also unmute micro if needed
				OtcApplication.getSipMgr().muteMicro(false);
			}
			// No local SIP and no media at all means the call has left this device. Observers are
			// told it was removed, but the conversation stays listed.
			if(!isLocalSipUsed && !mediaStatus.isAnyMediaUsed()){//Last audio media closed
				notifyConversationRemoved(conversation, null);
			}
			conversation.setCallStateAndLocalSipUsed(conversation.getCallState(), isLocalSipUsed);
			// Compares against the stored status, so it must run before setMediaStatus replaces it
			// below.
			if(conversation.getMediaStatus().isAudio() && !mediaStatus.isAudio())
				audioConversationOngoing=false;
			
			
			
			conversation.setMediaStatus(mediaStatus);
			conversations.set(conversationIndex,conversation);
		}
		else{
			OLog.getLogger().warn(TAG, "onUpdateMedia() : identifiers are not valid");
		}

	}

	@Override
	public void onSIPSessionConnected(CallIdentifiers identifiers, MediaStatus mediaStatus) {
		if (identifiers!= null && identifiers.isValid()) {
			OLog.getLogger().verbose(TAG, "onSIPSessionConnected(" + identifiers.toString() + "," + mediaStatus + ")");
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1){
				OLog.getLogger().error(TAG, "onSIPSessionConnected() : no Conversation for ids = " + identifiers.toString());
				return;
			}

			Conversation conversation = conversations.get(conversationIndex);
			// Unmutes only when local SIP was not already in use, i.e. on the first connection.
			if(!conversation.isLocalSipUsed())
				OtcApplication.getSipMgr().muteMicro(false);
			// A connected SIP session always puts the conversation in CONVERSATION with local SIP
			// in use.
			conversation.setCallStateAndLocalSipUsed(Conversation.CallState.CONVERSATION, true);
			conversation.setMediaStatus(mediaStatus);
			conversations.set(conversationIndex,conversation);
		}
		else{
			OLog.getLogger().warn(TAG, "onSIPSessionConnected() : identifiers are not valid");
		}
	}

	@Override
	public void onDialingFailure(String requestId, CallIdentifiers identifiers, String cause,String reason) {
		// callSubtype stays 0 except for INVALID_NUMBER and BUSY, which set 5. identifiers and
		// cause are dereferenced, so neither may be null.
		int callSubtype=0;
		OLog.getLogger().verbose(TAG, "onDialingFailure(CallId :" + identifiers.toString()+ "Cause: "+cause+"reason: "+reason+"reqId: "+requestId+")");
		StringBuilder errorMsg = new StringBuilder();
		boolean canRetry = false;
		// A conversation already listed for the failed call is removed, and its participant
		// references are released.
		int communicationsIndex = getCommunicationHistoryIndex(identifiers);
		Conversation conversationRemoved=null;
		if(communicationsIndex >=0)
		{
			conversationRemoved = getCommunicationHistoryIndex(communicationsIndex);
			removeConversation(communicationsIndex);
			for (Contact contact : conversationRemoved.getContacts()) {
				contact.removeRef();
			}
		}


		// The request may have failed before any identifiers arrived, so the pending entry is
		// dropped as well and its references released.
		Conversation pendingRemoved = pendingConversations.remove(requestId);
		if(pendingRemoved!=null) {
			for (Contact contact : pendingRemoved.getContacts()) {
				contact.removeRef();
			}
		}

		// Every dialing failure cancels any 3pcc state and restores the saved profile, including
		// failures of ordinary calls.
		cancel3pccMode2();


		// Observers learn of the removal before the failure text is built and sent.
		if(conversationRemoved!=null){
			notifyConversationRemoved(conversationRemoved,null);
		}
		// Maps the cause to a localized text; canRetry is true for service failure, timeout, line
		// limit and unknown causes. E.g. BUSY gives the busy text with canRetry false and subtype
		// 5.
		if (cause.equalsIgnoreCase("INVALID_NUMBER")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_invalid_number));
			callSubtype=5;
		} else if (cause.equalsIgnoreCase("SERVICE_FAILED")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_service_failed));
			canRetry = true;
		} else if (cause.equalsIgnoreCase("ABANDONED")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_abandoned));
		} else if (cause.equalsIgnoreCase("TIMEOUT_DUE_NO_RESPONSE_FROM_OPENTOUCH")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_timeout_due_to_no_response_from_opentouch));
			canRetry = true;
		} else if (cause.equalsIgnoreCase("MAX_LINES_NUMBER_REACHED")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_max_lines_number_reached));
			canRetry = true;
		} else if (cause.equalsIgnoreCase("CALLEE_CANNOT_BE_DETERMINED")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_callee_cannot_be_determined));
		} else if (cause.equalsIgnoreCase("CALLEE_NUMBER_NOT_DEFINED")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_callee_number_undefined));
		} else if (cause.equalsIgnoreCase("DEVICE_USED_ALREADY_IN_CONVERSATION")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_device_already_in_conversation));
		} else if (cause.equalsIgnoreCase("BUSY")) {
			errorMsg.append(OtcApplication.getInstance().getString(
					R.string.call_failure_line_busy));
			callSubtype=5;
		} else {
			// An unknown cause is shown raw; e.g. cause X and reason Y give "X Y" with canRetry
			// true.
			errorMsg.append(cause).append(" ").append(reason);
			canRetry = true;
		}
		
		notifyDialingFailure(identifiers, errorMsg.toString(), canRetry,callSubtype);
	}

	@Override
	public void onSipDialingInProgress(String requestId, String sessionId) {

		// Only the SIP session id is known at this point, and validity is judged on that alone.
		CallIdentifiers callIds = new CallIdentifiers();
		callIds.setSipSessionId(sessionId);


		if (callIds!= null && callIds.isValid()) {
			OLog.getLogger().verbose(TAG, "onSipDialingInProgress(" + callIds.toString() + ")");
			int conversationIndex = getCommunicationHistoryIndex(callIds);
			if(conversationIndex == -1){
				Conversation pendingConversation=pendingConversations.get(requestId);
				// The pending conversation moves into the list with audio media, CALLING state and
				// local SIP in use, then is announced.
				if(pendingConversation != null){//requestId exists
					pendingConversation.setCallIds(callIds);
					MediaStatus mediaStatus=new MediaStatus();
					mediaStatus.setAudio(true);
					pendingConversation.setMediaStatus(mediaStatus);
					pendingConversation.setCallStateAndLocalSipUsed(Conversation.CallState.CALLING,true);
					addConversation(pendingConversation);
					pendingConversations.remove(requestId);
					if (pendingConversation.isTemporaryItem())
						notifyConversationAdded(pendingConversation);
				}else{
					OLog.getLogger().error(TAG, "onSipDialingInProgress : no pending conversation for the requestId="+requestId +"!");
				}
			}
			else{
				// An existing conversation is set to CALLING, and audio is switched on in its
				// current MediaStatus object rather than in a copy.
				Conversation conversation=conversations.get(conversationIndex);
				conversation.setCallStateAndLocalSipUsed(Conversation.CallState.CALLING, true);
				conversations.set(conversationIndex, conversation);
				conversation.getMediaStatus().setAudio(true);
				if(conversation.isTemporaryItem())
					notifyConversationAdded(conversation);
			}
		}else{
			OLog.getLogger().warn(TAG, "onSipDialingInProgress() : identifiers are not valid");
		}

	}

	// /////////////////////////////////////////
	// documents and participant status

	@Override
	public void onDocumentUpdated(CallIdentifiers callIDs, Document document) {
		if (callIDs==null){
			OLog.getLogger().warn(TAG, "onDocumentUpdated() : identifiers null");
		}
		else if (callIDs.isValid()) {
			OLog.getLogger().verbose(TAG, "onDocumentUpdated(" + callIDs.toString() + "," + document.toString() + ")");

			int conversationIndex = getCommunicationHistoryIndex(callIDs);
			if(conversationIndex!=-1)
			{
				Conversation conversation=conversations.get(conversationIndex);

				// Changes the presentation model of the matching conversation only; observers are
				// not notified.
				conversation.getPresentation().updateDocument(document);
			}
			else
			{
				OLog.getLogger().warn(TAG, "onDocumentUpdated() : no Conversation associated !!!");
			}
		}
		else{
			OLog.getLogger().warn(TAG, "onDocumentUpdated() : identifiers are not valid : " + callIDs.toString());
		}
	}

	@Override
	public void onDocumentDeleted(CallIdentifiers callIDs, Document document) {
		if (callIDs==null){
			OLog.getLogger().warn(TAG, "onDocumentDeleted() : identifiers null");
		}
		else if (callIDs.isValid()) {
			OLog.getLogger().verbose(TAG, "onDocumentDeleted(" + callIDs.toString() + "," + document.toString() + ")");

			int conversationIndex = getCommunicationHistoryIndex(callIDs);
			if(conversationIndex != -1){
				Conversation conversation=conversations.get(conversationIndex);

				conversation.getPresentation().removeDocument(document);
			}
			else{
				OLog.getLogger().warn(TAG, "onDocumentDeleted() : no Conversation associated !!!");
			}
		}
		else{
			OLog.getLogger().warn(TAG, "onDocumentDeleted() : identifiers are not valid : " + callIDs.toString());
		}
	}

	@Override
	public void onParticipantStatus(CallIdentifiers callIDs, Contact contact,StatusInformation statusInfo) {
		if (callIDs==null){
			OLog.getLogger().warn(TAG, "onParticipantStatus() : identifiers null");
		}
		else if (callIDs.isValid()) {
			OLog.getLogger().verbose(TAG, "onParticipantStatus(" + callIDs.toString() + "," + contact.toString() + statusInfo.toString() +  ")");

			int conversationIndex = getCommunicationHistoryIndex(callIDs);
			if(conversationIndex != -1){
				Conversation conversation = conversations.get(conversationIndex);

				// The status is applied to the resolved shared contact, so every conversation
				// holding that contact sees the same instance.
				Contact contactResolved = contactMgr.resolveContact(contact);
				conversation.updateStatusInformation(contactResolved, statusInfo);
			}
			else{
				OLog.getLogger().warn(TAG, "onParticipantStatus() : no Conversation associated !!!");
			}
		}
		else{
			OLog.getLogger().warn(TAG, "onParticipantStatus() : identifiers are not valid : " + callIDs.toString());
		}
	}

	@Override
	public void onInformation(OnComMgInformation information) {
		// Applies meeting information: the meeting id becomes the call id, and lecture mode,
		// conference flag and subject are copied in.
		CallIdentifiers callIdentifiers = information.getCallIdentifiers();
		if (callIdentifiers == null) {
			OLog.getLogger().warn(TAG, "onInformation() : identifiers null");
		}
		else if (!callIdentifiers.isValid()) {
			OLog.getLogger().warn(TAG, "onInformation() : identifiers are not valid : " + callIdentifiers.toString());
		}
		else {
			int conversationIndex = getCommunicationHistoryIndex(callIdentifiers);
			if (conversationIndex != -1) {
				Conversation conversation = conversations.get(conversationIndex);
				// The owner is resolved through contactMgr but not stored on the conversation.
				contactMgr.resolveContact(information.getOwner());
				conversation.setMeetingItemId(callIdentifiers.getCallID());
				conversation.setLectureMode(information.getInformation().isLecture_mode());
				conversation.setConference(information.getInformation().isVcs_conference());
				conversation.setMeetingSubject(information.getInformation().getSubject());
				// If the meeting manager knows a meeting with this id, it is attached to the
				// conversation and reported to onMeetingDeleted, and the conversation is announced
				// if still temporary.
				MeetingItem meetingItem = OtcApplication.getMeetingMgr().findMeetingItemById(callIdentifiers.getCallID());
				if (meetingItem != null) {
					conversation.setMeetingItem(meetingItem);
					OtcApplication.getMeetingMgr().onMeetingDeleted(meetingItem);
					if (conversation.isTemporaryItem())
						notifyConversationAdded(conversation);
				}
			}
			else {
				OLog.getLogger().warn(TAG, "onInformation() : no Conversation associated to ids: " + callIdentifiers.toString());
			}
		}
	}

	public void onParticipantStatusUpdate(Contact contact,StatusInformation statusInfo) {

	}

	@Override
	public void onImSendingStatusListParticipant(CallIdentifiers identifiers, String requestId, List<Contact> contactList,List<Contact> offlineList, List<Contact> remoteList) {

		
		//ON met les participants partis dans les logs historics.
		
		int conversationIndex = getCommunicationHistoryIndex(identifiers);
		if (conversationIndex == -1) {
			OLog.getLogger().verbose(TAG, "onImSendingStatusListParticipant() : no Conversation for ids = " + identifiers.toString());
		} else {
			boolean up = false;
			Conversation conversation = conversations.get(conversationIndex);
			if (!offlineList.isEmpty()) {
				conversation.addOffLineParticipantToHistoryLog(contactMgr
						.resolveContactList(offlineList));
				up = true;
			}
			if (!remoteList.isEmpty()) {
				conversation.addNonOtParticipantToHistoryLog(contactMgr.resolveContactList(remoteList));
				up = true;
			}
			if (up) {
				notifyImReceived(conversation);
			}
		}

	}

	@Override
	public void onErrorOccured(MwError mwError) {
		// Only errors with a non-empty translated label reach observers, and they carry no call
		// identifiers.
		OLog.getLogger().error(TAG, "onErrorOccured: " + mwError.toString());
		String requestId = mwError.getRequestId();

		// forward error to the view
		if (!mwError.getTranslatedKeyLable().isEmpty())
			notifyConversationError(null, mwError.getTranslatedKeyLable(), "");
	}

	/**
	 * Observer identity is reference equality.
	 */
	@Override
	public boolean equals(OtcObserver item) {
		return this == item;
	}

	/**
	 * Returns the first conversation whose attached meeting item has this id, or null;
	 * conversations without a meeting item are skipped.
	 */
	public Conversation findConversationByMeetingItemId(String itemId) {
		for (Conversation item : conversations) {
			if (item.getMeetingItem() != null &&
			// It is a conference
			((item.getMeetingItem().getId()).equals(itemId))

			) {
				return item;
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////
	// user actions

	public void callVoiceMail() {
		// Goes through makeCall, so the active-call check and voicemail-player release apply.
		String voiceMailNumber = OtcApplication.getInstance().getUser_2().getVoiceMail();
		if (voiceMailNumber != null && !voiceMailNumber.isEmpty()) {
			OLog.getLogger().warn(TAG, "Call to Voice mail");
			makeCall(voiceMailNumber);
		}

		else{
			OLog.getLogger().warn(TAG, "No Voice Mail number configured, can't call Voice mail");
		}

	}

	public void makeCall(WallItem wallItem) {
		// Dials only when a number is found; resolvePhoneNumber has already reported an error for
		// multi-participant items.
		String phoneNumber = resolvePhoneNumber(wallItem);
		if (!StringsUtil.isNullOrEmpty(phoneNumber)) {
			makeCall(phoneNumber);
		}
	}

	private String resolvePhoneNumber(WallItem wallItem) {
		String phoneNumber = null;
		// Items with more than one participant are refused with a too_many_participants error and
		// yield null. Otherwise the first contact's phone number is used.
		if(!wallItem.isSingleParticipants()){
			notifyConversationError(null, OtcApplication.getInstance().getString(R.string.too_many_participants), "makeCall");
		}
		else if (wallItem != null&&wallItem.getContacts()!=null && !wallItem.getContacts().isEmpty()) {

			OLog.getLogger().verbose(TAG, "makeCall : id=" + wallItem.getId());


			//Resolve only first phone

			Contact contact = (Contact) wallItem.getContacts().get(0);
	
			phoneNumber = contact.getPhoneNumber();
		}
		return phoneNumber;
	}

	public void makeCall(String phoneNumber) {

		OLog.getLogger().debug(TAG, "makeCall(" + phoneNumber + ")");

		// Refuses when the native line is busy or a local SIP conversation is active; see
		// isThereAlreadyActiveAudioCall.
		if (isThereAlreadyActiveAudioCall()) {// Already one activeCallOngoing
			notifyConversationError(null, OtcApplication.getInstance().getString(R.string.already_in_conversation),"makeCall");
		}
		else {
			// A playing voicemail is released before dialing.
			if (OtcApplication.getVmPlayer() != null && OtcApplication.getVmPlayer().isPlaying())
				OtcApplication.getVmPlayer().release();
			startAudioCall(phoneNumber);
		}

	}

	/**
	 * dialFromSource is either a DestinationType or a String other number; call2Target is a
	 * WallItem or a number. Nothing happens when the target resolves to no number.
	 */
	public void make3pccCall(Object dialFromSource , Object call2Target) {

		OLog.getLogger().debug(TAG, "<from GUI><3pcc> make3PccCall( from '" + dialFromSource + "' to '" + call2Target + "' )");

		if(call2Target instanceof WallItem)
			threePccTargetNumber = resolvePhoneNumber((WallItem)call2Target);
		else if (call2Target instanceof String)
			threePccTargetNumber = (String)call2Target;
			
		if(!StringsUtil.isNullOrEmpty(threePccTargetNumber))//Stop api call if number is invalid
		{
			if(dialFromSource instanceof DestinationType) {
				this.dialFromDestination = (DestinationType) dialFromSource;
				// The tablet itself as source needs no routing change; clearing the target makes
				// the routing callbacks and the timeout ignore this attempt.
				if(dialFromDestination == DestinationType.TABLET ){
					// pas de changement de device
					makeCall(threePccTargetNumber); // basic call (not 3pcc)
					threePccTargetNumber = null;// stop 3pcc workflow ; nothing to
												// do after dialingInProgress
				}
				else if ( ! dialFromDestination.canDialFrom()) {
					OLog.getLogger().warn(TAG, "warning : dialfrom source is not a valid device type: " + dialFromDestination);
				}
				else {
					OLog.getLogger().debug(TAG, "<from GUI><3pcc> make3PccCall( from '" + dialFromDestination + "' to '" + threePccTargetNumber + "' )");
					applyDialFromProfile();
					// => scenario : callback onRoutingSuccess(), then onRoutingStateUpdate(), then finalize3pccCall2() => final callback onDialingInProgress...
				}
			}else if(dialFromSource instanceof String) {
				// A plain number as source uses the OTHER_NUMBER route with that number.
				dialFromOtherNumber = (String)dialFromSource;
				dialFromDestination = DestinationType.OTHER_NUMBER;
				OLog.getLogger().debug(TAG, "<from GUI><3pcc> make3PccCall( from '" + dialFromOtherNumber + "' to '" + threePccTargetNumber + "' )");
				applyDialFromProfile();
			}
		}
	}


	private void applyDialFromProfile() {

		RoutingMgr routeMgr = OtcApplication.getRoutingMgr();

		// Asks the middleware to enter dial-from mode; cancel3pccMode2 later asks it to leave.
		setDialFromMode(true); // => update mw (async);

		// save current routing profile before to change
		savedRoutingProfileName = OtcApplication.getRoutingMgr().getCurrentRoutingProfileName(); 

		// A copy of the current profile with the source route enabled and marked as dial-from; the
		// other number only matters for OTHER_NUMBER.
		RoutingProfile dialFromProfile = RoutingProfile.newCustomProfile(routeMgr.getCurrentProfile());
		dialFromProfile.setActivateRoute(dialFromDestination, true, dialFromOtherNumber);
		dialFromProfile.setDialFrom(dialFromDestination);
		// Keeps the request id so onRoutingSuccess can tell this request's reply from others.
		routingRequestId = routeMgr.applyCustomProfile(dialFromProfile);
		// async callback: onRoutingSuccess() => onRoutingStateUpdate() =>>
		// finalize3pccCall2()
	}

	/**
	 * Runs once the routing state matches the request. The call is posted 500 ms later. A 30 s
	 * guard cancels 3pcc mode if this same 3pcc call is still pending by then, meaning neither
	 * dialing progress nor a dialing failure arrived.
	 */
	private void finalize3pccCall2() {
		OLog.getLogger().debug(TAG, "<3pcc> finalize3pccCall(" + threePccTargetNumber + ")");

		// delay the call so that the new route can be applied first
		final Handler handler1 = new Handler();;
		handler1.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Reads threePccTargetNumber when it fires, not when posted, and still goes
				// through makeCall's active-call check.
				makeCall(threePccTargetNumber); // => final callback
				// onDialingInProgress
			}
		}, 500); // 0.5 seconds

		// timeout safe
		final Handler handler2 = new Handler();
		// Captured so the timeout can tell whether this 3pcc attempt has already ended.
		final int generation = threePccGeneration;
		handler2.postDelayed(new Runnable() {
			@Override
			public void run() {
				// E.g. generation 3 is captured; on3PccDialingInProgress raises it to 4, so the
				// timer finds 3 != 4 and does nothing.
				if(threePccTargetNumber!=null && generation == threePccGeneration) {
					OLog.getLogger().debug(TAG,"<3pcc> finalize3pccCall(" + threePccTargetNumber + ") ... after 30s timeout, on3PccDialingInProgress not received? => cancel 3pcc mode ");
					cancel3pccMode2();
				}
			} 
		}, 30000);      
	}

	private void cancel3pccMode2() {
		// Bumps the generation first so pending timeouts become inert, then clears the 3pcc fields
		// and restores the saved profile at most once.
		threePccGeneration++;
		threePccTargetNumber = null;
		dialFromOtherNumber = null;
		routingRequestId = null;
		if(savedRoutingProfileName !=null) {
			OLog.getLogger().debug(TAG, "<3pcc> cancel3pccMode() restore original routing Profile(" + savedRoutingProfileName + ")");
			OtcApplication.getRoutingMgr().setActiveProfile(savedRoutingProfileName);
			savedRoutingProfileName = null;
		}
		// Always asks the middleware to leave dial-from mode, even when no 3pcc call was in
		// progress.
		OtcApplication.getCommunicationMgr().setDialFromMode(false);
	}

	@Override
	public void on3PccDialingInProgress(String requestId, String callId,String srcDevice) {
		OLog.getLogger().verbose(TAG, "<3pcc> on3PccDialingInProgress(requestId" + requestId + " callId=" + callId +" dialingDevice=" + srcDevice + ") ... starting 3s timer for cancel3pccMode()");
		// The call has started from the chosen device, so dial-from mode and the custom profile
		// are undone at once.
		cancel3pccMode2();
	}

	// /////////////////////////////////////////
	// call control

	public void sendDtmf(CallIdentifiers ids, String tone) {
		// Does nothing when the ids are invalid, the tone is empty or no proxy is set.
		if (ids != null && ids.isValid()) {
			if (tone != null && !tone.isEmpty()) {
				if(communicationProxy!=null)
				communicationProxy.sendDtmf(ids.getCallID(), tone,ids.getSipSessionId(), "");
			}
		}
	}


private String toCanonicalNumber(String number){

	// Falls back to the number as given when no dialing rule is loaded or the rule rejects it, so
	// a call is still attempted.
	String phoneNE = null;
	
	if (OtcApplication.getInstance().getDialingRule() != null) {
		try
		{
			phoneNE = AlcNumberingRules.getInstance().makeCanonicalNumber(OtcApplication.getInstance().getDialingRule(),
					number, null, false);
		}
		catch (IllegalArgumentException e) { 
			// invalid number: recoverable exception
			phoneNE = number;
			OLog.getLogger().info(TAG, "createAudioCall can't make canonical number: " + number);
		}
	}
	else {
		phoneNE = number;
		OLog.getLogger().error(TAG, "numbering lib is not initialized !!!");
	}
	
	return phoneNE;
}
	
	private void startAudioCall(String phoneNE) {
		// An empty or null number only logs an error; without a proxy nothing happens either.
		if(TextUtils.isEmpty(phoneNE)){
			OLog.getLogger().error(TAG, "makeCall : no phone number !!");
		} else if (communicationProxy!= null) {
			
				// Builds the pending conversation that the dialing callbacks will look up by this
				// request id.
				String requestId = nextRequestId();
				Conversation conversation=new Conversation();
				Contact contact= new Contact();
				// The same canonical number goes onto the temporary contact and into
				// createAudioCall.
				String canonicalNumber = toCanonicalNumber(phoneNE);
			    contact.addOtPhoneNumber(canonicalNumber, PhoneType.WORK);
				// Reuses a stored contact when one matches; otherwise resolves the temporary one
				// into a shared contact.
				Contact contactInDb=contactMgr.getContact(contact);
				if(contactInDb==null)
					contactInDb=contactMgr.resolveContact(contact);
				// Balanced by removeRef in onCloseCommunication or onDialingFailure.
				contactInDb.addRef();
		        List<Contact> participants=new ArrayList<Contact>();
		        participants.add(contactInDb);
				conversation.setContacts(participants);
				Date beginDate= new Date();
				conversation.setBeginDate(beginDate);
				// Stored before the request is sent, so the reply callbacks can find it by
				// requestId.
				pendingConversations.put(requestId, conversation);
				communicationProxy.createAudioCall(requestId, canonicalNumber); 
				
			}
		}


	public void answerCall(Conversation c) {
		if(c!=null)
		{
			// Ringing and voicemail playback stop before the call is taken.
			OtcApplication.getToneMgr().stopUserRingingNotification();
			if (OtcApplication.getVmPlayer() != null && OtcApplication.getVmPlayer().isPlaying())
				OtcApplication.getVmPlayer().release();
			OLog.getLogger().verbose(TAG, "answerCall(" + c.toString() + ")");
			communicationProxy.takeCall(c.getCallIds());
		}else{
			OLog.getLogger().warn(TAG, "answerCall call item is null ");
		}
	}

	public void joinMeetingWithAudio(String meetingItemId) {
		// An empty meeting id is ignored.
		if(!meetingItemId.isEmpty()){
			OLog.getLogger().verbose(TAG, "joinMeetingWithAudio(" + meetingItemId + ")");
			communicationProxy.joinMeetingWithAudio(meetingItemId);
		}
		
	}



	public void endCall(Conversation c) {
		if (c != null) {
			OLog.getLogger().verbose(TAG, "endCall(" + c.toString() + ")");

			// feature divert to voice/decline/endcall depending on capabilities
			if (c.getCallState() == Conversation.CallState.INCOMING) {
				CommunicationCapabilities capabilities = c.getCapabilities();
				if (capabilities.isAbleToDivertToVoiceMail()) {
					redirectToVoiceMail(c);
				} else if (capabilities.isAbleToReject()) {
					declineCall(c);
				} else// When someone dialing let's the phone ringing on MW, just
						// cancels
				{

					communicationProxy.endCall(c.getCallIds());
				}
			} 
			else if(c.getCallState() == Conversation.CallState.DIALING){
				// Ends every DIALING or CALLING conversation through endDialingCalls, not just
				// this one.
				OtcApplication.getToneMgr().stopUserRingingNotification();
				endDialingCalls();
			}

			else {
				// Stops the ring tone while calling, then ends this call.
				if( c.getCallState() == Conversation.CallState.CALLING){
					OtcApplication.getToneMgr().stopUserRingingNotification();
				}
				communicationProxy.endCall(c.getCallIds());
			}

			if (!c.getMediaStatus().isIm()) {
				

			}
		}
	}


	public void declineCall(Conversation c) {
		if (c != null) {
			OLog.getLogger().verbose(TAG, "declineCall(" + c.toString() + ")");
			communicationProxy.declineCall(c.getCallIds());
		}
	}

	public void retrieveCall(Conversation c) {
		if (c != null) {
			OLog.getLogger().verbose(TAG, "retrieveCall(" + c.toString() + ")");
			// Blocked only by the native line; unlike makeCall, local SIP conversations are not
			// checked.
			if(nativePhoneCallState!=Conversation.CallState.IDLE){
				notifyConversationError(null, OtcApplication.getInstance().getString(R.string.already_in_conversation), "retrieveCall");
			}
			else{
				String requestId = nextRequestId();
				communicationProxy.retrieveCall(c.getCallIds(), requestId);
			}
		}
	}

	public void redirectToVoiceMail(Conversation c) {
		if (c != null) {
			OLog.getLogger().verbose(TAG, "redirectToVoiceMail(" + c.toString() + ")");
			communicationProxy.redirectToVoiceMail(c.getCallIds());
		}
	}



	public void switchDevice(Conversation conversation, String deviceType) {
		// Moves the call without the active-call check that getCall applies.
		communicationProxy.switchDevice(conversation.getCallIds(), deviceType);
	}


	public void getCall(Conversation conversation, String deviceType) {
		if (!isThereAlreadyActiveAudioCall()) {
			communicationProxy.switchDevice(conversation.getCallIds(),
					deviceType);
		} else {
			notifyConversationError(conversation.getCallIds(),
					OtcApplication.getInstance().getString(R.string.already_in_conversation), "getCall");
		}
	}

	public void redirect(Conversation conversation, String destination) {
		communicationProxy.redirect(conversation.getCallIds(), destination);
	}

	public void setDialFromMode(boolean isEnabled) {
		
		OLog.getLogger().verbose(TAG, "<3pcc> setDialFromMode(" + isEnabled + ")");
		// Uses a fresh request id; the reply is not tracked here.
		String requestId = nextRequestId();
		communicationProxy.setDialFromMode(isEnabled, requestId);

	}

	public void getIMHistory(WallItem wallItem) {
		// The wall item's id is sent as the call id; the reply arrives in onAllIMS.
		if(wallItem!=null&&!wallItem.getId().isEmpty()){

			OLog.getLogger().verbose(TAG, "getIMHistory : id=" + wallItem.getId());
			communicationProxy.getAllIMs(wallItem.getId());
		}
	}


	public void addParticipant(Conversation conversation, Contact contact) {
		if (conversation != null) {
			OLog.getLogger().verbose(TAG, "addParticipant(" + conversation + "," + contact + ")");
			OLog.getLogger().verbose(TAG, "addParticipant contact.phonenumber :" +contact.getOtPhoneNumbers());
			// A contact already listed or already pending is not invited again. Otherwise it stays
			// pending until onAddParticipant confirms it.
			if (!conversation.getContacts().contains(contact)&&!conversation.getPendingParticipants().contains(contact)) {
				conversation.getPendingParticipants().add(contact);
				// Invited on every medium the conversation has: audio by phone number, IM by user
				// id.
				if (conversation.getMediaStatus().isAudio()) {
					communicationProxy.addAudioParticipant(conversation.getCallIds(), contact.getPhoneNumber());
				}

				if (conversation.getMediaStatus().isIm()) {
							communicationProxy.addIMParticipant(conversation.getCallIds().getCallID(), contact.getOtUserid());
				}
				if (conversation.getMediaStatus().isVideo()) {
				}
			}
			else
				OLog.getLogger().info(TAG, "Participant already added: " + contact.toString());
		}
	}

	public void addAudioMedia(Conversation conversation) {
		if (conversation != null) {
			OLog.getLogger().verbose(TAG, "addAudioMedia(" + conversation);
			// Uses a fresh request id; the result arrives through the media callbacks.
			communicationProxy.addAudioMedia(conversation.getCallIds(), nextRequestId());
		}
	}

	public void addParticipants(Conversation conversation, List<?> items) {
		if (conversation != null) {
			OLog.getLogger().verbose(TAG, "addParticipants(" + conversation + "," + items + ")");
			// Items that are not Contact are skipped.
			for (Object item : items) {
				if (item instanceof Contact)
					addParticipant(conversation, (Contact) item);
			}
		}
	}

	// /////////////////////////////////////////
	// presentation

	public void deleteDocuments(Conversation conversation, List<Document> documents) {
		if (conversation != null) {
			// Only asks the middleware; documents are removed locally in onDocumentDeleted.
			communicationProxy.deleteDocuments(conversation.getCallIds(), documents);
		}
	}// deleteDocuments()

	// ///////////////////////////////////////

	public void openIMSession(List<Contact> participants) {
		// The first participant must have a user id. Later participants without one stay in the
		// conversation's contacts but are left out of the request.
		if(participants.size()==0||TextUtils.isEmpty(participants.get(0).getOtUserid()))
			OLog.getLogger().error(TAG, "openIMSessionMultipleUsers()  participantsUserId is empty");
		else{
			String requestId = nextRequestId();
			Conversation conversation=new Conversation();
			conversation.setContacts(participants);
			// Pending until onIMSessionCreated clears the flag.
			conversation.setPending(true);
			MediaStatus mediaStatus=new MediaStatus();
			mediaStatus.setIm(true);
			conversation.setMediaStatus(mediaStatus);
			conversation.setImSessionInitiator(true);
			pendingConversations.put(requestId, conversation);
			List<String> participantsUserId = new ArrayList<String>();
			for (Contact contact : participants) {
				if (!TextUtils.isEmpty(contact.getOtUserid())){
					participantsUserId.add(contact.getOtUserid());
				}
			}
			// E.g. three contacts of which one lacks a user id give two ids and a multiple-users
			// request; exactly one id gives a single-user request.
			if (participantsUserId.size() == 1) {
				OLog.getLogger().verbose(TAG,
						"openIMSession : userId=" + participantsUserId.get(0));
				communicationProxy.openIMSession(participantsUserId.get(0),
						requestId);
			}

			else {
				OLog.getLogger().verbose(
						TAG,
						"openIMSessionMultipleUsers()  participantsUserId="
								+ participantsUserId);
				communicationProxy.openIMSessionMultipleUsers(participantsUserId,
						requestId);
			}
		}
		
	}

	public void openIMSessionMultipleUsers(WallItem wallItem) {
		// wallItem must be a MeetingWallItem; any other type throws ClassCastException at the
		// casts below.
		String callId = wallItem.getId();
		if(TextUtils.isEmpty(callId))
			OLog.getLogger().error(TAG, "openIMSessionMultipleUsers()  callId is empty");
		else{
			OLog.getLogger().verbose(
					TAG,
					"openIMSessionMultipleUsers()  callId="
							+ callId);
			String requestId = nextRequestId();
			Conversation conversation=new Conversation();
			MediaStatus mediaStatus=new MediaStatus();
			mediaStatus.setIm(true);
			conversation.setMediaStatus(mediaStatus);
			conversation.setImSessionInitiator(true);
			conversation.setConference(true);
			conversation.setCallId(callId);
			conversation.setMeetingItemId(callId);
			conversation.setMeetingSubject(((MeetingWallItem)wallItem).getMeetingItem().getSubject());
			conversation.setMeetingItem(((MeetingWallItem)wallItem).getMeetingItem());
			// Added straight to conversations as temporary and not recorded in
			// pendingConversations, so onIMSessionCreated finds it by identifiers rather than by
			// request id.
			conversation.setTemporaryItem(true);
			addConversation(conversation);
			communicationProxy.openIMSessionMultipleUsers(callId,
					requestId);
		}
	}

	public void sendIM(Conversation item, String message) {
		if (item != null){
			OLog.getLogger().verbose(TAG, "sendIM(" + item.toString() + ", " + message + ")");
			// Only sends the message; it appears in the history when the middleware echoes it
			// through onIM.
			communicationProxy.sendIM(item.getId(), message);
		}
	}

	public void removeParticipant(Conversation item, Contact contact) {
		if (item != null){
			OLog.getLogger().verbose(TAG, "removeParticipant(" + item.toString()
					+ ", " + contact + ")");
			// Only asks the middleware; the local list changes when onRemoveParticipant arrives.
			// The mute and promote requests below follow the same pattern.
			communicationProxy.removeParticipant(item.getCallIds(),
					contact.getOtUserid());
		}
	}

	public void muteAll(Conversation item) {
		if (item != null) {
			OLog.getLogger().verbose(TAG, "muteAll(" + item.toString() + ")");
			communicationProxy.muteAll(item.getCallIds());
		}
	}

	public void unmuteAllParticipants(Conversation item) {
		if (item != null) {
			OLog.getLogger().verbose(TAG,
					"unmuteAllParticipants(" + item.toString() + ")");
			communicationProxy.unmuteAllParticipants(item.getCallIds());
		}
	}

	public void muteParticipant(Conversation item, Contact contact) {
		if (item != null){
			OLog.getLogger().verbose(TAG, "muteParticipant(" + item.toString()
					+ ", " + contact + ")");
			communicationProxy.muteParticipant(item.getCallIds(),
					contact.getOtUserid());
		}
	}

	public void unMuteParticipant(Conversation item, Contact contact) {
		if (item != null){
			OLog.getLogger().verbose(TAG, "muteParticipant(" + item.toString()
					+ ", " + contact + ")");
			communicationProxy.unMuteParticipant(item.getCallIds(),
					contact.getOtUserid());
		}
	}

	public void promoteToLeader(Conversation item, Contact contact) {
		if (item != null){
			OLog.getLogger().verbose(TAG, "promoteToLeader(" + item.toString()
					+ ", " + contact + ")");
			communicationProxy.promoteToLeader(item.getCallIds(),
					contact.getOtUserid());
		}
	}

	public void closeIMSession(Conversation conversation) {
		if (conversation != null){
			OLog.getLogger().verbose(TAG, "closeIMSession("
					+ conversation.toString() + ")");
			OtcApplication.getToneMgr().stopUserRingingNotification();
			// releaseConversation only notifies observers; the conversation stays in conversations
			// until a close callback removes it.
			communicationProxy.closeIMSession(conversation.getId());
			releaseConversation(conversation);
		}

	}

	// //////////////////////////////////////////
	// utils

	public int getCommunicationHistoryIndex(CallIdentifiers ids) {
		// Linear search with CallIdentifiers.equals; the first match wins, and -1 means none.
		for (int i = 0; i < conversations.size(); i++) {
			Conversation c = conversations.get(i);
			if (c != null && c.getCallIds().equals(ids))
				return i;
		}
		return -1;
	}

	/**
	 * Despite the name, returns the conversation at a position; an index outside the list throws.
	 */
	public Conversation getCommunicationHistoryIndex(int index) {
		return conversations.get(index);
	}

	private void releaseConversation(Conversation conversation) {
		// Notifies observers without removing the conversation from the list.
		notifyConversationRemoved(conversation, null);
	}


	
	/**
	 * For a conference, looks up its meeting by meeting item id, attaches the result (possibly
	 * null) and reports it to onMeetingDeleted.
	 */
	private void removeMeetingOfConversation(Conversation conversation) {
		if (conversation.isConference()) {
			String itemId = conversation.getMeetingItemId();
			MeetingItem meetingItem = OtcApplication.getMeetingMgr().findMeetingItemById(itemId);
			if (meetingItem != null) {
				OLog.getLogger().info(TAG, "deleteMeetingInWall" + meetingItem.getSubject());
				
				
				
			}
			
			conversation.setMeetingItem(meetingItem);
			OtcApplication.getMeetingMgr().onMeetingDeleted(meetingItem);
			
		}
	
	}

	// ///////////////////////////////////////////////
	// notify

	private void notifyDialingFailure(CallIdentifiers callIds, String errorText, boolean canRetry,int callSubtype) {
		// Every observer is cast to CommunicationMgrObserver, so registering another OtcObserver
		// type makes these notify methods throw ClassCastException.
		for (OtcObserver observer : getObservers()) {
			CommunicationMgrObserver communicationObserver = (CommunicationMgrObserver) observer;
			communicationObserver.showDialingFailure(callIds, errorText, canRetry,callSubtype);
		}
	}

	private void notifyConversationError(CallIdentifiers callIds,String errorText, String displayZone) {
		for (OtcObserver observer : getObservers()) {
			CommunicationMgrObserver communicationObserver = (CommunicationMgrObserver) observer;
			communicationObserver.onConversationError(callIds, errorText,displayZone);
		}
	}
	private void notifyImReceived(Conversation conversation){
		// Replaces each participant with its resolved instance before observers run, so they see
		// contactMgr's shared contacts.
		for(int i=0;i<conversation.getContacts().size();i++){
			conversation.getContacts().set(i, contactMgr.resolveContact(conversation.getContacts().get(i)));
		}
		
		for (OtcObserver observer : getObservers()) {
			CommunicationMgrObserver communicationObserver = (CommunicationMgrObserver) observer;
			communicationObserver.onImReceived(conversation);
		}
	}
	// ///////////////////////////////////////////////
	// (from) notify observers

	private void notifyConversationAdded(Conversation conversation) {
		OLog.getLogger().verbose(TAG,
				"notifyObserversOnConversationAdded("
						+ conversation.getCallIds().toString() + ")");
		
		// Clearing the flag before notifying is what stops the many isTemporaryItem checks from
		// announcing a conversation twice.
		conversation.setTemporaryItem(false);
		for (OtcObserver observer : getObservers()) {
			CommunicationMgrObserver communicationObserver = (CommunicationMgrObserver) observer;
			communicationObserver.onConversationAdded(conversation);
		}
	}

	private void notifyConversationRemoved(Conversation removed, Conversation replacement) {
		// The viewer stop and presentation clean-up run for every removal, whether or not
		// observers are told.
		if (removed.getAppSharing().isViewerStarted()) {
			// Stop application viewer
			removed.getAppSharing().stopViewer();
		}
		removed.getPresentation().clean();

		// A conference's meeting is reported updated so the meeting manager can show it again.
		if(removed.isConference() && removed.getMeetingItem() != null)
			OtcApplication.getMeetingMgr().onMeetingUpdated(removed.getMeetingItem());

		// Conversations never announced are not reported removed, so observers never receive a
		// removal without the matching addition.
		if (!removed.isTemporaryItem()) {
			OLog.getLogger()
					.verbose("CommunicationMgr",
							"notifyObserversOnConversationRemoved("
									+ removed.getCallIds().toString() + ")");

			for (OtcObserver observer : getObservers()) {
				CommunicationMgrObserver communicationObserver = (CommunicationMgrObserver) observer;
				communicationObserver.onConversationRemoved(removed,
						replacement);
			}
		} else {
			OLog.getLogger()
					.verbose("CommunicationMgr",
							"notifyObserversOnConversationRemoved("
									+ removed.getCallIds().toString()
									+ ") : no notification because conversation is temporary (not yet displayed)");
		}

	}

	// ////////////////////////////
	// model

	private String nextRequestId() {
		// E.g. the third request gets Otc_Android_Communication_Mgr3.
		sessionCounter++;
		return "Otc_Android_Communication_Mgr" + sessionCounter;
	}

	private void endDialingCalls() {
		// Ends every conversation in DIALING or CALLING state.
		for (int i = 0; i< conversations.size(); i++) {
			Conversation curConversation = conversations.get(i);

			Conversation.CallState state = curConversation.getCallState();
			if (state == Conversation.CallState.DIALING || state == Conversation.CallState.CALLING) {
				communicationProxy.endCall(curConversation.getCallIds());
			}
		}
	}

	public boolean isThereAlreadyActiveAudioCall() {
		// Any native line state other than IDLE counts as busy.
		if (nativePhoneCallState != Conversation.CallState.IDLE) {
			OLog.getLogger().verbose(TAG, "isThereAlreadyActiveAudioCall()=TRUE because nativePhoneCallState = " +nativePhoneCallState.toString());
			return true;
		}
		// loop in activeCallOnGoing to check if we have audio active
		for (int i = 0; i< conversations.size(); i++) {
			Conversation curConversation = conversations.get(i);
			Conversation.CallState state = curConversation.getCallState();

			// E.g. a HOLD call using local SIP counts as active, while one in UNKNOWN state does
			// not.
			if (curConversation.isLocalSipUsed() // active conversation with audio OR3PCC.
					&& state != Conversation.CallState.IDLE
					&& state != Conversation.CallState.RELEASED
					&& state != Conversation.CallState.UNKNOWN) {
				OLog.getLogger().verbose(TAG, "isThereAlreadyActiveAudioCall()=TRUE because Conversation "+curConversation.toShortString() +" isLocalSipUsed() && state = " +state.toString());
				return true;
			}
		}

		return false;
	}

	public void acceptConversation(Conversation conversation) {
		// Same as answerCall.
		answerCall(conversation);
	}

	public void declineConversation(Conversation conversation) {

		// feature divert to voice/decline/endcall depending on capabilities
		CommunicationCapabilities capabilities = conversation
				.getCapabilities();
		// Like endCall's incoming branch, but when neither divert nor reject is possible, audio
		// calls go to endCall and other conversations close their IM session.
		if (capabilities.isAbleToDivertToVoiceMail()) {
			redirectToVoiceMail(conversation);
		} else if (capabilities.isAbleToReject()) {
			declineCall(conversation);
		} else {
			if (capabilities.isAudioCall())
				endCall(conversation);
			else
				closeIMSession(conversation);
		}
	}

	public boolean isAudioConversationOngoing() {
		// Reflects the last invitation or close; see the field.
		return audioConversationOngoing;
	}

	// ////////////////////////////
	// presentation

	@Override
	public void onPageChanged(String callId, Document document) {
		OLog.getLogger().verbose(TAG, "onPageChanged(" + callId + "," + document + ")");
		// Presentation callbacks carry only a call id, so the lookup uses identifiers with the
		// other two fields empty.
		CallIdentifiers identifiers = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex(identifiers);
		if (conversationIndex != -1) {
			Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
			conversation.getPresentation().changePage(document);
			// Annotations for the new page are requested; they arrive through annotationAdded.
			getAnnotationsForPage(conversation, document,document.getCurPage());
		} else {
			OLog.getLogger().warn(TAG,"onPageChanged failed because there is no pending conversation !");
		}
	}

	@Override
	public void presentationStarted(String callId, Document document) {
		OLog.getLogger().verbose(TAG, "presentationStarted(" + callId + "," + document + ")");
		CallIdentifiers identifiers = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex(identifiers);
		if(conversationIndex != -1) {
			Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
			
			// Starts the local presentation, asks for the current page's annotations and announces
			// the conversation if still temporary.
			conversation.getPresentation().start(document);
			getAnnotationsForPage(conversation, document,document.getCurPage());
			if(conversation.isTemporaryItem())
				notifyConversationAdded (conversation);
		} else {
			OLog.getLogger().warn(TAG, "presentationStarted failed because there is no pending conversation !");
		}
	}

	@Override
	public void presentationStopped(String callId) {
		OLog.getLogger().verbose(TAG, "presentationStopped(" + callId + ")");
		CallIdentifiers identifiers = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex(identifiers);
		if(conversationIndex != -1) {
			Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
			conversation.getPresentation().stop();
		} else {
			OLog.getLogger().warn(TAG, "presentationStopped failed because there is no pending conversation !");
		}
	}

	public void acceptPresentation(Conversation conversation) {
		// Restarts locally with the current document when stopped; nothing is sent to the
		// middleware.
		if (!conversation.getPresentation().isStarted()) {
			// restart presentation
			conversation.getPresentation().start(conversation.getPresentation().getCurrentDoc());
		}
	}

	public void startPresentation(Conversation conversation, Document document) {
		if (conversation != null) {
			OLog.getLogger().verbose(TAG, "startPresentation(" + conversation.toString() + ")");
			presentationProxy.startPresentation(conversation.getCallIds(), document.getId());
		}
	}

	public void stopPresentation(Conversation conversation) {
		if (conversation != null) {
			OLog.getLogger().verbose(TAG, "stopPresentation(" + conversation.toString() + ")");
			presentationProxy.stopPresentation(conversation.getCallIds());
		}
	}

	/**
	 * Sent only when a document is shown, the page differs from the current one and does not
	 * exceed the page count; e.g. with 10 pages on page 3, 3 and 11 are skipped and 4 is sent.
	 */
	public void gotoPage(Conversation conversation, int pageNumber) {
		// check if page number is valid
		if (		conversation != null 
				&& 	( conversation.getPresentation() != null ) 
				&&	( conversation.getPresentation().getCurrentDoc() != null )
				&&	( conversation.getPresentation().getCurrentDoc().getCurPage() != pageNumber ) 
				&&	( pageNumber <= conversation.getPresentation().getCurrentDoc().getPages() )
				) {
			OLog.getLogger().verbose(TAG, "gotoPage(" + conversation.toString() + ")");
			presentationProxy.gotoPage(conversation.getCallIds(), conversation.getPresentation().getCurrentDoc().getId(), String.valueOf(pageNumber));
		}
	}

	public void getAnnotationsForPage(Conversation conversation,
			Document document, int pageNumber) {
		if (conversation != null) {
			OLog.getLogger().verbose(TAG,"getAnnotationsForPage(" + conversation.toString() + ")");
			// The page number is sent as a string; replies arrive through annotationAdded.
			presentationProxy.getAnnotationsForPage(conversation.getCallIds(), document.getId(), String.valueOf(pageNumber));
		}
	}

	public void showLaser(Conversation conversation) {
		// Sends the current document's laser pointer value for that document.
		if( conversation != null
			&& ( conversation.getPresentation() != null )
			& ( conversation.getPresentation().getCurrentDoc() != null ) ) {

			Document currentDoc = conversation.getPresentation().getCurrentDoc();
			OLog.getLogger().verbose(TAG, "showLaser( " + conversation.getCallIds() + " " + currentDoc.getId() + " " + currentDoc.getLaserPointer() + ")");
			presentationProxy.showLaser(conversation.getCallIds(), currentDoc.getId(), currentDoc.getLaserPointer());
		}
	}

	public void hideLaser(Conversation conversation) {
		if( conversation != null
			&& ( conversation.getPresentation() != null )
			& ( conversation.getPresentation().getCurrentDoc() != null ) ) {

			OLog.getLogger().verbose(TAG, "hideLaser(" + conversation.getCallIds() + ")");
			presentationProxy.hideLaser(conversation.getCallIds(), conversation.getPresentation().getCurrentDoc().getId());
		}
	}

	public void takeLaser(Conversation conversation) {
		if( conversation != null
			 && ( conversation.getPresentation() != null )
			 & ( conversation.getPresentation().getCurrentDoc() != null ) ) {

			OLog.getLogger().verbose(TAG, "takeLaser(" + conversation.getCallIds() + ")");
			presentationProxy.takeLaser(conversation.getCallIds(), conversation.getPresentation().getCurrentDoc().getId());
		}
	}

	public void releaseLaser(Conversation conversation) {
		if( conversation != null
			&& ( conversation.getPresentation() != null )
			& ( conversation.getPresentation().getCurrentDoc() != null ) ) {

			OLog.getLogger().verbose(TAG, "releaseLaser(" + conversation.getCallIds() + ")");
			presentationProxy.releaseLaser(conversation.getCallIds(), conversation.getPresentation().getCurrentDoc().getId());
		}
	}

	@Override
	public void annotationAdded(String callId, String sessionId,
			String docId, Annotation annotation)
	{
		OLog.getLogger().verbose(TAG, "annotationAdded(" + callId + ","+ docId + "," + annotation + ")" );
		// The docId is not compared; the annotation goes to whatever document is current.
		CallIdentifiers identifiers = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex(identifiers);
		if(conversationIndex != -1) {
			Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
			if (conversation.getPresentation().getCurrentDoc() != null) {
				conversation.getPresentation().getCurrentDoc().addAnnotation(annotation);
			}
		}
		else {
			OLog.getLogger().warn(TAG, "annotationAdded failed because there is no pending conversation !");
		}
	}

	@Override
	public void annotationRemoved(String callId, String sessionId,
			String docId, Annotation annotation) 
	{
		OLog.getLogger().verbose(TAG, "annotationRemoved(" + callId + ","+ docId + "," + annotation + ")" );
		CallIdentifiers identifiers = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex(identifiers);
		if(conversationIndex != -1) {
			Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
			if (conversation.getPresentation().getCurrentDoc() != null) {
				conversation.getPresentation().getCurrentDoc().removeAnnotation(annotation);
			}
		}
		else {
			OLog.getLogger().warn(TAG,"annotationRemoved failed because there is no pending conversation !");
		}
	}

	@Override
	public void annotationsCleared(String callId, String sessionId,
			String docId)
	{
		OLog.getLogger().verbose(TAG, "annotationsCleared(" + callId + "," + docId + ")" );
		CallIdentifiers identifiers = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex(identifiers);
		if(conversationIndex != -1) {
			Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
			if (conversation.getPresentation().getCurrentDoc() != null) {
				conversation.getPresentation().getCurrentDoc().clearAnnotations();
			}
		}
		else {
			OLog.getLogger().warn(TAG, "annotationsCleared failed because there is no pending conversation !");
		}
	}

	// ////////////////////////////
	// sharing

	@Override
	public void onSharingViewerSessionAvailable(String callID, String sessionID,
			String appName, Contact owner)
	{
		OLog.getLogger().verbose(TAG, "A viewer sharing session is available:\n" +
		"  \u00a4 callId: \""+callID+"\"\n" +
		"  \u00a4 sharing id: \""+sessionID+"\"\n" +
		"  \u00a4 shared application: \""+appName+"\"\n" +
		"  \u00a4 owner: \""+owner.getDisplayName()+"\"");
		// Only the call id is set, so validity here means the call id is valid.
		CallIdentifiers identifiers = new CallIdentifiers();
		identifiers.setCallID(callID);
		if(identifiers!= null && identifiers.isValid()){
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1)
				OLog.getLogger().warn(TAG, "A viewer sharing session is available, but there is no conversation linked to the call identifier :\""+callID+"\"");
			else{
				// Viewing starts before the owner, name and sharing flag are recorded on a copy of
				// the media status; the conversation is then announced if still temporary.
				sharingProxy.startViewing(callID, sessionID, nextRequestId());
				Conversation conversationNew=conversations.get(conversationIndex);
				conversationNew.getAppSharing().setOwner(owner);
				conversationNew.getAppSharing().setSharingName(appName);
				MediaStatus oldMediaStatus=conversationNew.getMediaStatus();
				MediaStatus mediaStatus=new MediaStatus(oldMediaStatus);
				mediaStatus.setAppSharing(true);
				conversationNew.setMediaStatus(mediaStatus);
				if(conversationNew.isTemporaryItem())
					notifyConversationAdded(conversationNew);
			}
		}
		else{
			OLog.getLogger().warn(TAG, "onSharingViewerSessionAvailable() : item has no valid Id");
		}
	}

	@Override
	public void onSharingViewerLegOpened(String callId, String sessionId,
			String vncUrl)
	{
		OLog.getLogger().verbose(TAG, "Viewer is opened:\n" +
		"  \u00a4 callId: \""+callId+"\"\n" +
		"  \u00a4 sharing id: \""+sessionId+"\"\n" +
		"  \u00a4 VNC URL to connect on: \""+vncUrl+"\"");
		CallIdentifiers identifiers = new CallIdentifiers();
		identifiers.setCallID(callId);
		if(identifiers!= null && identifiers.isValid()){
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1)
				OLog.getLogger().warn(TAG, "A viewer sharing session is available, but there is no conversation linked to the call identifier :\""+callId+"\"");
			else{
				Conversation conversationNew=conversations.get(conversationIndex);
				// Records the viewer URL and makes sure the sharing flag is set.
				conversationNew.getAppSharing().setMediaUrl(vncUrl);
				MediaStatus oldMediaStatus=conversationNew.getMediaStatus();
				MediaStatus mediaStatus=new MediaStatus(oldMediaStatus);
				mediaStatus.setAppSharing(true);
				conversationNew.setMediaStatus(mediaStatus);
			}
		}
		else{
			OLog.getLogger().warn(TAG, "onSharingViewerSessionAvailable() : item has no valid Id");
		}
	}

	@Override
	public void onSharingViewerLegClosed(String callId, String sessionId) {
		OLog.getLogger().verbose(TAG, "Viewer is closed:\n" +
		"  \u00a4 callId: \""+callId+"\"\n" +
		"  \u00a4 sharing id: \""+sessionId+"\"");
		CallIdentifiers identifiers = new CallIdentifiers();
		identifiers.setCallID(callId);
		if(identifiers!= null && identifiers.isValid()){
			int conversationIndex = getCommunicationHistoryIndex(identifiers);
			if(conversationIndex == -1)
				OLog.getLogger().warn(TAG, "A viewer sharing session is available, but there is no conversation linked to the call identifier :\""+callId+"\"");
			else{
				Conversation conversationNew=conversations.get(conversationIndex);
				MediaStatus oldMediaStatus=conversationNew.getMediaStatus();
				MediaStatus mediaStatus=new MediaStatus(oldMediaStatus);
				// Clears the sharing flag on a copy of the status, then stops the viewer.
				mediaStatus.setAppSharing(false);
				conversationNew.setMediaStatus(mediaStatus);
				conversationNew.getAppSharing().stopViewer();
			}
		}
		else{
			OLog.getLogger().warn(TAG, "onSharingViewerSessionAvailable() : item has no valid Id");
		}
	}

	public void annotatePage (Conversation conversation,
							  Document document,
							  Annotation annotation) 
	{
		if (conversation != null) {
			OLog.getLogger().verbose(TAG, "annotatePage(" + conversation.toString() + ")");
			// Uses the document's current page, not a page argument; erase and clear below do the
			// same.
			presentationProxy.annotatePage(conversation.getCallIds(), document.getId(),document.getCurPage(), annotation);
		}
	}

	public void eraseAnnotation (Conversation conversation,
								 Document document, 
								 Annotation annotation) 
	{
		if (conversation != null) {
			OLog.getLogger().verbose(TAG, "eraseAnnotation(" + conversation.toString() + ")");
			presentationProxy.eraseAnnotation(conversation.getCallIds(), document.getId(),document.getCurPage(), annotation);
		}
	}

	public void clearAnnotations(Conversation conversation, Document document){
		if (conversation != null) {
			OLog.getLogger().verbose(TAG, "annotatePage(" + conversation.toString() + ")");
			presentationProxy.clearAnnotations(conversation.getCallIds(), document.getId(), document.getCurPage());
		}
	}

	public void onWallLoaded() {
		
		// Announces every conversation still temporary; notifyConversationAdded clears the flag,
		// so a second call announces nothing new.
		for (Conversation conversation : conversations) {
			if(conversation.isTemporaryItem()){
				notifyConversationAdded(conversation);
			}
		}
		
	}


	@Override
	public void onLocalParticipantCapabilities(CallIdentifiers callIDs,LocalParticipantCapabilities cap) {

			if (callIDs==null){
				OLog.getLogger().warn(TAG, "onLocalParticipantCapabilities() : identifiers null");
			}
			else if (callIDs.isValid()) {
				OLog.getLogger().verbose(TAG, "onLocalParticipantCapabilities("+  callIDs + ", " + cap +")");
				// Capabilities go to the matching conversation; unknown identifiers only log.
				int conversationIndex = getCommunicationHistoryIndex(callIDs);
				if(conversationIndex != -1){
					Conversation conversation = conversations.get(conversationIndex);
					conversation.updateLocalParticipantCapabilities(cap);
				}
				else{
					OLog.getLogger().warn(TAG, "onLocalParticipantCapabilities() : no Conversation associated !!!");
				}
			}
			else{
				OLog.getLogger().warn(TAG, "onLocalParticipantCapabilities() : identifiers are not valid : " + callIDs.toString());
			}
	}
	
	public void setUserIsTyping(Conversation conversation, boolean isTyping) {
		if (conversation != null){
			OLog.getLogger().verbose(TAG, "setUserIsTyping(" + conversation.toString()
					+ ", " + isTyping + ")");
			// Only tells the middleware; remote typing state arrives through onUserTypingIm.
			communicationProxy.setUserIsTyping(conversation.getCallIds(),
					isTyping);
		}
	}

	// /////////////////////////////////////////
	// laser

	@Override
	public void onLaserShow(String callId, String docId, Contact owner, Annotation content) {
		OLog.getLogger().verbose(TAG, "<laser> onLaserShow(callId:" + callId + ", docId:"+ docId + ", owner:"+owner.getDisplayName()+", content:"+content+")");
		CallIdentifiers ids = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex (ids);
		if( conversationIndex != -1) {
			Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
			Document currentDoc = conversation.getPresentation().getCurrentDoc();
			// Applied only when docId equals the current document's id.
			if(		currentDoc != null  
					&&	docId.equals( currentDoc.getId())
					) {
				
				if( !docId.equals(currentDoc.getId()))
					OLog.getLogger().warn(TAG, "onLaserShow() warning :  docId doesn't match the current Document !");
	
				currentDoc.onLaserShow(owner,content);
			}
		}
		else {
			OLog.getLogger().warn(TAG, "onLaserShow() failed because there is no pending conversation !");
		}
	}

	@Override
	public void onLaserHide(String callId, String sessionId, Contact owner) {
		OLog.getLogger().verbose(TAG, "<laser> onLaserHide((callId:" + callId + ", docId:"+ sessionId + ", owner:"+owner.getDisplayName()+")");
		CallIdentifiers ids = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex (ids);
		if( conversationIndex != -1) {
				Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
				Document currentDoc = conversation.getPresentation().getCurrentDoc();
				// The sessionId argument is compared with the current document id, and the hide
				// applies only on a match.
				if(		currentDoc != null  
						&&	sessionId.equals( currentDoc.getId())
						) {
					
					if( !sessionId.equals(currentDoc.getId()))
						OLog.getLogger().warn(TAG, "onLaserHide() warning :  docId doesn't match the current Document !");
		
					currentDoc.onLaserHide(owner);
				}
			}
		else {
			OLog.getLogger().warn(TAG, "onLaserHide() failed because there is no pending conversation !");
		}
	}

	@Override
	public void onLaserTake(String callId, String sessionId, Contact owner) {
		OLog.getLogger().verbose(TAG, "<laser> onLaserTake(callId:" + callId + ", docId:"+ sessionId + ", owner:"+owner.getDisplayName()+")");
		CallIdentifiers ids = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex (ids);
		if( conversationIndex != -1) {
				Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
				Document currentDoc = conversation.getPresentation().getCurrentDoc();
				// Unlike show and hide, a mismatching id only logs a warning and the take still
				// applies; a short toast names the new holder.
				if(		currentDoc != null) {
					if( !sessionId.equals(currentDoc.getId()))
						OLog.getLogger().warn(TAG, "onLaserTake() warning :  docId doesn't match the current Document !");
					String name= owner.getDisplayName();
					Toast.makeText(OtcApplication.getInstance(), "Laser taken by "+name, Toast.LENGTH_SHORT).show();
					currentDoc.onLaserTake(owner);
				}
			}
		else {
			OLog.getLogger().warn(TAG, "onLaserTake() failed because there is no pending conversation !");
		}
	}

	@Override
	public void onLaserRelease(String callId, String sessionId, Contact owner) {
		OLog.getLogger().verbose(TAG, "<laser> onLaserRelease(callId:" + callId + ", docId:"+ sessionId + ", owner:"+owner.getDisplayName()+")");
		CallIdentifiers ids = new CallIdentifiers(callId, "","");
		int conversationIndex = getCommunicationHistoryIndex (ids);
		if( conversationIndex != -1) {
				Conversation conversation = getCommunicationHistoryIndex(conversationIndex);
				Document currentDoc = conversation.getPresentation().getCurrentDoc();
				if( currentDoc != null ) {
					if( !sessionId.equals(currentDoc.getId()))
						OLog.getLogger().warn(TAG, "onLaserRelease() warning :  docId doesn't match the current Document !");
					String name= owner.getDisplayName();
					Toast.makeText(OtcApplication.getInstance(), "Laser released by "+name, Toast.LENGTH_SHORT).show();
					currentDoc.onLaserRelease(owner);
				}
			}
		else {
			OLog.getLogger().warn(TAG, "onLaserRelease() failed because there is no pending conversation !");
		}
	}

	// /////////////////////////////////////////
	// phone call

	@Override
	public void onNativePhoneRinging() {
		// While ringing, new calls and retrievals are refused.
		nativePhoneCallState = Conversation.CallState.INCOMING;
	}

	@Override
	public void onNativePhoneOffhook() {
		// The native line is now in use, so its state blocks new calls until onNativePhoneIdle.
		nativePhoneCallState = Conversation.CallState.CONVERSATION;

		// loop in activeCallOnGoing and do appropriate mw holdCall()
		for (int i = 0; i< conversations.size(); i++) {
			Conversation curConversation = conversations.get(i);
			Conversation.CallState state = curConversation.getCallState();

			// Outgoing attempts are ended; every other conversation with audio is put on hold,
			// each hold with its own request id.
			if (state == Conversation.CallState.DIALING
					|| state == Conversation.CallState.CALLING) {
				communicationProxy.endCall(curConversation.getCallIds());
			} else {
				if (curConversation.getMediaStatus().isAudio()) {
					communicationProxy.holdCall(curConversation.getCallIds(),nextRequestId());
				}
			}
		}
	}

	@Override
	public void onNativePhoneIdle() {
		// Back to IDLE, so calls are allowed again.
		nativePhoneCallState = Conversation.CallState.IDLE;
		// loop in activeCallOnGoing and notify the conversations on hold again
		for (int i = 0; i< conversations.size(); i++) {
			Conversation curConversation = conversations.get(i);

			Conversation.CallState state = curConversation.getCallState();

			if (state == Conversation.CallState.HOLD
					|| state == Conversation.CallState.ACTIVE_HOLD) {
				// Re-announced even if already shown, since notifyConversationAdded has no
				// temporary check; the calls stay on hold.
				notifyConversationAdded(curConversation);
				// retrieveCall() initiated by user !
			}
		}
	}

	private void addConversation(Conversation conversation){
		// No duplicate check; callers look the identifiers up first.
		conversations.add(conversation);
		OLog.getLogger().verbose("CommunicationMgr", "<lc> addConversationToCommunicationItems(" + conversation.toShortString() + ") new size=" + conversations.size());
	}
	private void removeConversation(int index){
		// Shifts later entries down, so indices held by callers go stale.
		conversations.remove(index);
		OLog.getLogger().verbose("CommunicationMgr", "<lc> removeConversationFromCommunicationItems(" + index + ") new size=" + conversations.size());
	}

	public boolean isIMallowed() {
		return imAllowed;
	}

	public void setIsIMallowed(boolean isAllowed) {
		OLog.getLogger().info(TAG, "IM allowed is set to" + isAllowed);
		imAllowed = isAllowed;
	}

	// 3pcc support (dialFrom)



	@Override
	public void onRoutingSuccess(String requestId) {
		// Clearing routingRequestId is the signal onRoutingStateUpdate waits for; success replies
		// for other requests are ignored.
		if(routingRequestId!=null && routingRequestId.equals(requestId)) {
			routingRequestId = null;
			OLog.getLogger().verbose(TAG, "<3pcc> onRoutingSuccess(requestId="+requestId+") ... waiting for onRoutingStateUpdate() to make the call");
		}
		else {
			// this is not the callback linked to applyCustomProfile & dialFrom
			OLog.getLogger().verbose(TAG, "<3pcc> onRoutingSuccess(requestId="+requestId+") : not the3pcc requestId => do nothing");
		}
	}

	@Override
	public void onRoutingStateUpdate(RoutingState newState) {
		// Goes on only when a 3pcc target is set, the profile request has succeeded and a state
		// was received.
		if(threePccTargetNumber == null ) {
			OLog.getLogger().verbose(TAG, "<3pcc> onRoutingStateUpdate() : no pending 3pcc call => do nothing");
		}
		else if (routingRequestId != null) {
			OLog.getLogger().verbose(TAG, "<3pcc> onRoutingStateUpdate() : _3pccRoutingRequestid is not null => do nothing (this update is not linked with our request)");
		}
		else if (newState==null) {
			OLog.getLogger().verbose(TAG, "<3pcc> onRoutingStateUpdate(NULL) : do nothing");
		}
		else {
			String receivedOtherNumber = newState.getOtherNumber();
			DestinationType receivedDialFromDestination = newState.getDialFromDestination();

			// The reported dial-from device must equal ours, and for OTHER_NUMBER the number must
			// match too; e.g. OTHER_NUMBER with our number passes, with another number it does
			// not, and for a device only the type is compared.
			boolean call2TargetReady = (	(this.dialFromDestination == receivedDialFromDestination)
					&&
					(	(receivedDialFromDestination != DestinationType.OTHER_NUMBER)
							||
							(		(dialFromOtherNumber!= null)
									&&
									(dialFromOtherNumber.equals(receivedOtherNumber)))  ));

			if(call2TargetReady) {

				OLog.getLogger().verbose(TAG, "<3pcc> onRoutingStateUpdate("
						+ " dialFrom='"+receivedDialFromDestination+"'" 
						+" OtherNumber='"+receivedOtherNumber+"'"
						+" ) is OK => finalize3pccCall"
						);

				// Posts the call and starts the 30 s timeout.
				finalize3pccCall2();
			}
			else {
				OLog.getLogger().verbose(TAG, "<3pcc> onRoutingStateUpdate("
						+ " dialFrom='"+receivedDialFromDestination+"'"
						+" OtherNumber='"+receivedOtherNumber+"'"    
						+" ) doesn't match our request => do nothing"
						);

			}
		}
	}

	@Override
	public void onRoutingProfileError(RoutingError error) {
			OLog.getLogger().verbose(TAG, "<3pcc> onRoutingProfileError() " +error.toString() + ") => cancel 3pcc mode  ");
			// No request id is compared, so every routing profile error cancels the 3pcc state.
			cancel3pccMode2();
	}



	/**
	 * Profile updates are not used here; the 3pcc flow reacts to routing state updates instead.
	 */
	@Override
	public void onRoutingProfileUpdate(RoutingProfile newProfile) {
		// do nothing
}

	

}
