/*
 * Bridges native meeting operations to a JavaScript meeting manager reached through the gap, and
 * relays that manager's events back to native observers. Outgoing calls build JSON arguments,
 * splice them into a script on window.OTCGap.getRoot().meetingManager and send it through the gap;
 * only getNextRecurringMeeting evaluates a script and reads its string result directly. Incoming
 * events reach mwEventCallback, which parses the payload's "data" array, turns entries into
 * meeting items or errors, and fans each one out to every registered observer on the UI thread.
 * Document uploads span two calls: getUploadParams parks the File under its requestId, and the
 * later upload-params event picks it up by that id and hands it to an upload task.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingError;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.manager.MeetingMgr;
import com.lorrero.otc.infra.mw_builder.MeetingBuilder;
import com.lorrero.otc.infra.mw_parser.OnMeetingMgrEvent_meetingDocumentUpdated;
import com.lorrero.otc.infra.mw_parser.OnMeetingMgrEvent_meetingStatusChanged;
import com.lorrero.otc.infra.mw_parser.OnMeetingMgrGetMeetingError;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;
import com.lorrero.otc.infra.mw_parser.onMeetingMgrMeetingUpdated;
import com.lorrero.otc.utils.UploadFilesTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingProxy extends OtcObservable implements ImwEventCallback {
	private final String TAG = MeetingProxy.class.getSimpleName();

	/**
	 * Name of the JavaScript controller under the gap root; it is both the subscription target in
	 * subscribeEvents and the object every outgoing script calls into.
	 */
	static final String meetingManagerName = "meetingManager";

	//--------------------------------------------------------
	public interface MeetingProxyObserver extends OtcObserver {
		/**
		 * Each notify method casts every observer to this interface before calling it, so an
		 * observer registered on this proxy that does not implement it makes the posted runnable
		 * throw ClassCastException. The requestId in the create and modify callbacks is the one
		 * read back from the completion event.
		 */
		void onMeetingCreateDone(MeetingItem meetingItem, String requestId);
		void onMeetingModifyDone(MeetingItem meetingItem, String requestId);
		void onMeetingUpdated(MeetingItem meeting);
		void onMeetingActiveStatusChanged(MeetingItem meeting);
		void onMeetingDeleted(MeetingItem meeting);
		void onMeetingsLoadFinished();
		/**
		 * success is true when this comes from the document-deleted event and false when it comes
		 * from document-updated, as set in mwEventCallback.
		 */
		void onDocumentChanged(MeetingItem meeting, OnMeetingMgrEvent_meetingDocumentUpdated.DocumentError meetingDocumentError, boolean success);
		void onMeetingMgrErrorOccured(MeetingError meetingError);
	}

	// Event names
	static final String createMeetingDoneEvent = "onMeetingMgr_createMeetingDone";
	/**
	 * These names are compared with equalsIgnoreCase in mwEventCallback and are all passed to the
	 * gap in subscribeEvents, so a renamed event has to change in both places.
	 */
	static final String modifyMeetingDoneEvent = "onMeetingMgr_modifyMeetingDone";
	static final String deleteMeetingDoneEvent = "onMeetingMgr_deleteMeetingDone";
	static final String meetingsLoadedEvent = "onMeetingMgr_meetingsLoaded";
	static final String meetingUpdatedEvent = "onMeetingMgr_meetingUpdated";
	static final String meetingDeletedEvent = "onMeetingMgr_meetingDeleted";
	static final String meetingStatusChangedEvent = "onMeetingMgr_meetingStatusChanged";
	static final String documentDeletedEvent = "onMeetingMgr_documentDeleted";
	static final String documentUpdatedEvent = "onMeetingMgr_documentUpdated";
	static final String errorOccurredEvent = "onMeetingMgr_ErrorOccurred";
    /**
     * Reply to getUploadParams; it carries the upload parameters plus the requestId that keys
     * pendingUploadFiles.
     */
    static final String uploadParamsEvent = "onMeetingMgr_uploadParams";


	static final String uploadParamsKey = "uploadParams";


	// Current Gap
	private OTCDroidGap gap;
	private SynchronousJavascriptInterface javascriptInterface;

	// Files waiting for their upload params, keyed by request id
	private final Map<String,File> pendingUploadFiles = new HashMap<String,File>();

	//-------------------------------------------------------------------------------

	public MeetingProxy(OTCDroidGap gap) {
		super();

		OLog.getLogger().verbose(TAG, "<lc> MeetingProxy constructor");

		this.gap = gap;

		// Must stay after the gap assignment, because subscribeEvents calls gap.subscribeEvent on
		// the current gap.
		subscribeEvents();

		this.placeholder();
	}

	//--------------------------------------------------------

	public void proxyChanged(OTCDroidGap newGap) {
		// Change the gap for the new one
		this.gap = newGap;

		// Re-subscribe to events on the new gap
		this.subscribeEvents();


		this.placeholder();
	}

	//-------------------------------------------------------------------------------

    public void getAllMeetingItems(){
        // Nothing is returned here; any outcome reaches this proxy only through the subscribed
        // events handled by mwEventCallback.
        String css_name = MeetingProxy.meetingManagerName;
        String js = "window.OTCGap.getRoot()." + css_name + ".loadConferences()" ;
        gap.sendJavascript(this.getClass().getSimpleName(), js);
    }

	//--------------------------------------------------------

	@Override
	public void readyToSubscribeMwEvent() {
	}
    
    //--------------------------------------------------------

    @Override
    public PluginResult mwEventCallback(String action, JSONObject message)
    {
        OLog.getLogger().info(TAG, "<From MW>Event: "+action.toString()+" Body: "+message.toString());

        PluginResult response;
        try {
            // Every event is expected to carry its arguments as a JSON array string under "data",
            // and most branches read only index 0. A missing or malformed field throws
            // JSONException, which the catch turns into NO_RESULT with no observer notified; other
            // exceptions are not caught here and propagate to the caller.
            JSONArray iArray = new JSONArray(message.getString("data"));
            
            // Create and modify completions carry the meeting as a JSON string under "meeting"
            // plus the requestId, both passed straight on to the observers.
            if(action.equalsIgnoreCase(createMeetingDoneEvent)){
            	JSONObject args = iArray.getJSONObject(0);
				onMeetingMgrMeetingUpdated event =  new onMeetingMgrMeetingUpdated(new OtcJsonObject(args.getString("meeting")));
            	notifyMeetingCreateDone(event.getMeetingItem(), args.getString("requestId"));
            	}
            else if (action.equalsIgnoreCase(modifyMeetingDoneEvent)) {
                JSONObject args = iArray.getJSONObject(0);
                onMeetingMgrMeetingUpdated event =  new onMeetingMgrMeetingUpdated(new OtcJsonObject(args.getString("meeting")));
                notifyMeetingModifyDone(event.getMeetingItem(), args.getString("requestId"));

            } else if(action.equalsIgnoreCase(deleteMeetingDoneEvent) || action.equalsIgnoreCase(modifyMeetingDoneEvent)){
                // Nothing to do
            } else if (action.equalsIgnoreCase(meetingsLoadedEvent)) {
				// No payload field is read for this event; observers only learn that loading
				// ended.
				notifyMeetingsLoadFinished();

            } else if (action.equalsIgnoreCase(meetingUpdatedEvent)) {
                JSONObject args = iArray.getJSONObject(0);
                onMeetingMgrMeetingUpdated event =  new onMeetingMgrMeetingUpdated(new OtcJsonObject(args.getString("meeting")));
				notifyMeetingUpdated(event.getMeetingItem());

            } else if (action.equalsIgnoreCase(meetingDeletedEvent)){
                // Unlike the other events, a deletion may list several meetings, and each array
                // entry produces its own onMeetingDeleted notification; an empty array notifies
                // nobody.
                for (int k = 0; k < iArray.length(); k++) {
                    JSONObject args = iArray.getJSONObject(k);
                    onMeetingMgrMeetingUpdated event =  new onMeetingMgrMeetingUpdated(new OtcJsonObject(args.getString("meeting")));
                    notifyMeetingDeleted(event.getMeetingItem());
                }

            } else if(action.equalsIgnoreCase(meetingStatusChangedEvent)){
                JSONObject args = iArray.getJSONObject(0);
                // Status changes arrive as flat "state", "callId" and "vanity" fields rather than
                // a meeting JSON, and the parser builds the item from those three strings.
                OnMeetingMgrEvent_meetingStatusChanged event =  new OnMeetingMgrEvent_meetingStatusChanged(args.getString("state"),
                                                                                                        args.getString("callId"),
                                                                                                        args.getString("vanity"));
				notifyMeetingActiveStatusChanged(event.getMeetingItem());

            } else if(action.equalsIgnoreCase(documentDeletedEvent)){
				// Deleted and updated document events share one parser; they differ only in the
				// success flag handed to observers.
				OnMeetingMgrEvent_meetingDocumentUpdated event = new OnMeetingMgrEvent_meetingDocumentUpdated(new OtcJsonObject((iArray.getString(0))));
				notifyDocumentChanged(event.getMeeting(), event.getError(), true);

            } else if(action.equalsIgnoreCase(documentUpdatedEvent)){
				OnMeetingMgrEvent_meetingDocumentUpdated event = new OnMeetingMgrEvent_meetingDocumentUpdated(new OtcJsonObject(iArray.getString(0)));
				notifyDocumentChanged(event.getMeeting(), event.getError(), false);

			} else if(action.equalsIgnoreCase(errorOccurredEvent)){
				OtcJsonObject root = new OtcJsonObject((iArray.getString(0)));
				MeetingError meetingError = (new OnMeetingMgrGetMeetingError(root)).getMeetingError();
				// When the parser cannot produce a MeetingError it returns null and the event is
				// dropped without notifying anyone.
				if(meetingError != null)
					notifyMeetingError(meetingError);

            } else if (action.equalsIgnoreCase(uploadParamsEvent)) {
                OtcJsonObject root = new OtcJsonObject((iArray.getString(0)));
                // Passes the nested "uploadParams" object and the echoed requestId so
                // uploadDocument can find the File that getUploadParams parked.
                uploadDocument(root.getJSONObject("uploadParams"), root.getString("requestId"));

            } else{
				// Unrecognised actions are logged and still answered with OK below.
				OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Message: " + action.toString() + message.toString());
			}
            
            // OK is returned for every handled or unhandled action; only a JSONException switches
            // the answer to NO_RESULT.
            response = new PluginResult(PluginResult.Status.OK,"");
            
        } catch (JSONException e) {
        	OLog.getLogger().error(TAG, e.toString());
            response = new PluginResult(PluginResult.Status.NO_RESULT,"");
              }
        
        return response;
    }

    @Override
    public PluginResult mwMessageCallback(String action, JSONObject message)
    {
        // Messages are acknowledged with OK without being inspected.
        return new PluginResult(PluginResult.Status.OK,"");
    }
    
    
	//-------------------------------------------------------------------------------  
   
    private void subscribeEvents() {

        // All eleven event names are requested in one call; an event handled in mwEventCallback
        // must also be listed here to be requested from the gap.
        String[] eventsToSubscribe = {createMeetingDoneEvent, modifyMeetingDoneEvent, deleteMeetingDoneEvent,
                meetingsLoadedEvent, meetingUpdatedEvent, meetingDeletedEvent, meetingStatusChangedEvent, documentDeletedEvent, documentUpdatedEvent, errorOccurredEvent,
                uploadParamsEvent};
        OLog.getLogger().debug(TAG, "Request subscribe " + TextUtils.join(", ", eventsToSubscribe));
        gap.subscribeEvent(meetingManagerName, eventsToSubscribe, this);
    }

	private void placeholder() {
		return;
	}


	//---------------
	// Notify stuff
	//---------------

	private void notifyMeetingUpdated(final MeetingItem meetingItem) {
		// Each observer gets its own runnable posted through the application's runOnUiThread, so
		// callbacks leave the thread that delivered the event; the same meetingItem object is
		// shared by every observer. The other notify methods follow the same pattern.
		for (final OtcObserver observer:getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((MeetingProxyObserver)observer).onMeetingUpdated(meetingItem);
				}
			});
		}
	}

	private void notifyMeetingActiveStatusChanged(final MeetingItem meetingItem) {
		for (final OtcObserver observer:getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((MeetingProxyObserver)observer).onMeetingActiveStatusChanged(meetingItem);

				}
			});
		}
	}

	private void notifyMeetingDeleted(final MeetingItem meetingItem) {
		for (final OtcObserver observer:getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((MeetingProxyObserver)observer).onMeetingDeleted(meetingItem);
				}
			});
		}
	}

	private void notifyMeetingsLoadFinished() {
		for (final OtcObserver observer:getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((MeetingProxyObserver)observer).onMeetingsLoadFinished();
				}
			});

		}
	}

	private void notifyDocumentChanged(final MeetingItem meetingItem, final OnMeetingMgrEvent_meetingDocumentUpdated.DocumentError documentError, final boolean success) {
		for (final OtcObserver observer:getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((MeetingProxyObserver)observer).onDocumentChanged(meetingItem, documentError, success);
				}
			});
		}
	}

	private void notifyMeetingError(final MeetingError meetingError) {
		for (final OtcObserver observer:getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((MeetingProxyObserver)observer).onMeetingMgrErrorOccured(meetingError);
				}
			});
		}
	}

	private void notifyMeetingCreateDone(final MeetingItem meetingItem, final String requestId) {
		for (final OtcObserver observer:getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((MeetingProxyObserver)observer).onMeetingCreateDone(meetingItem,requestId);
				}
			});
		}
	}

	private void notifyMeetingModifyDone(final MeetingItem meetingItem, final String requestId) {
		for (final OtcObserver observer:getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((MeetingProxyObserver)observer).onMeetingModifyDone(meetingItem,requestId);
				}
			});
		}
	}


	//--------------------------------------------------------------

		
	public void createMeeting(MeetingItem meetingItem, String requestId){
        try {
            // Create passes false to MeetingBuilder while modify and delete pass true; what the
            // flag changes in the produced JSON is decided by the builder.
            MeetingBuilder meetingBuilder = new MeetingBuilder(meetingItem, false);
            // The builder's JSON is embedded as a JavaScript object literal and requestId as a
            // quoted string; the createMeetingDone handler later reads a requestId from the event
            // for the observers.
            String js = "window.OTCGap.getRoot()."+meetingManagerName+".createMeeting("+ meetingBuilder.getJson() +",\""+requestId+"\")";
            gap.sendJavascript(this.getClass().getSimpleName(), js);

        } catch (JSONException e) {
            // A build failure is only logged at debug level; no script is sent and no observer is
            // told.
            OLog.getLogger().debug(TAG, "createMeeting " + e.toString());

        }
    }


	public void modifyMeeting(MeetingItem meetingItem, String requestId){
        try {
            // Same flow as createMeeting, but the script calls modifyMeetingWithAll, and its
            // completion reaches observers through onMeetingModifyDone.
            MeetingBuilder meetingBuilder = new MeetingBuilder(meetingItem, true);
            String js = "window.OTCGap.getRoot()."+meetingManagerName+".modifyMeetingWithAll("+ meetingBuilder.getJson() +",\""+requestId+"\")";
            gap.sendJavascript(this.getClass().getSimpleName(), js);

        } catch (JSONException e) {
            OLog.getLogger().debug(TAG, "modifyMeeting " + e.toString());

        }
    }
	
	public void deleteMeeting(MeetingItem meetingItem, String requestId){
        try {
            MeetingBuilder meetingBuilder = new MeetingBuilder(meetingItem, true);
            String js = "window.OTCGap.getRoot()."+meetingManagerName+".deleteMeeting("+ meetingBuilder.getJson() +",\""+requestId+"\")";
            gap.sendJavascript(this.getClass().getSimpleName(), js);

        } catch (JSONException e) {
            OLog.getLogger().debug(TAG, "deleteMeeting " + e.toString());

        }
    }

	public void joinMeeting(MeetingItem meetingItem){
        JSONObject identInfo = new JSONObject();
        try {
            // The meeting is identified by its id, sent as callId, together with its vanity; if
            // either put fails the method returns without sending anything.
            identInfo.put("callId", meetingItem.getId());
            identInfo.put("vanity",meetingItem.getVanity());

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'identInfo' json structure !! (" + e.toString() + ")");
            return;
        }
        gap.sendJavascript(this.getClass().getSimpleName(), "window.OTCGap.getRoot()." + meetingManagerName + ".joinMeeting("+identInfo+")");
    }

    /**
     * First half of the two-step upload: only the file name goes to JavaScript, while the File
     * object itself waits in pendingUploadFiles until uploadDocument consumes it.
     */
    public void getUploadParams(String callId, File file, String uploadType, boolean no_partic_download, boolean no_save,String requestId){
        // Options json object
        JSONObject options = new JSONObject();
        try {
            options.put("no_partic_download", no_partic_download);
            options.put("no_save", no_save);

        } catch (JSONException e) {
            // Unlike joinMeeting, a failure here is only logged and the request is still sent,
            // carrying whatever options were set before the failure.
            OLog.getLogger().error(TAG, "problem while building 'options' json structure !! (" + e.toString() + ")");
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("callId", callId);
            jsonObj.put("fileName",file.getName());
            jsonObj.put("uploadType",uploadType);
            jsonObj.put("options",options);


        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'jsonObj' json structure !! (" + e.toString() + ")");
        }
        // Stored even if building jsonObj failed; calling again with the same requestId replaces
        // the earlier File in the map.
        pendingUploadFiles.put(requestId, file);

        String getUploadParams = "window.OTCGap.getRoot()." + meetingManagerName + ".getUploadParams("+jsonObj.toString()+", \""+requestId+"\")";
        gap.sendJavascript(this.getClass().getSimpleName(), getUploadParams);
    }

    /**
     * Unlike the other calls, this one evaluates synchronously and parses the returned string with
     * Long.parseLong. It returns 0 when the result is null, non-numeric, outside the long range,
     * or when anything throws.
     */
    public long getNextRecurringMeeting(String callId,String requestId){
        long result = 0;
        JSONObject idObj = new JSONObject();
        try {
            idObj.put("callId",callId);
            // requestId is only passed into the script; the answer is the evaluated return value
            // itself, not a later event.
            String date = OtcApplication.getOtcGapLoader().stringByEvaluatingJavaScriptInOTCGap("window.OTCGap.getRoot()." + meetingManagerName + ".nextRecurringMeeting("+idObj.toString()+", \""+requestId+"\")");
            if(date!=null){
                result = Long.parseLong(date);
            }else{
                OLog.getLogger().error(TAG, "problem while building getNextRecurringMeeting  !! result of stringByEvaluatingJavaScriptInOTCGap is null)");
            }
        } catch (Exception e) {
            OLog.getLogger().error(TAG, "problem while building getNextRecurringMeeting json structure !! (" + e.toString() + ")");
        }
        return result;
    }

    private void uploadDocument(JSONObject root,String requestId) {
		// Called from mwEventCallback on the thread that delivered the upload-params event, after
		// that event has been parsed.
		final CallIdentifiers callIds = new CallIdentifiers();

		Conversation currentConversation = null;
		try {
			// The params object must hold the call id under the lowercase key "callid", unlike the
			// "callId" key sent by getUploadParams.
			JSONObject params = root.getJSONObject("params");
			callIds.setCallID(params.getString("callid"));
			// A negative index means no conversation in the history matches, and
			// currentConversation stays null for the upload task.
			int indexCommu = OtcApplication.getCommunicationMgr().getCommunicationHistoryIndex(callIds);
			if (indexCommu >= 0)
				currentConversation = OtcApplication.getCommunicationMgr().getCommunicationHistoryIndex(indexCommu);

			JSONObject resultJSON = new JSONObject();
			resultJSON.put("params", params);
			resultJSON.put("action", root.getString("action"));
			resultJSON.put("file_param", root.getString("file_param"));

			// Fetches the File parked by getUploadParams; when no entry exists for requestId,
			// JSONObject.put with a null value leaves no "file" key at all.
			resultJSON.put("file", pendingUploadFiles.get(requestId));
			// Removing the entry right after reading it lets each parked File serve a single
			// upload.
			pendingUploadFiles.remove(requestId);

			// The upload runs on the application's executor rather than here, receiving the
			// assembled JSON, the possibly null conversation and the current gap.
			OtcApplication.getInstance().getSingleExecutor().execute(new UploadFilesTask(resultJSON, currentConversation, gap));
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "downloadDocument !! ("+e.toString()+")");
		}
	}


	/**
	 * The conversation's call id serves as the meeting identifier for the upload request.
	 */
	public void addDocument(Conversation conversation, File file, String uploadType, boolean no_partic_download, boolean no_save,String requestId){
		getUploadParams(conversation.getCallIds().getCallID(), file, uploadType, no_partic_download, no_save, requestId);
	}

	/**
	 * Unpacks a document still under creation into the same getUploadParams call.
	 */
	public void addDocument(String meetingId, MeetingMgr.MeetingDocumentUnderCreation docUnderCreation,String requestId){
		getUploadParams(meetingId, docUnderCreation.getFile(), docUnderCreation.getUploadType(), docUnderCreation.isNoParticDownload(), docUnderCreation.isNoSave(),requestId);
	}


	/**
	 * documentName is sent as docId; if building the object fails, the error is logged and no
	 * script is sent.
	 */
	public void deleteDocument(String meetingId, String documentName, String requestId){
        JSONObject idObj = new JSONObject();
        try {
            idObj.put("callId", meetingId);
            idObj.put("docId", documentName);
            gap.sendJavascript(this.getClass().getSimpleName(), "window.OTCGap.getRoot()."+meetingManagerName+".deleteDocument("+idObj.toString()+",\""+requestId+"\")");

        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while building 'identInfo' json structure !! (" + e.toString() + ")");
        }
    }

	//-------------------------------------------------------------------------------
}
