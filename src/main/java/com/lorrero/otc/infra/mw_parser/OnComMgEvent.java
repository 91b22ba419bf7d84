/*
 * Base of the communication-manager event parsers. It defines the JSON key names and call-state
 * labels the middleware uses, plus four helpers that turn parts of a message into model objects.
 * Subclasses call these helpers from their constructors on the objects they hold.
 * parseCallIdentifiers and parseMediaStatus set only the fields whose keys are present;
 * parseCallState maps a label to a CallState; parseCapabilities reads every capability key.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.LocalParticipantCapabilities;
import com.lorrero.otc.infra.data_model.MediaStatus;

public class OnComMgEvent extends OnMiddlewareMgrEvent {
	
	/**
	 * Key names are package-private so the parsers in this package can read the same JSON fields
	 * without repeating the strings.
	 */
	static final String CAPABILITIES    = "capabilities";
	static final String CAUSE           = "cause";
	static final String GSM_ID          = "gsmId";
	static final String IS_TYPING       = "isTyping";
	static final String CALLER_INFO     = "callerInfo";
	static final String LOCAL_SIP_USED  = "localSipUsed";
	static final String LOCAL_GSM_USED  = "localGSMUsed";
	static final String PARTICIPANTS    = "participants";
	/**
	 * These keys name participant lists and changes; none of the helpers here reads them, so they
	 * are left for subclasses.
	 */
	static final String NEW_PARTICIPANT_INFO  = "newParticipantInfo";
	static final String REMOVED_PARTICIPANT   = "removedParticipant";
	static final String ALL_PARTICIPANTS_INFO = "allParticipantsInfo";
	static final String REMOTE_PARTY_INFO     = "remotePartyInfo";
	static final String PARTICIPANT_INFO      = "participantInfo";
	static final String NB_PARTICIPANTS_LESS  = "nbParticipantsLess";
	/**
	 * These six constants are call-state labels, not keys; parseCallState compares the received
	 * string against them, ignoring case.
	 */
	static final String DIALING_STATE         = "Dialing";
	static final String CALLING_STATE         = "Calling";
	static final String CONVERSATION_STATE    = "Conversation";
	static final String HOLD_STATE            = "Hold";
	static final String ACTIVE_HOLD_STATE     = "Active Hold";
	static final String IDLE_STATE            = "Idle";
	static final String ABLE_TO_ANSWER_USING_IM         = "ableToAnswerUsingIM";
	static final String ABLE_TO_REJECT                  = "ableToReject";
	static final String ABLE_TO_ANSWER                  = "ableToAnswer";
	static final String ABLE_TO_DIVERT_TO_VOICE_MAIL    = "ableToDivert_to_VoiceMail";
	static final String ABLE_TO_DIVERT_TO_DEVICE        = "ableToDivert_to_Device";
	static final String ABLE_TO_RELEASE                 = "ableToRelease";
	/**
	 * The im, audio and video keys below, with presentation and sharing, are the five flags
	 * parseMediaStatus reads.
	 */
	static final String MEDIAS_STATUS                   = "mediasStatus";
	static final String IM                              = "im";
	static final String AUDIO                           = "audio";
	static final String VIDEO                           = "video";
	static final String CALL_ID = "callId";
	static final String SIP_SESSION_ID = "sipSessionId";
	static final String CALL_STATE = "callState";
	/**
	 * These four keys, with the twelve from ABLE_TO_START_PRESENTATION to ABLE_TO_HOLD, are the
	 * sixteen read by parseCapabilities.
	 */
	static final String ABLE_TO_SWITCH_DEVICE = "ableToSwitchDevice";
	static final String ABLE_TO_MUTE_PARTICIPANT = "ableToMuteParticipant";
	static final String ABLE_TO_UNMUTE_PARTICIPANT = "ableToUnMuteParticipant";
	static final String ABLE_TO_RETRIEVE = "ableToRetrieve";
	static final String PRESENTATION = "presentation";
	/**
	 * Key of the app-sharing flag in parseMediaStatus; it is an instance field, while the other
	 * keys are static constants.
	 */
	String SHARING                                            = "sharing";
	static final String REASON                                = "reason";
	static final String LEADER                                = "leader";
	/**
	 * Keys for per-participant leg, mute, speaker and audio-answer fields; no helper in this class
	 * reads them.
	 */
	static final String IM_LEG                                = "imLeg";
	static final String AUDIO_LEG                             = "audioLeg";
	static final String APPSHARE_LEG                          = "appshareLeg";
	static final String APPSHARE_VIEWER_LEG                   = "appshareViewerLeg";
	static final String AUDIO_MUTED                           = "audioMuted";
	static final String SIP_MUTED                             = "sipMuted";
	static final String VIDEO_MUTED                           = "videoMuted";
	static final String SPEAKER                               = "speaker";
	static final String IS_AUDIO_ANSWERED                     = "isAudioAnswered";
	static final String IS_AUDIO_DROPPED_ON_ERROR             = "isAudioDroppedOnError";
	static final String ABLE_TO_START_PRESENTATION            = "ableToStartPresentation";
	static final String ABLE_TO_STOP_PRESENTATION             = "ableToStopPresentation";
	static final String ABLE_TO_DELETE_PRESENTATION           = "ableToDeletePresentation";
	static final String ABLE_TO_UPLOAD_DOCUMENT               = "ableToUploadDocument";
	static final String ABLE_TO_NAVIGATE_IN_PRESENTATION      = "ableToNavigateInPresentation";
	static final String ABLE_TO_ADD_IM_PARTICIPANT            = "ableToAddIMParticipant";
	static final String ABLE_TO_ADD_AUDIO_PARTICIPANT         = "ableToAddAudioParticipant";
	static final String ABLE_TO_MAKE_AUDIO_ESCALATION         = "ableToMakeAudioEscalation";
	static final String ABLE_TO_MAKE_IM_ESCALATION            = "ableToMakeIMEscalation";
	static final String ABLE_TO_ADD_VIDEO                     = "ableToAddVideo";
	static final String ABLE_TO_DROP                          = "ableToDrop";
	static final String ABLE_TO_HOLD                          = "ableToHold";

    /**
     * Sets only the ids whose keys are present; the others keep whatever a new CallIdentifiers
     * holds, so an event with none of the three keys yields an object with no ids set.
     */
    CallIdentifiers parseCallIdentifiers(OtcJsonObject json) {
        CallIdentifiers c = new CallIdentifiers();
        if(json.has(CALL_ID)){
            c.setCallID(json.getString(CALL_ID));
        }
        if(json.has(SIP_SESSION_ID)){
            c.setSipSessionId(json.getString(SIP_SESSION_ID));
        }
        if(json.has(GSM_ID)){
            c.setGsmId(json.getString(GSM_ID));
        }
        return c;
    }
    
    /**
     * Matching ignores case, so "active hold" and "ACTIVE HOLD" both give ACTIVE_HOLD. Any other
     * string, e.g. "Ringing", is logged and mapped to UNKNOWN instead of failing. Null also gives
     * UNKNOWN, because equalsIgnoreCase returns false for null.
     */
    Conversation.CallState parseCallState(String sCallState) {
        Conversation.CallState callState;
        if (DIALING_STATE.equalsIgnoreCase(sCallState)) {
            callState = Conversation.CallState.DIALING;
        } 
        else if (CALLING_STATE.equalsIgnoreCase(sCallState)) { 
            callState = Conversation.CallState.CALLING;
        } 
        else if (CONVERSATION_STATE.equalsIgnoreCase(sCallState)) { 
            callState = Conversation.CallState.CONVERSATION;
        } 
        else if (HOLD_STATE.equalsIgnoreCase(sCallState)) { 
            callState = Conversation.CallState.HOLD;
        } 
        else if (ACTIVE_HOLD_STATE.equalsIgnoreCase(sCallState)) { 
            callState = Conversation.CallState.ACTIVE_HOLD;
        } 
        else if (IDLE_STATE.equalsIgnoreCase(sCallState)) { 
            callState = Conversation.CallState.IDLE;
        } 
        else {
            OLog.getLogger().error(TAG, "getCallStateFromString : unknown call state received from MW.");
            callState = Conversation.CallState.UNKNOWN;
        }
        return callState;
    }

    /**
     * Each of the five media flags is set only when its key is present; absent flags keep the
     * MediaStatus defaults, so a message carrying only "audio" changes only the audio flag.
     */
    MediaStatus parseMediaStatus(OtcJsonObject json) {
        MediaStatus mediaStatus = new MediaStatus();
        if(json.has(IM)){
            mediaStatus.setIm(json.getBoolean(IM));
        }
        if(json.has(AUDIO)){
            mediaStatus.setAudio(json.getBoolean(AUDIO));
        }
        if(json.has(VIDEO)){
            mediaStatus.setVideo(json.getBoolean(VIDEO));
        }
        if(json.has(PRESENTATION)){
            mediaStatus.setPresentation(json.getBoolean(PRESENTATION));
        }
        if(json.has(SHARING)){
            mediaStatus.setAppSharing(json.getBoolean(SHARING));
        }
        return mediaStatus;
    }
    
    /**
     * Unlike the other helpers, it does not check any key with has first, so the input is expected
     * to carry all sixteen capability keys; each is copied straight into the matching setter.
     */
    LocalParticipantCapabilities parseCapabilities(OtcJsonObject json) {
        LocalParticipantCapabilities capabilities = new LocalParticipantCapabilities();
        capabilities.setAbleToStartPresentation        (json.getBoolean(ABLE_TO_START_PRESENTATION));
        capabilities.setAbleToStopPresentation         (json.getBoolean(ABLE_TO_STOP_PRESENTATION));
        capabilities.setAbleToDeletePresentation       (json.getBoolean(ABLE_TO_DELETE_PRESENTATION));
        capabilities.setAbleToUploadDocument           (json.getBoolean(ABLE_TO_UPLOAD_DOCUMENT));
        capabilities.setAbleToNavigateInPresentation   (json.getBoolean(ABLE_TO_NAVIGATE_IN_PRESENTATION));
        capabilities.setAbleToAddIMParticipant         (json.getBoolean(ABLE_TO_ADD_IM_PARTICIPANT));
        capabilities.setAbleToAddAudioParticipant      (json.getBoolean(ABLE_TO_ADD_AUDIO_PARTICIPANT));
        capabilities.setAbleToMakeAudioEscalation      (json.getBoolean(ABLE_TO_MAKE_AUDIO_ESCALATION));
        capabilities.setAbleToMakeIMEscalation         (json.getBoolean(ABLE_TO_MAKE_IM_ESCALATION));
        capabilities.setAbleToAddVideo                 (json.getBoolean(ABLE_TO_ADD_VIDEO));
        capabilities.setAbleToDrop                     (json.getBoolean(ABLE_TO_DROP));
        capabilities.setAbleToHold                     (json.getBoolean(ABLE_TO_HOLD));
        capabilities.setAbleToSwitchDevice             (json.getBoolean(ABLE_TO_SWITCH_DEVICE));
        capabilities.setAbleToMuteParticipant          (json.getBoolean(ABLE_TO_MUTE_PARTICIPANT));
        capabilities.setAbleToUnMuteParticipant        (json.getBoolean(ABLE_TO_UNMUTE_PARTICIPANT));
        capabilities.setAbleToRetrieve                 (json.getBoolean(ABLE_TO_RETRIEVE));
        return capabilities;
    }
	
	
}
