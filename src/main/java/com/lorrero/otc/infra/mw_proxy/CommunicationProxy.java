/*
 * Bridges native Java code and a JavaScript object named communicationManager that runs inside the
 * web view held by OTCDroidGap. Outgoing commands are built as JavaScript call strings and handed
 * to droidGap.sendJavascript, with string arguments passed through quoteJs or embedded as JSON
 * object literals. Incoming traffic arrives through mwEventCallback, which matches the event name
 * without regard to case, parses the first element of the body's "data" array with a parser class
 * and, when validation passes, calls a dispatch method. Each dispatch method posts one Runnable
 * per registered observer through OtcApplication.runOnUiThread and casts the observer to
 * CommunicationProxyObserver there. The constructor and proxyChanged both register the event names
 * with the current OTCDroidGap, so droidGap must be set before subscribeEvents runs.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.IMItem;
import com.lorrero.otc.infra.data_model.LocalParticipantCapabilities;
import com.lorrero.otc.infra.data_model.MediaStatus;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.mw_parser.OnAllIMsCommunicationItem;
import com.lorrero.otc.infra.mw_parser.OnComMgCallMedia;
import com.lorrero.otc.infra.mw_parser.OnComMgDialingFailure;
import com.lorrero.otc.infra.mw_parser.OnComMgDocumentDeleted;
import com.lorrero.otc.infra.mw_parser.OnComMgDocumentUpdated;
import com.lorrero.otc.infra.mw_parser.OnComMgIdentifiers;
import com.lorrero.otc.infra.mw_parser.OnComMgImSendingStatusListOfParticipants;
import com.lorrero.otc.infra.mw_parser.OnComMgInformation;
import com.lorrero.otc.infra.mw_parser.OnComMgLocalParticipantCapabilities;
import com.lorrero.otc.infra.mw_parser.OnComMgMediaStatus;
import com.lorrero.otc.infra.mw_parser.OnComMgParticipantStatus;
import com.lorrero.otc.infra.mw_parser.OnComMgUserTypingIm;
import com.lorrero.otc.infra.mw_parser.OnComMgxxxMediaInvitation;
import com.lorrero.otc.infra.mw_parser.OnComMgxxxParticipant;
import com.lorrero.otc.infra.mw_parser.OnErrorOccured;
import com.lorrero.otc.infra.mw_parser.OnIMCommunicationItem;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* 
 * CommunicationProxy
 * 
 * Facilitate the usage of communicationManager's javascript methods and MW event callback 
 */
public class CommunicationProxy extends OtcObservable implements ImwEventCallback {

    /* 
     * ************************* 
     *          CONSTANTS 
     * ************************* 
     */
    
    // used to identify the origin log file line
    final String TAG = "CommunicationProxy";
    
    /**
     * Module name passed to droidGap.subscribeEvent together with the event names; it matches the
     * communicationManager object that every outgoing script reaches through
     * window.OTCGap.getRoot().
     */
    static final String communicationManagerName = "communicationManager";
    
    // MW callback events
    private final String callMediaOpenedEvent           = "onComMg_callMediaOpened";
    /**
     * These strings must match the event names sent by the script side, ignoring case, because
     * mwEventCallback compares them with equalsIgnoreCase and subscribeEvents registers them as
     * they are written here.
     */
    private final String updateCallMediaStateEvent      = "onComMg_updateCallMediaState";
    private final String updateParticipantInfoEvent     = "onComMg_updateParticipantInfo";
    private final String addParticipantEvent            = "onComMg_addParticipant";
    private final String removeParticipantEvent         = "onComMg_removeParticipant";
    private final String closeCommunicationEvent        = "onComMg_closeCommunication";
    private final String audioMediaInvitationEvent      = "onComMg_audioMediaInvitation";
    private final String sipCallIdLinkageEvent          = "onComMg_sipCallIdLinkage";
    private final String closeInvitationEvent           = "onComMg_closeInvitation";
    private final String imSessionCreatedEvent          = "onComMg_IMSessionCreated";
    private final String userTypingImEvent              = "onComMg_onUserTypingIM";
    private final String imEvent                        = "onComMg_IM";
    private final String allImsEvent                    = "onComMg_AllIMs";
    private final String newCommunicationEvent          = "onComMg_newCommunication";
    private final String videoMediaInvitationEvent      = "onComMg_videoMediaInvitation";
    private final String allParticipantsEvent           = "onComMg_AllParticipants";
    private final String mediaStatusEvent               = "onComMg_MediaStatus";
    private final String updateMediaEvent               = "onComMg_updateMedia";
    private final String dialingFailureEvent            = "onComMg_dialingFailure";
    private final String closeSipSessionEvent           = "onComMg_closeSipSession";
    private final String sipSessionConnectedEvent       = "onComMg_sipSessionConnected";
    private final String documentUpdatedEvent           = "onComMg_documentUpdated";
    private final String documentDeletedEvent           = "onComMg_documentDeleted";
    private final String sipDialingInProgressEvent      = "onComMg_sipDialingInProgress";
    private final String participantStatusEvent         = "onComMg_participantStatus";
    /**
     * Used both in the subscription list and as the branch key for the IM sending status event,
     * whose parser splits contacts into online, offline and non-OT lists.
     */
    private final String imSendingStatusListParticipantsEvent = "onComMg_IMSendingStatusOfListParticipants";
    private final String documentAddedEvent             = "onComMg_documentAdded";
    private final String communicationInformationsEvent = "onComMg_communicationInformations";
    private final String threePccDialingInProgressEvent = "onComMg_3PccDialingInProgress";
    private final String errorOccurredEvent             = "onComMg_ErrorOccurred";
    private final String offlineImCountEvent            = "onComMg_offlineImCount";
    private final String localParticipantCapabilitiesEvent = "onComMg_localParticipantCapabilities";
    private final String nickname                       = "robin";
    
    
    /* 
     * ************************* 
     *     MEMBERS VARIABLES 
     * ************************* 
     */
 
    private OTCDroidGap droidGap;
    
    
    
    /* 
    * *************************** 
    * COMMUNICATION PROXY OBSERVER 
    * *************************** 
    */
 
   public interface CommunicationProxyObserver extends OtcObserver {
       // ----- media invitation events -----
       public void onAudioMediaInvitation(Conversation conversation);   
       /**
        * Video invitations are parsed by the same OnComMgxxxMediaInvitation class as audio
        * invitations; only the event name tells them apart, so observers get a Conversation of the
        * same shape in both callbacks.
        */
       public void onVideoMediaInvitation(Conversation conversation);
       // ----- communication creation events -----
       public void onNewCommunication(CallIdentifiers callIdentifiers, String requestId);
       
       // ----- call ids linkage -----
       public void onSipCallidLinkage(
               CallIdentifiers callIdentifiers);
       // ----- add participant -----
       public void onAddParticipant(CallIdentifiers callIdentifiers, List<Contact> newParticipants);
       // ----- communication media state -----
       public void onCallMediaState(Conversation conversation);
       // ----- remove participant -----
       public void onRemoveParticipant(
               CallIdentifiers callIdentifiers, List<Contact> removedParticipants);
       // ----- 3PCC dialing in progress -----
       public void on3PccDialingInProgress(String requestId, String callId, String dialingDevice);
       // ----- all participants -----
       public void onAllParticipants(CallIdentifiers callIdentifiers, List<Contact> allParticipants);
       // ----- call media opened -----
       public void onCallMediaOpened(Conversation conversation);
       // ----- update participant info -----
       public void onUpdateParticipantInfo(CallIdentifiers callIdentifiers, List<Contact> participants);
       // ----- communication informations -----
       public void onInformation(OnComMgInformation information);
       // ----- close communication -----
       public void onCloseCommunication(
               CallIdentifiers callIdentifiers);
       // ----- close invitation -----
       public void onCloseInvitation(
               CallIdentifiers callIdentifiers);
       // ----- IM Session Created -----
       public void onIMSessionCreated(CallIdentifiers callIdentifiers, IMItem imItem, String requestId);
       // ----- IM -----
       public void onIM(CallIdentifiers callIdentifiers, IMItem imItem);
       // ----- all IMs -----
       public void onAllIMS(List<IMItem> ims, String callId);
       // ----- update media -----
       public void onUpdateMedia(CallIdentifiers callIdentifiers, MediaStatus mediaStatus, boolean localSipUsed);
       // ----- SIP session connected -----
       public void onSIPSessionConnected(CallIdentifiers callIdentifiers, MediaStatus mediaStatus);
       // ----- media status -----
       public void onMediaStatus(CallIdentifiers callIdentifiers, MediaStatus mediaStatus);
       // ----- dialing failure -----
       public void onDialingFailure(String requestId, CallIdentifiers callIdentifiers, String cause, String reason);
       // ----- sip dialing in progress -----
       public void onSipDialingInProgress(String requestId, String sipSessionId);
       // ----- document updated -----
       public void onDocumentUpdated(CallIdentifiers callIdentifiers, Document document);
       // ----- document deleted -----
       public void onDocumentDeleted(CallIdentifiers callIdentifiers, Document document);
       // ----- participant status -----
       public void onParticipantStatus(CallIdentifiers callIdentifiers, Contact participant,
               StatusInformation statusInformation);
       // ----- local participant capabilities -----
       public void onLocalParticipantCapabilities(CallIdentifiers callIdentifiers, LocalParticipantCapabilities capabilities);
       // ----- IM sending status -----
       public void onImSendingStatusListParticipant(CallIdentifiers callIdentifiers, String requestId, List<Contact> onlineParticipants,
               List<Contact> offlineParticipants, List<Contact> nonOtUsers);
       // ----- Error occurred -----
       public void onErrorOccured(MwError error);
       // ----- User is typing -----
       public void onUserTypingIm(CallIdentifiers callIdentifiers,
               Contact participant, boolean isTyping);
       

   }
    
    
    
    /* 
     * ************************* 
     *     PUBLIC FUNCTIONS 
     * ************************* 
     */
    
    /** 
     * Constructor of CommunicationProxy receiving the OTCDroidGap as a parameter
     *  
     * @param gap The OTCDroidGap object
     */
    public CommunicationProxy(OTCDroidGap gap) {
        // Sets up the OtcObservable base, whose getObservers() list is what every dispatch method
        // below iterates.
        super();
        OLog.getLogger().verbose( TAG, "<lc> CommunicationProxy constructor");
        
        // Must be assigned before subscribeEvents, because that method calls
        // droidGap.subscribeEvent; reversing these steps would dereference a null droidGap.
        this.droidGap = gap;
         
        // internal initialization
        subscribeEvents();
        initHooks();
    }

    
    /**
     * Swaps in a new OTCDroidGap and registers the same event names and this callback with it, so
     * that later sendJavascript calls and incoming events go through the new bridge; nothing is
     * done here with the previous gap.
     */
    public void proxyChanged(OTCDroidGap gap) {
        this.droidGap = gap;
        
        // Repeats the constructor's order: droidGap is already replaced, so subscribeEvents
        // registers with the new bridge rather than the old one.
        subscribeEvents();
        initHooks();
    }
    
    
    // ####################################
    // ### CommunicationManager methods ###
    // ####################################
    
    
    public void openIMSession(String targetId, String subject) {
        // Sends three arguments: target id, an empty string literal and subject. For example,
        // targetId "u1" and subject "Hi" produce communicationManager.openIMSession("u1","","Hi");
        // with both strings escaped by quoteJs.
        String js = "window.OTCGap.getRoot().communicationManager.openIMSession"
                + "(" + quoteJs(targetId) + ","
                + "\"" + "" + "\","
                + quoteJs(subject) + ");";
        
        // Commands return nothing to the caller. Any outcome comes back later as an event through
        // mwEventCallback, such as onComMg_IMSessionCreated, which carries a requestId.
        droidGap.sendJavascript(TAG, js);
    }
    
    /**
     * This overload passes all participants as one quoted string in the second position, after an
     * empty string, with the subject third. The list overload below puts the array first and the
     * empty string second.
     */
    public void openIMSessionMultipleUsers(String participants, String subject) {
        String js = "window.OTCGap.getRoot().communicationManager.openIMSessionMultipleUsers"
                + "(\"" + "" + "\","
                + quoteJs(participants) + ","
                + quoteJs(subject) + ")";
        droidGap.sendJavascript(TAG, js);
    }
    
    /**
     * Builds a JavaScript array literal from the list. For example, ["a","b"] with subject "S"
     * gives openIMSessionMultipleUsers(["a", "b"],"","S"). An empty list gives [], and a null list
     * throws from size() before anything is sent.
     */
    public void openIMSessionMultipleUsers(List<String> participantsList, String subject) {
        
        String js = "window.OTCGap.getRoot().communicationManager.openIMSessionMultipleUsers(" + "[";
        
        // Each element is quoted on its own, and a comma is added only between elements, so the
        // last entry has no trailing separator.
        for (int i = 0; i < participantsList.size(); i++) {
            js += quoteJs(participantsList.get(i));
            if (i < (participantsList.size() - 1))
                js += ", ";
        }
        
        // Closes the array, then adds the empty string argument and the quoted subject as the last
        // two arguments.
        js += "]," + "\"" + "" + "\"," + quoteJs(subject) + ")";
        
        droidGap.sendJavascript(TAG, js);
    }
    
    /**
     * Packs the session id and text into one JSON object instead of separate string arguments. For
     * example, session "s1" and text "hi" yield
     * sendIM({"sessionId":"s1","message":"hi","onlyOnline":false,"param":""}).
     */
    public void sendIM(String sessionID, String text) {
        JSONObject content = new JSONObject();
        try {
            // With org.json, put with a null value removes the key, so a null sessionID or text
            // leaves that key out of the object instead of sending null.
            content.put("sessionId", sessionID);
            content.put("message", text);
            // The JSON object is embedded directly as a JavaScript object literal; line and
            // paragraph separators in the text are escaped when the script is built.
            content.put("onlyOnline", false);
            // onlyOnline is always false and param is always the empty string; callers cannot
            // change either.
            content.put("param", "");
        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'remoteParty' json structure !! (" + e.toString() + ")");
            return;
        }
        
        String js = "window.OTCGap.getRoot().communicationManager.sendIM(" + content.toString()
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029") + ")";
                
        droidGap.sendJavascript(TAG, js);
    }
    
    /**
     * Only the session id is sent; a null id becomes the string "null" through quoteJs rather than
     * a JavaScript null.
     */
    public void closeIMSession(String sessionId) {
        String js = "window.OTCGap.getRoot().communicationManager.closeIMSession("
                + quoteJs(sessionId) + ");";
        
        droidGap.sendJavascript(TAG, js);
    }    
    
    /**
     * Both ids are quoted separately, in the order session first, participant second.
     */
    public void addIMParticipant(String sessionId, String participantId) {
        String js = "window.OTCGap.getRoot().communicationManager.addIMParticipant("
                + quoteJs(sessionId) + ","
                + quoteJs(participantId) + ");";
        
        droidGap.sendJavascript(TAG, js);
    }
    
    /**
     * Requests history only. The messages arrive later as onComMg_AllIMs, which mwEventCallback
     * turns into dispatchAllIms with the callId taken from the event body.
     */
    public void getAllIMs(String callId) {
        String js = "window.OTCGap.getRoot().communicationManager.getAllIMs("
                + quoteJs(callId) + ");";
        
        droidGap.sendJavascript(TAG, js);
    }
    
    /**
     * Calls the same script function, joinMeetingWithAudio, as the joinMeetingWithAudio method
     * below. The only difference in the script text is the trailing semicolon.
     */
    public void joinMeetingAudioOnly(String sessionId) {
        String js = "window.OTCGap.getRoot().communicationManager.joinMeetingWithAudio("
                + quoteJs(sessionId) + ");";
        
        droidGap.sendJavascript(TAG, js);
    }

    /**
     * All four arguments are quoted, so localSipUsed reaches the script as a string such as "true"
     * rather than a boolean. For example, ("s1","true","5","") gives sendDTMF("s1","true","5","").
     */
    public void sendDtmf(String sessionId, String localSipUsed, String value, String param) {
                
        String js = "window.OTCGap.getRoot().communicationManager.sendDTMF("
                + quoteJs(sessionId) + ","
                + quoteJs(localSipUsed) + ","
                + quoteJs(value) + ","
                + quoteJs(param) + ")";
        droidGap.sendJavascript(TAG, js);
    }
    
    
    // ##################################
    // ### ImwEventCallback methods ###
    // ##################################

    @Override
    public void readyToSubscribeMwEvent() {

    }

    /**
     * Called for each subscribed event. It parses the body's "data" string as a JSON array, builds
     * a parser from element 0, and dispatches only when the branch's check passes. It returns OK
     * after any branch, including dropped or untreated events, and NO_RESULT only when a
     * JSONException occurs.
     */
    @Override
    public PluginResult mwEventCallback(String eventName, JSONObject eventBody) {
        PluginResult result;
        
        try {
            // Logs the full event body at info level before parsing, so malformed payloads can
            // still be seen in the log.
            OLog.getLogger().info(TAG, "<From MW>Event: " + eventName.toString() + " Body: " + eventBody.toString());
            // The body must have a "data" key holding JSON array text. If the key is missing or
            // the text is not an array, a JSONException sends control to the catch block and the
            // result is NO_RESULT.
            JSONArray data = new JSONArray(eventBody.getString("data"));

            // -- onComMg_audioMediaInvitation --
            if (eventName.equalsIgnoreCase(audioMediaInvitationEvent)) {
                // Only element 0 of data is read, here and in every branch. An empty array makes
                // getString(0) throw a JSONException, which ends in NO_RESULT.
                Conversation conversation = new OnComMgxxxMediaInvitation(new OtcJsonObject(data.getString(0))).getConversation();
                // A null conversation means the parser produced nothing, and the event is dropped
                // without a log entry.
                if (conversation != null) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + conversation.toString());
                    dispatchAudioMediaInvitation(conversation);
                }
            }

            // -- onComMg_sipCallIdLinkage --
            else if (eventName.equalsIgnoreCase(sipCallIdLinkageEvent)) {
                CallIdentifiers callIdentifiers = new OnComMgIdentifiers(new OtcJsonObject(data.getString(0))).getCallIdentifiers();
                // Identifiers that fail isValid() cause the event to be dropped with no log and no
                // dispatch, yet mwEventCallback still returns OK.
                if (callIdentifiers.isValid()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + callIdentifiers.toString());
                    dispatchSipCallIdLinkage(callIdentifiers);
                }
            }
            // -- onComMg_videoMediaInvitation --
            else if (eventName.equalsIgnoreCase(videoMediaInvitationEvent)) {
                // Same parsing and null check as the audio branch; only the dispatch target
                // differs.
                Conversation conversation = new OnComMgxxxMediaInvitation(new OtcJsonObject(data.getString(0))).getConversation();
                if (conversation != null) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + conversation.toString());
                    dispatchVideoMediaInvitation(conversation);
                }
            }
            // -- onComMg_newCommunication --
            else if (eventName.equalsIgnoreCase(newCommunicationEvent)) {
                // requestId is read from a second parse of the same first element. It is passed on
                // even when the identifiers parsed below come out invalid, but then nothing is
                // dispatched.
                String requestId = new OtcJsonObject(data.getString(0)).getString("requestId");
                CallIdentifiers callIdentifiers = new OnComMgIdentifiers(new OtcJsonObject(data.getString(0))).getCallIdentifiers();
                if (callIdentifiers.isValid()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + callIdentifiers.toString());
                    dispatchNewCommunication(callIdentifiers, requestId);
                }
            }

            // -- onComMg_closeCommunication --
            else if (eventName.equalsIgnoreCase(closeCommunicationEvent)) {
                // Close events pass only identifiers; an invalid set drops the close, so observers
                // would keep the call open.
                CallIdentifiers callIdentifiers = new OnComMgIdentifiers(new OtcJsonObject(data.getString(0))).getCallIdentifiers();
                if (callIdentifiers.isValid()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + callIdentifiers.toString());
                    dispatchCloseCommunication(callIdentifiers);
                }
            }

            // -- onComMg_closeSipSession --
            /* treated as a regular onComMg_closeCommunication */
            else if (eventName.equalsIgnoreCase(closeSipSessionEvent)) {
                // Handled exactly like onComMg_closeCommunication: observers receive
                // onCloseCommunication and cannot tell which of the two events caused it.
                CallIdentifiers callIdentifiers = new OnComMgIdentifiers(new OtcJsonObject(data.getString(0))).getCallIdentifiers();
                if (callIdentifiers.isValid()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + callIdentifiers.toString());
                    dispatchCloseCommunication(callIdentifiers);
                }
            }

            // -- onComMg_updateParticipantInfo --
            else if (eventName.equalsIgnoreCase(updateParticipantInfoEvent)) {
                // The participant parser supplies both the call identifiers and the contact list;
                // both getters are called again when dispatching rather than cached.
                OnComMgxxxParticipant onComMgxxxParticipant = new OnComMgxxxParticipant(new OtcJsonObject(data.getString(0)));
                // The event is skipped when the identifiers are invalid or the participant list is
                // empty, so observers never get onUpdateParticipantInfo with an empty list.
                if (onComMgxxxParticipant.getCallIdentifiers().isValid() && !onComMgxxxParticipant.getParticipants().isEmpty()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " updated participant : "
                            + Arrays.toString(onComMgxxxParticipant.getParticipants().toArray()));
                    dispatchUpdateParticipantInfo(onComMgxxxParticipant.getCallIdentifiers(), onComMgxxxParticipant.getParticipants());
                }
            }

            // -- onComMg_addParticipant --
            else if (eventName.equalsIgnoreCase(addParticipantEvent)) {
                // Uses the same parser class as the update, remove and all-participants branches;
                // only the dispatch target changes.
                OnComMgxxxParticipant onComMgMessage = new OnComMgxxxParticipant(new OtcJsonObject(data.getString(0)));
                if (onComMgMessage.getCallIdentifiers().isValid() && !onComMgMessage.getParticipants().isEmpty()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " new participant : "
                            + Arrays.toString(onComMgMessage.getParticipants().toArray()));
                    dispatchAddParticipant(onComMgMessage.getCallIdentifiers(), onComMgMessage.getParticipants());
                }
            }

            // -- onComMg_closeInvitation --                                 
            else if (eventName.equalsIgnoreCase(closeInvitationEvent)) {
                // An invitation closed before being answered reaches observers through
                // onCloseInvitation, which is separate from onCloseCommunication.
                CallIdentifiers callIdentifiers = new OnComMgIdentifiers(new OtcJsonObject(data.getString(0))).getCallIdentifiers();
                if (callIdentifiers.isValid()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + callIdentifiers.toString());
                    dispatchCloseInvitation(callIdentifiers);
                }
            }

            // -- onComMg_updateCallMediaState --                            
            else if (eventName.equalsIgnoreCase(updateCallMediaStateEvent)) {
                // OnComMgCallMedia is shared with the callMediaOpened branch below and yields a
                // Conversation, not bare identifiers.
                Conversation conversation = new OnComMgCallMedia(new OtcJsonObject(data.getString(0))).getConversation();
                if (conversation != null) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + conversation.toString());
                    dispatchCallMediaState(conversation);
                }
            }

            // -- onComMg_removeParticipant --
            else if (eventName.equalsIgnoreCase(removeParticipantEvent)) {
                // The parsed list is the set of removed participants; an empty list is dropped by
                // the check below.
                OnComMgxxxParticipant onComMgMessage = new OnComMgxxxParticipant(new OtcJsonObject(data.getString(0)));
                if (onComMgMessage.getCallIdentifiers().isValid() && !onComMgMessage.getParticipants().isEmpty()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " removed participant : "
                            + Arrays.toString(onComMgMessage.getParticipants().toArray()));
                    dispatchRemoveParticipant(onComMgMessage.getCallIdentifiers(), onComMgMessage.getParticipants());
                }
            }

            // -- onComMg_AllParticipants --
            else if (eventName.equalsIgnoreCase(allParticipantsEvent)) {
                // Because of the non-empty check, a roster with zero participants is never
                // forwarded, so observers keep their previous list in that case.
                OnComMgxxxParticipant onComMgMessage = new OnComMgxxxParticipant(new OtcJsonObject(data.getString(0)));
                if (onComMgMessage.getCallIdentifiers().isValid() && !onComMgMessage.getParticipants().isEmpty()) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " all participants : "
                            + Arrays.toString(onComMgMessage.getParticipants().toArray()));
                    dispatchAllParticipants(onComMgMessage.getCallIdentifiers(), onComMgMessage.getParticipants());
                }
            }
            // -- onComMg_callMediaOpened --
            else if (eventName.equalsIgnoreCase(callMediaOpenedEvent)) {
                // Same parser and null check as updateCallMediaState, but observers receive
                // onCallMediaOpened instead.
                Conversation conversation = new OnComMgCallMedia(new OtcJsonObject(data.getString(0))).getConversation();
                if (conversation != null) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + conversation.toString());
                    dispatchCallMediaOpened(conversation);
                }
            }
            // -- onComMg_IMSessionCreated --
            else if (eventName.equalsIgnoreCase(imSessionCreatedEvent)) {
                // requestId lets the observer match the new session to the openIMSession call that
                // asked for it; it is read from the same first element that the item parser reads.
                String requestId = new OtcJsonObject(data.getString(0)).getString("requestId");
                OnIMCommunicationItem item = new OnIMCommunicationItem(new OtcJsonObject(data.getString(0)));
                if (item != null) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + item.toString());
                    // Unlike most branches, this one does not call isValid() on the identifiers
                    // before dispatch.
                    dispatchImSessionCreated(item.getCallIdentifiers(), item.getIMItem(), requestId);
                }
            }
            // -- onComMg_IM --
            else if (eventName.equalsIgnoreCase(imEvent)) {
                OnIMCommunicationItem item = new OnIMCommunicationItem(new OtcJsonObject(data.getString(0)));
                if (item != null) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + item.toString());
                    dispatchIm(item.getCallIdentifiers(), item.getIMItem());
                }
            }
            // -- onComMg_AllIMS --
            else if (eventName.equalsIgnoreCase(allImsEvent)) {
                // The whole IM history for one call comes in a single event and is passed on as a
                // list.
                OnAllIMsCommunicationItem onAllIMsCommunicationItem = new OnAllIMsCommunicationItem(new OtcJsonObject(data.getString(0)));
                if (onAllIMsCommunicationItem != null) {
                    OLog.getLogger().verbose(TAG, "" + eventName + " item: " + onAllIMsCommunicationItem.toString());
                    // The call is identified by a plain callId string here rather than a
                    // CallIdentifiers object.
                    dispatchAllIms(onAllIMsCommunicationItem.getAllIMs(), onAllIMsCommunicationItem.getCallId());
                }
            }

            // -- onComMg_MediaStatus --
            else if (eventName.equalsIgnoreCase(mediaStatusEvent)) {
                // The media status parser is shared by the updateMedia and sipSessionConnected
                // branches below.
                OnComMgMediaStatus onComMgMediaStatus = new OnComMgMediaStatus(new OtcJsonObject(data.getString(0)));
                if (onComMgMediaStatus.getCallIdentifiers().isValid()) {
                    OLog.getLogger().verbose(TAG,
                            "" + eventName + ". Status is : " + onComMgMediaStatus.getMediaStatus().toString());
                    dispatchMediaStatus(onComMgMediaStatus.getCallIdentifiers(), onComMgMediaStatus.getMediaStatus());
                }
            }

            // -- onComMg_updateMedia --
            else if (eventName.equalsIgnoreCase(updateMediaEvent)) {
                OnComMgMediaStatus onComMgMediaStatus = new OnComMgMediaStatus(new OtcJsonObject(data.getString(0)));
                // The status is logged before the validity check, so it appears in the log even
                // when the event is then dropped.
                OLog.getLogger().verbose(TAG, "" + eventName + ". Status is : " + onComMgMediaStatus.getMediaStatus().toString());
                if (onComMgMediaStatus.getCallIdentifiers().isValid()) {
                    // Only this branch forwards getLocalSipUsed() together with the status.
                    dispatchUpdateMedia(onComMgMediaStatus.getCallIdentifiers(), 
                            onComMgMediaStatus.getMediaStatus(),
                            onComMgMediaStatus.getLocalSipUsed());
                }
            }
            // -- onComMg_dialingFailure --
            else if (eventName.equalsIgnoreCase(dialingFailureEvent)) {
                // Dispatched with no isValid() check, so observers receive the failure whatever
                // the parsed identifiers contain, together with requestId, cause and reason.
                OnComMgDialingFailure onComMgDialingFailure = new OnComMgDialingFailure(new OtcJsonObject(data.getString(0)));
                dispatchDialingFailure(onComMgDialingFailure.getRequestId(), onComMgDialingFailure.getCallIdentifiers(), 
                        onComMgDialingFailure.getCause(), onComMgDialingFailure.getReason());
            }
            // -- onComMg_sipDialingInProgress --
            else if (eventName.equalsIgnoreCase(sipDialingInProgressEvent)) {
                // The first element is parsed twice, once for each key; both values go to
                // observers without checks.
                dispatchSipDialingInProgress(new OtcJsonObject(data.getString(0)).getString("requestId"), 
                        new OtcJsonObject(data.getString(0)).getString("sipSessionId"));
            }
            // -- onComMg_3PccDialingInProgress --
            else if (eventName.equalsIgnoreCase(threePccDialingInProgressEvent)) {
                // Parses the same first element three times, for requestId, callId and
                // dialingDevice, and dispatches with no validation.
                dispatch3PccDialingInProgress(new OtcJsonObject(data.getString(0)).getString("requestId"), 
                        new OtcJsonObject(data.getString(0)).getString("callId"), 
                        new OtcJsonObject(data.getString(0)).getString("dialingDevice"));                
            }
            // -- onComMg_documentUpdated --
            else if (eventName.equalsIgnoreCase(documentUpdatedEvent)) {
                // Document events dispatch with no identifier check; getIds() supplies the call
                // identifiers.
                OnComMgDocumentUpdated onComMgDocumentUpdated = new OnComMgDocumentUpdated(new OtcJsonObject(data.getString(0)));
                dispatchDocumentUpdated(onComMgDocumentUpdated.getIds(), onComMgDocumentUpdated.getDocument());             
            }
            // -- onComMg_documentDeleted --
            else if (eventName.equalsIgnoreCase(documentDeletedEvent)) {
                // Handled like documentUpdated: one Document per event, with no validity gate.
                OnComMgDocumentDeleted onComMgDocumentDeleted = new OnComMgDocumentDeleted(new OtcJsonObject(data.getString(0)));
                dispatchDocumentDeleted(onComMgDocumentDeleted.getIds(), onComMgDocumentDeleted.getDocument());                
            }
            // -- onComMg_sipSessionConnected --
            else if (eventName.equalsIgnoreCase(sipSessionConnectedEvent)) {
                // Dispatched only when the identifiers are valid, and unlike mediaStatus it writes
                // nothing to the log.
                OnComMgMediaStatus onComMgMediaStatus = new OnComMgMediaStatus(new OtcJsonObject(data.getString(0)));
                if (onComMgMediaStatus.getCallIdentifiers().isValid()) {
                    dispatchSipSessionConnected(onComMgMediaStatus.getCallIdentifiers(), onComMgMediaStatus.getMediaStatus());   
                }
            }
            // -- onComMg_communicationInformations --
            else if (eventName.equalsIgnoreCase(communicationInformationsEvent)) {
                // The identifiers are checked, but observers receive the whole parsed
                // OnComMgInformation object rather than separate fields.
                OnComMgInformation onComMgInformation = new OnComMgInformation(new OtcJsonObject(data.getString(0)));
                if (onComMgInformation.getCallIdentifiers().isValid()) {
                    dispatchInformation(onComMgInformation.getInformation());
                }
            }
            // -- onComMg_participantStatus --
            else if (eventName.equalsIgnoreCase(participantStatusEvent)) {
                // One participant and its status information per event, gated on valid call
                // identifiers.
                OnComMgParticipantStatus onComMgParticipantStatus = new OnComMgParticipantStatus(new OtcJsonObject(data.getString(0)));
                if (onComMgParticipantStatus.getCallIdentifiers().isValid()) {
                    dispatchParticipantStatus(
                            onComMgParticipantStatus.getCallIdentifiers(), 
                            onComMgParticipantStatus.getParticipant(), 
                            onComMgParticipantStatus.getStatusInformation());
                }
            }
            // -- onComMg_localParticipantCapabilities --
            else if (eventName.equalsIgnoreCase(localParticipantCapabilitiesEvent)) {
                // Capabilities are forwarded only for valid identifiers, paired with those
                // identifiers so observers can tell which call they belong to.
                OnComMgLocalParticipantCapabilities onComMgLocalParticipantCapabilities = new OnComMgLocalParticipantCapabilities(new OtcJsonObject(data.getString(0)));
                if (onComMgLocalParticipantCapabilities.getCallIdentifiers().isValid()) {
                    dispatchLocalParticipantCapabilities(
                            onComMgLocalParticipantCapabilities.getCallIdentifiers(), 
                            onComMgLocalParticipantCapabilities.getLocalParticipantCapabilities());
                }
            }
            // -- onComMg_IMSendingStatusOfListParticipants --
            else if (eventName.equalsIgnoreCase(imSendingStatusListParticipantsEvent)) {
                // The validity check uses getIds(); the three contact lists and requestId are
                // passed on as the parser returns them.
                OnComMgImSendingStatusListOfParticipants onComMgImSendingStatusListOfParticipants = new OnComMgImSendingStatusListOfParticipants(new OtcJsonObject(data.getString(0)));
                if (onComMgImSendingStatusListOfParticipants.getIds().isValid()) {
                    dispatchImSendingStatusListParticipant(
                            onComMgImSendingStatusListOfParticipants.getIds(), 
                            onComMgImSendingStatusListOfParticipants.getRequestId(), 
                            onComMgImSendingStatusListOfParticipants.getOnLineContacts(),  
                            onComMgImSendingStatusListOfParticipants.getOffLineContacts(),
                            onComMgImSendingStatusListOfParticipants.getNonOtContacts());
                }
            }
            // -- onComMg_ErrorOccurred --
            else if (eventName.equalsIgnoreCase(errorOccurredEvent)) {
                // Errors are dispatched unconditionally, since this branch has no identifiers to
                // check.
                OnErrorOccured onErrorOccured = new OnErrorOccured(new OtcJsonObject(data.getString(0)));
                dispatchErrorOccured(onErrorOccured.getError());
            }
            // -- onComMg_onUserTypingIM --
            else if (eventName.equalsIgnoreCase(userTypingImEvent)) {      
                // The typing flag is forwarded as a boolean together with the participant, for
                // valid identifiers only.
                OnComMgUserTypingIm onComMgUserTypingIm = new OnComMgUserTypingIm(new OtcJsonObject(data.getString(0)));
                if (onComMgUserTypingIm.getCallIdentifiers().isValid()) {
                    dispatchUserTypingIm(
                            onComMgUserTypingIm.getCallIdentifiers(), 
                            onComMgUserTypingIm.getParticipant(), 
                            onComMgUserTypingIm.getIsTyping());
                }                
            }
            // -- Untreated events --
            else {
                // Subscribed names with no branch above, such as onComMg_documentAdded and
                // onComMg_offlineImCount, end up here and are only logged at debug level.
                OLog.getLogger().debug(TAG, "OTCDroidGap - Untreated Event: " + eventName.toString());
            }
            // OK is returned for dispatched, dropped and untreated events alike; the script side
            // cannot tell from this result whether observers were notified.
            result = new PluginResult(PluginResult.Status.OK, "");
        } catch (JSONException ex) {
            // Parse failures are logged through java.util.logging under OTCDroidGap's class name,
            // not through OLog with TAG.
            Logger.getLogger(OTCDroidGap.class.getName()).log(Level.SEVERE, null, ex);
            // NO_RESULT marks only a JSON parse failure. Other runtime exceptions thrown by the
            // parsers are not caught here.
            result = new PluginResult(PluginResult.Status.NO_RESULT, "");
        }

        return result;
    }

    /**
     * Only the event name is logged; the body is ignored and OK is always returned.
     */
    @Override
    public PluginResult mwMessageCallback(String eventName, JSONObject eventBody) {
        PluginResult result;

        OLog.getLogger().verbose(TAG, "dispatchJSEvent: " + eventName.toString());
        
        result = new PluginResult(PluginResult.Status.OK, "");        
        return result;
    }           
    
    
    /* 
     * ************************* 
     *     PRIVATE FUNCTIONS 
     * ************************* 
     */
   
    /**
     *  Subscribe to wanted MW events
     */
    private void subscribeEvents() {
        
        // events we are currently interested in
        String[] events = new String[]{callMediaOpenedEvent, 
                                       updateCallMediaStateEvent, 
                                       updateParticipantInfoEvent, 
                                       addParticipantEvent,
                                       removeParticipantEvent,
                                       closeCommunicationEvent,
                                       audioMediaInvitationEvent,
                                       closeInvitationEvent,
                                       imSessionCreatedEvent,
                                       imEvent,
                                       allImsEvent,
                                       allParticipantsEvent,
                                       mediaStatusEvent,
                                       updateMediaEvent,
                                       videoMediaInvitationEvent,
                                       sipSessionConnectedEvent,
                                       sipCallIdLinkageEvent,
                                       closeSipSessionEvent,
                                       dialingFailureEvent,
                                       documentAddedEvent,
                                       documentUpdatedEvent,
                                       documentDeletedEvent,
                                       communicationInformationsEvent,
                                       participantStatusEvent,
                                       sipDialingInProgressEvent,
                                       threePccDialingInProgressEvent,
                                       errorOccurredEvent,
                                       offlineImCountEvent,
                                       newCommunicationEvent,
                                       participantStatusEvent,
                                       userTypingImEvent,
                                       imSendingStatusListParticipantsEvent,
                                       localParticipantCapabilitiesEvent
                                       
                                   };
        
        // Every name in the array is joined into one debug line, so the log shows exactly what was
        // requested from droidGap.
        OLog.getLogger().debug( TAG, "Request subscribeEvent : " + TextUtils.join(", ", events));
        // Passing this as the callback is what routes events to mwEventCallback. A new event needs
        // both an entry in this array and a branch there: a name left out here is never requested
        // from droidGap, and a name without a branch falls to the untreated log.
        droidGap.subscribeEvent(communicationManagerName, events, this);
    }
    
    /**
     * Its body is empty; the constructor and proxyChanged call it after subscribeEvents.
     */
    private void initHooks() {

    }

    /**
     * Builds a JavaScript string literal holding the given value
     */
    private static String quoteJs(String value) {
        // JSONObject.quote wraps the value in double quotes and escapes quotes and backslashes.
        // U+2028 and U+2029 are then written as escape sequences, because older JavaScript treats
        // them as line breaks inside a string literal. A null value goes through String.valueOf
        // and becomes "null" in quotes; for example, a"b becomes "a\"b".
        return JSONObject.quote(String.valueOf(value))
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Sends a remoteParty object and the quoted callMode. For example, "1234" with mode "M" gives
     * createAudioCall({"target":"NUMBER_TO_CALL","numberToCall":"1234"},"M" ).
     */
    public void createAudioCall(final String callMode, final String numberToCall) {
        OLog.getLogger().debug(TAG, "createAudioCall(" + numberToCall + ")");

        // A null or empty number only logs an error; no script is sent and the caller is not told.
        if ((numberToCall == null) || (numberToCall.isEmpty())) {
            OLog.getLogger().error(TAG, "numberToCall is empty !!");
        } else {

            // Build remoteParty json structure
            JSONObject remoteParty = new JSONObject();
            try {
                // The literal "NUMBER_TO_CALL" is the target tag; the same object shape is built
                // in addAudioParticipant.
                remoteParty.put("target", "NUMBER_TO_CALL");
                remoteParty.put("numberToCall", numberToCall);
            } catch (JSONException e) {
                OLog.getLogger().error(TAG, "problem while building 'remoteParty' json structure !! (" + e.toString() + ")");
                return;
            }

            // Send createAudioCall to MW
            String js = "window.OTCGap.getRoot().communicationManager.createAudioCall(" + remoteParty.toString() + ",";

            // callMode goes through quoteJs, so a null mode arrives as the string "null".
            js += quoteJs(callMode) + " )";
            droidGap.sendJavascript(TAG, js);
        }
    }    
    
    /**
     * Same script function as joinMeetingAudioOnly, without the trailing semicolon.
     */
    public void joinMeetingWithAudio(final String sessionId) {
        
        String js = "window.OTCGap.getRoot().communicationManager.joinMeetingWithAudio(" + quoteJs(sessionId) + ")";

        droidGap.sendJavascript(TAG, js);
    }

    /**
     * Only each document's id is collected into the array. An empty list still sends a call with
     * an empty listFiles array, and a null list throws before anything is sent.
     */
    public void deleteDocuments(CallIdentifiers callIdentifiers, List<Document> documentIds) {
        JSONArray arrayDocuments = new JSONArray();
        for (Document document : documentIds) {
            arrayDocuments.put(document.getId());
        }
        JSONObject content = new JSONObject();

        // If building the object fails, the error is logged and execution continues, so the call
        // is still sent with whatever keys were already set.
        try {

            content.put("callId", callIdentifiers.getCallID());
            content.put("listFiles", arrayDocuments);

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "error formatting deleteDocument " + callIdentifiers.toString());
        }
        String js = "window.OTCGap.getRoot().communicationManager.deleteDocument("
                + content.toString() + ")";

        droidGap.sendJavascript(TAG, js);
    }    
    
    /**
     * Take an incoming call
     */
    public void takeCall(CallIdentifiers callIdentifiers) {
        // Sends all three identifiers as one object. Because of org.json put semantics, a null id
        // leaves its key out of the object.
        JSONObject callIdentifiersJson = new JSONObject();

        try {
            callIdentifiersJson.put("callId", callIdentifiers.getCallID());
            callIdentifiersJson.put("sipSessionId", callIdentifiers.getSipSessionId());
            callIdentifiersJson.put("gsmId", callIdentifiers.getGsmId());
        } catch (JSONException e) {
            // Unlike sendIM, this catch does not return, so takeCall is still sent with the object
            // as far as it was built.
            OLog.getLogger().error(TAG, "error formatting take Call " + callIdentifiers.toString());
        }
        
        String js = callIdentifiersJson.toString();
        
        js = "window.OTCGap.getRoot().communicationManager.takeCall(" + js + ")";
        droidGap.sendJavascript(TAG, js);

    }
    
    /**
     * End a call
     */
    public void endCall(CallIdentifiers callIdentifiers) {
        
        // releaseCall takes two separate quoted strings rather than an object; gsmId is not sent.
        String callId = callIdentifiers.getCallID();
        String sipSessionId = callIdentifiers.getSipSessionId();
        
        String js = "window.OTCGap.getRoot().communicationManager.releaseCall("                
                + quoteJs(callId) + ", "
                + quoteJs(sipSessionId) + ")";
        
        droidGap.sendJavascript(TAG, js);
    }    
    
    /**
     * The script is built and sent inside the try, so a JSONException means nothing is sent.
     */
    public void retrieveCall(CallIdentifiers callIdentifiers, String callMode) {
        // Build callIdentifiers json structure
        JSONObject callIdentifiersJson = new JSONObject();

        try {
            callIdentifiersJson.put("callId", callIdentifiers.getCallID());
            callIdentifiersJson.put("sipSessionId", callIdentifiers.getSipSessionId());

            // Send retrieveCall to MW
            String js = "window.OTCGap.getRoot().communicationManager.retrieveCall(" + callIdentifiersJson.toString() + ",";
            js += quoteJs(callMode) + " )";
            // The argument list ends in a space before the closing parenthesis, which has no
            // effect on the script.
            droidGap.sendJavascript(TAG, js);

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building retrieveCall 'CALL_ID' json structure !! (" + e.toString() + ")");
            return;
        }

    }
    
    /**
     * startMoh is sent as a quoted string, so a flag such as "true" reaches the script as text.
     */
    public void holdCall(CallIdentifiers callIdentifiers, String startMoh) {
        // Build callIdentifiers json structure
        JSONObject callIdentifiersJson = new JSONObject();

        try {
            callIdentifiersJson.put("callId", callIdentifiers.getCallID());
            callIdentifiersJson.put("sipSessionId", callIdentifiers.getSipSessionId());

            // Send holdCall to MW
            String js = "window.OTCGap.getRoot().communicationManager.holdCall(" + callIdentifiersJson.toString() + ",";
            js += quoteJs(startMoh) + " )";
            droidGap.sendJavascript(TAG, js);

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building holdCall 'CALL_ID' json structure !! (" + e.toString() + ")");
            return;
        }

    } 
    
    /**
     * Decline an incoming call
     */
    public void declineCall(CallIdentifiers callIdentifiers) {
        
        // Same two-string shape as endCall, but it calls declineCall.
        String callId = callIdentifiers.getCallID();
        String sipSessionId = callIdentifiers.getSipSessionId();        
        
        String js = "window.OTCGap.getRoot().communicationManager.declineCall("                
                + quoteJs(callId) + ", "
                + quoteJs(sipSessionId) + ")";
        
        droidGap.sendJavascript(TAG, js);
    }        
    
   /**
    * Redirect an incoming call to voice mail
    */
    public void redirectToVoiceMail(CallIdentifiers callIdentifiers) {
 
        // Only the call id is sent; the SIP session id is not part of this request.
        String callId = callIdentifiers.getCallID();        
        
        String js = "window.OTCGap.getRoot().communicationManager.redirectToVoiceMail("                
                + quoteJs(callId) + ")";
        
        droidGap.sendJavascript(TAG, js);
    }           
    
    /**
     * Switch to another device
     */
    public void switchDevice(CallIdentifiers callIdentifiers, String deviceId) {
 
        // The target device id is quoted second, after the call id.
        String callId = callIdentifiers.getCallID();         
        
        String js = "window.OTCGap.getRoot().communicationManager.switchDevice("                
                + quoteJs(callId) + ", "
                + quoteJs(deviceId) + ")";
        
        droidGap.sendJavascript(TAG, js);
    }     
    
    /**
     * Redirect an incoming call to a destination
     */
    public void redirect(CallIdentifiers callIdentifiers, String destination) {

        // The destination is passed as a quoted string, in the same shape as switchDevice.
        String callId = callIdentifiers.getCallID();        
        
        String js = "window.OTCGap.getRoot().communicationManager.redirect("                
                + quoteJs(callId) + ", "
                + quoteJs(destination) + ")";
        
        droidGap.sendJavascript(TAG, js);
    }    
    
    /**
     * Unlike holdCall, the identifiers object holds only callId, with startMoh as the second
     * argument.
     */
    public void addAudioMedia(CallIdentifiers callIdentifiers, String startMoh) {
        // Build callIdentifiers json structure
        JSONObject callIdentifiersJson = new JSONObject();

        try {
            callIdentifiersJson.put("callId", callIdentifiers.getCallID());


            // Send addAudioMedia to MW
            String js = "window.OTCGap.getRoot().communicationManager.addAudioMedia(" + callIdentifiersJson.toString() + ",";
            js += quoteJs(startMoh) + " )";
            droidGap.sendJavascript(TAG, js);

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building addAudioMedia 'CALL_ID' json structure !! (" + e.toString() + ")");
            return;
        }

    }  
    
    /**
     * The call id is read before the number is checked, so a null callIdentifiers throws even when
     * numberToCall is empty.
     */
    public void addAudioParticipant(CallIdentifiers callIdentifiers, String numberToCall) {

        String callId = callIdentifiers.getCallID();
        // An empty or null number is logged and nothing is sent, as in createAudioCall.
        if ((numberToCall == null) || (numberToCall.isEmpty())) {
            OLog.getLogger().error(TAG, "numberToCall is empty !!");
        } else {
            
            // Build remoteParty json structure
            JSONObject remoteParty = new JSONObject();
            try {
                remoteParty.put("target", "NUMBER_TO_CALL");
                remoteParty.put("numberToCall", numberToCall);
                
                // Send addOneAudioParticipantMore to MW
                String js = "window.OTCGap.getRoot().communicationManager.addOneAudioParticipantMore(" + remoteParty.toString() + ",";
                // The argument order is remoteParty object first, then the quoted call id.
                js += quoteJs(callId) + " )";
                droidGap.sendJavascript(TAG, js);
                
            } catch (JSONException e) {
                OLog.getLogger().error(TAG, "problem while building 'remoteParty' json structure !! (" + e.toString() + ")");
            }

        }
         
    }
    
    /**
     * Both values are quoted, call id first, then participant id.
     */
    public void removeParticipant(CallIdentifiers callIdentifiers, String participantId) {
        
        String callId = callIdentifiers.getCallID();
        
        String js = "window.OTCGap.getRoot().communicationManager.removeParticipant("                
                + quoteJs(callId) + ", "
                + quoteJs(participantId) + ")";
        
        droidGap.sendJavascript(TAG, js);
    }      
    
    /**
     * The call id is wrapped in an object here, while unmuteAllParticipants sends it as a bare
     * string.
     */
    public void muteAll(CallIdentifiers callIdentifiers) {
        // Build callIdentifiers json structure
        JSONObject callIdentifiersJson = new JSONObject();

        try {
            callIdentifiersJson.put("callId", callIdentifiers.getCallID());

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'remoteParty' json structure !! (" + e.toString() + ")");
            return;
        }

        String js = "window.OTCGap.getRoot().communicationManager.muteAll(" + callIdentifiersJson.toString() + ", ";
        // The second argument is always the empty string literal "".
        js += "\"" + "" + "\")";

        droidGap.sendJavascript(TAG, js);
    } 
    
    /**
     * Sends the quoted call id followed by an empty string, for example
     * unmuteAllParticipants("c1", "").
     */
    public void unmuteAllParticipants(CallIdentifiers callIdentifiers) {
        
        String callId = callIdentifiers.getCallID();
        
        String js = "window.OTCGap.getRoot().communicationManager.unmuteAllParticipants("                
                + quoteJs(callId) + ", "
                + "\"" + "" + "\")";
        
        droidGap.sendJavascript(TAG, js);
    }       
    
    /**
     * The participant goes in an object under the lowercase key "userid", followed by the quoted
     * call id and an empty string, for example muteParticipant({"userid":"p1"}, "c1", "").
     */
    public void muteParticipant(CallIdentifiers callIdentifiers, String participantId) {
        // Build callIdentifiers json structure
        String callId = callIdentifiers.getCallID();

        // Build remoteParty json structure
        JSONObject remoteParty = new JSONObject();
        try {
            remoteParty.put("userid", participantId);

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'remoteParty' json structure !! (" + e.toString() + ")");
            return;
        }

        String js = "window.OTCGap.getRoot().communicationManager.muteParticipant(" + remoteParty.toString() + ", ";
        js += quoteJs(callId) + ", ";
        js += "\"" + "" + "\")";

        droidGap.sendJavascript(TAG, js);
    }  
    
    /**
     * Same argument shape as muteParticipant, including the "userid" key, but calls
     * unMuteParticipant.
     */
    public void unMuteParticipant(CallIdentifiers callIdentifiers, String participantId) {
        // Build callIdentifiers json structure
        String callId = callIdentifiers.getCallID();

        // Build remoteParty json structure
        JSONObject remoteParty = new JSONObject();
        try {
            remoteParty.put("userid", participantId);

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'remoteParty' json structure !! (" + e.toString() + ")");
            return;
        }

        String js = "window.OTCGap.getRoot().communicationManager.unMuteParticipant(" + remoteParty.toString() + ", ";
        js += quoteJs(callId) + ", ";
        js += "\"" + "" + "\")";

        droidGap.sendJavascript(TAG, js);
    }    
    
    /**
     * The call id is stored under the key "sessionId", alongside userIdToPromote, and an empty
     * string follows the object.
     */
    public void promoteToLeader(CallIdentifiers callIdentifiers, String participantId) {
        // Build callIdentifiers json structure
        JSONObject m_object = new JSONObject();
        try {
            m_object.put("sessionId", callIdentifiers.getCallID());
            m_object.put("userIdToPromote", participantId);

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'remoteParty' json structure !! (" + e.toString() + ")");
            return;
        }

        String js = "window.OTCGap.getRoot().communicationManager.promoteToLeader(" + m_object.toString() + ", ";
        js += "\"" + "" + "\")";

        droidGap.sendJavascript(TAG, js);
    }   

    /**
     * isTyping is put as a JSON boolean, so the script receives true or false rather than a
     * string, for example setUserIsTyping({"callId":"c1","isTyping":true}, "").
     */
    public void setUserIsTyping(CallIdentifiers callIdentifiers, boolean typing) {
                    
        // Build typingInfo json structure
        JSONObject m_object = new JSONObject();
        try {
            m_object.put("callId", callIdentifiers.getCallID());
            m_object.put("isTyping", typing);

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'remoteParty' json structure !! (" + e.toString() + ")");
            return;
        }

        String js = "window.OTCGap.getRoot().communicationManager.setUserIsTyping(" + m_object.toString() + ", ";
        js += "\"" + "" + "\")";

        droidGap.sendJavascript(TAG, js);
    }
    
    /**
     * The boolean is joined into the script as true or false unquoted, while callId is quoted, for
     * example setDialFromMode(false, "c1").
     */
    public void setDialFromMode(boolean dialFromMode, String callId) {
               

        String js = "window.OTCGap.getRoot().communicationManager.setDialFromMode(" + dialFromMode
                + ", " + quoteJs(callId) + ")";
        
        // The whole script is logged at verbose level before it is sent.
        OLog.getLogger().verbose(TAG, js);
        droidGap.sendJavascript(TAG, js);
    }        
    
    /**
     * dispatchAudioMediaInvitation
     */    
    private void dispatchAudioMediaInvitation(final Conversation conversation) {
        
        // Each observer gets its own Runnable posted through OtcApplication.runOnUiThread. The
        // cast to CommunicationProxyObserver runs inside run(), so every registered observer must
        // implement that interface, or the failure surfaces there rather than here.
        for (final OtcObserver observer : getObservers()) {
            // The loop only posts work; it returns before any observer runs, so mwEventCallback
            // does not wait for observers.
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onAudioMediaInvitation(conversation);
                }
            });
        }
    }
    
    /**
     * dispatchVideoMediaInvitation
     */    
    private void dispatchVideoMediaInvitation(final Conversation conversation) {
        
        // Fed only by onComMg_videoMediaInvitation; the pattern is the same as the audio dispatch.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onVideoMediaInvitation(conversation);
                }
            });
        }
    }
    
    
    /**
     * dispatchNewCommunication
     */
    private void dispatchNewCommunication(final CallIdentifiers callIdentifiers, final String requestId) {
        
        // requestId is captured as final so the posted Runnable can pass it on after this method
        // has returned.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onNewCommunication(callIdentifiers, requestId);
                }
            });
        }
    }  
    
    /**
     * dispatchSipCallIdLinkage
     */    
    private void dispatchSipCallIdLinkage(final CallIdentifiers callIdentifiers) {
        
        // Fed by onComMg_sipCallIdLinkage once the identifiers pass isValid().
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onSipCallidLinkage(callIdentifiers);
                }
            });
        }
    }
    
    /**
     * dispatchAddParticipant
     */
    private void dispatchAddParticipant(final CallIdentifiers callIdentifiers, final List<Contact> newParticipants) {
        
        // The list reference is shared by all posted Runnables, so every observer receives the
        // same List instance.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onAddParticipant(callIdentifiers, newParticipants);
                }
            });
        }
    }
    
    /**
     * dispatchCallMediaState
     */    
    private void dispatchCallMediaState(final Conversation conversation) {
        
        // Fed by onComMg_updateCallMediaState with a non-null Conversation.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onCallMediaState(conversation);
                }
            });
        }
    }

    
    /**
     * dispatchRemoveParticipant
     */
    private void dispatchRemoveParticipant(final CallIdentifiers callIdentifiers, final List<Contact> newParticipants) {
        
        // The list carries the participants parsed from onComMg_removeParticipant and is never
        // empty when it reaches this method.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onRemoveParticipant(callIdentifiers, newParticipants);
                }
            });
        }
    }
    
    /**
     * dispatchAllParticipants
     */
    private void dispatchAllParticipants(final CallIdentifiers callIdentifiers, final List<Contact> allParticipants) {
        
        // Receives the full roster from onComMg_AllParticipants; an empty roster never reaches
        // this method.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onAllParticipants(callIdentifiers, allParticipants);
                }
            });
        }        
   }
    
    /**
     * dispatchCallMediaOpened
     */
    private void dispatchCallMediaOpened(final Conversation conversation) {
        
        // Fed by onComMg_callMediaOpened with a non-null Conversation.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onCallMediaOpened(conversation);
                }
            });
        }
   
    } 
    
    /**
     * dispatchUpdateParticipantInfo
     */
    private void dispatchUpdateParticipantInfo(final CallIdentifiers callIdentifiers, final List<Contact> participants) {
        
        // Fed by onComMg_updateParticipantInfo with a non-empty contact list.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onUpdateParticipantInfo(callIdentifiers, participants);
                }
            });
        }
   
    }  
    
    /**
     * dispatchInformation
     */    
    private void dispatchInformation(final OnComMgInformation information) {
        
        // Receives the whole parsed information message, which observers read themselves.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onInformation(information);
                }
            });
        }
    }
    
    
    /**
     * dispatchCloseCommunication
     */
    private void dispatchCloseCommunication(final CallIdentifiers callIdentifiers) {
        
        // Reached from both onComMg_closeCommunication and onComMg_closeSipSession, so observers
        // see one callback for either event.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onCloseCommunication(callIdentifiers);
                }
            });
        }
   
    }
    
    /**
     * dispatchCloseInvitation
     */
    private void dispatchCloseInvitation(final CallIdentifiers callIdentifiers) {
        
        // Fed only by onComMg_closeInvitation once the identifiers pass isValid().
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onCloseInvitation(callIdentifiers);
                }
            });
        }
    }
    
    /**
     * dispatchImSessionCreated
     */
    private void dispatchImSessionCreated(final CallIdentifiers callIdentifiers, final IMItem imItem, final String requestId) {
        
        // Carries the requestId from the event so observers can match it to their own pending
        // openIMSession request.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onIMSessionCreated(callIdentifiers, imItem, requestId);
                }
            });
        }
    }
    
    
    /**
     * dispatchIm
     */
    private void dispatchIm(final CallIdentifiers callIdentifiers, final IMItem imItem) {
        
        // One IM item per event; the identifiers are not checked with isValid() before arriving
        // here.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onIM(callIdentifiers, imItem);
                }
            });
        }
    }
    
    /**
     * dispatchAllIms
     */
    private void dispatchAllIms(final List<IMItem> allIMs, final String callId) {
        
        // The callId string and the list come straight from OnAllIMsCommunicationItem.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onAllIMS(allIMs, callId);
                }
            });
        }
    }
    
    /**
     * dispatchUpdateMedia
     */    
    private void dispatchUpdateMedia(final CallIdentifiers callIdentifiers, final MediaStatus mediaStatus, final boolean localSipUsed) {
        
        // localSipUsed is a primitive boolean captured by value for each Runnable.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onUpdateMedia(callIdentifiers, mediaStatus, localSipUsed);
                }
            });
        }

    }   
    
    /**
     * dispatchSipSessionConnected
     */    
    private void dispatchSipSessionConnected(final CallIdentifiers callIdentifiers, final MediaStatus mediaStatus) {
        
        // Fed by onComMg_sipSessionConnected with valid identifiers.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onSIPSessionConnected(callIdentifiers, mediaStatus);
                }
            });
        }
    }        
    
    /**
     * dispatchMediaStatus
     */    
    private void dispatchMediaStatus(final CallIdentifiers callIdentifiers, final MediaStatus mediaStatus) {
        
        // Fed by onComMg_MediaStatus with valid identifiers; the same MediaStatus instance goes to
        // every observer.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onMediaStatus(callIdentifiers, mediaStatus);
                }
            });
        }
    }
    
    /**
     * dispatchDialingFailure
     */    
    private void dispatchDialingFailure(final String requestId, final CallIdentifiers callIdentifiers, final String cause, final String reason) {
        
        // All four values are forwarded as parsed, since the dialing failure branch does no
        // validation.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onDialingFailure(requestId, callIdentifiers, cause, reason);
                }
            });
        }
    }
    
    /**
     * dispatchSipDialingInProgress
     */    
    private void dispatchSipDialingInProgress(final String requestId, final String sipSessionId) {
        
        // Both strings come from separate parses of the same event element.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onSipDialingInProgress(requestId, sipSessionId);
                }
            });
        }
    }
    
    /**
     * dispatch3PccDialingInProgress
     */    
    private void dispatch3PccDialingInProgress(final String requestId, final String callId, final String dialingDevice) {
        
        // requestId, callId and dialingDevice are forwarded as read, with no checks.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).on3PccDialingInProgress(requestId, callId, dialingDevice);
                }
            });
        }
    }
    
    /**
     * dispatchDocumentUpdated
     */    
    private void dispatchDocumentUpdated(final CallIdentifiers callIdentifiers, final Document document) {
        
        // Fed by onComMg_documentUpdated, with identifiers from getIds().
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onDocumentUpdated(callIdentifiers, document);
                }
            });
        }        
    } 
    
    /**
     * dispatchDocumentDeleted
     */    
    private void dispatchDocumentDeleted(final CallIdentifiers callIdentifiers, final Document document) {
        
        // Fed by onComMg_documentDeleted, in the same shape as the update dispatch.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onDocumentDeleted(callIdentifiers, document);
                }
            });
        }        
    }   
    
    /**
     * dispatchParticipantStatus
     */    
    private void dispatchParticipantStatus(final CallIdentifiers callIdentifiers, final Contact participant,
            final StatusInformation statusInformation) {
        
        // One participant's status per callback, tied to its call identifiers.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onParticipantStatus(callIdentifiers, participant, statusInformation);
                }
            });
        }
    }
    
    /**
     * dispatchLocalParticipantCapabilities
     */    
    private void dispatchLocalParticipantCapabilities(final CallIdentifiers callIdentifiers, final LocalParticipantCapabilities localParticipantCapabilities) {
        
        // Capabilities of the local participant for one call, forwarded only after the identifiers
        // pass isValid().
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onLocalParticipantCapabilities(callIdentifiers, localParticipantCapabilities);
                }
            });
        }
    }
    
    /**
     * dispatchImSendingStatusListParticipant
     */    
    private void dispatchImSendingStatusListParticipant(final CallIdentifiers callIdentifiers, final String requestId, 
            final List<Contact> onLineContacts, final List<Contact> offLineContacts, final List<Contact> nonOtContacts) {
        
        // The three lists and requestId are passed in the order the observer interface declares:
        // online, offline, then non-OT contacts.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onImSendingStatusListParticipant(callIdentifiers, requestId, onLineContacts, offLineContacts, nonOtContacts);
                }
            });
        }
    }
    
    /**
     * dispatchErrorOccured
     */    
    private void dispatchErrorOccured(final MwError error) {
        
        // Errors reach every observer, regardless of which call or session they concern.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onErrorOccured(error);
                }
            });
        }
    }
    
    /**
     * dispatchUserTypingIm
     */    
    private void dispatchUserTypingIm(final CallIdentifiers callIdentifiers,  final Contact participant, final boolean isTyping) {
        
        // isTyping is captured by value, so each posted Runnable reports the flag as it was when
        // the event arrived.
        for (final OtcObserver observer : getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    ((CommunicationProxyObserver)observer).onUserTypingIm(callIdentifiers, participant, isTyping);
                }
            });
        }
    }

    
    

}
