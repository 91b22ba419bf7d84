/*
 * Connects native code to the JavaScript messagingMgr through droidGap for voice messages. Its
 * public request methods only send JavaScript calls and return nothing; data reaches native code
 * only through the nine subscribed messagingMgr events. mwEventCallback parses each event's first
 * data element and sends the result to every registered observer by posting a runnable on the UI
 * thread. The rights event itself triggers a request for the message count. No messages are
 * subscribed, so mwMessageCallback has nothing to answer.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.mw_parser.OnErrorOccured;
import com.lorrero.otc.infra.mw_parser.OnVoiceMessagingMgrDeleteItem;
import com.lorrero.otc.infra.mw_parser.OnVoiceMessagingMgrNewItem;
import com.lorrero.otc.infra.mw_parser.OnVoiceMessagingMgrSystemInformation;
import com.lorrero.otc.infra.mw_parser.OnVoiceMessagingMgrUpdateItem;
import com.lorrero.otc.infra.mw_parser.OnVoiceMessagingMgrUrlResponse;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceMessagingProxy extends OtcObservable implements ImwEventCallback {

    /**
     * Manager name passed to subscribeEvent together with the event list below.
     */
    static final String MESSAGING_MGR_KEY    		    = "messagingMgr";
    static final String EVENT_RIGHTS	    		    = "onMessagingMgr_rights";
    static final String EVENT_NEW_MESSAGE	   		    = "onMessagingMgr_newMessage";
    static final String EVENT_UPDATE_MESSAGE	   		= "onMessagingMgr_updateMessage";
    static final String EVENT_LOAD_COMPLETE	   		    = "onMessagingMgr_loadComplete";
    static final String EVENT_MESSAGES_NUMBER	   		= "onMessagingMgr_messagesNumber";
    static final String EVENT_URL_RESPONSE	    		= "onMessagingMgr_urlResponse";
    static final String EVENT_ERROR_OCCURRED    		= "onMessagingMgr_ErrorOccurred";
    static final String EVENT_DELETE_MESSAGE    		= "onMessagingMgr_deleteMessage";
    static final String EVENT_ERROR_OCCURRED_ALT = "onMessagingMgr_ErrorOccurred";
    static final String EVENT_SYSTEM_INFORMATION = "onMessagingMgr_systemInformation";

    /**
     * Chooses the argument for getVoiceMessages: NEW adds 'NEW', and any other value, including
     * null, sends the call without arguments.
     */
    public enum ReadFilter{NEW, ALL};

    private final String TAG = "VoiceMessagingProxy";

    private OTCDroidGap droidGap;

    /**
     * Subscribes immediately, so gap must be non-null at construction.
     */
    public VoiceMessagingProxy(OTCDroidGap gap)
    {
        OLog.getLogger().verbose(TAG, "<lc> VoiceMessagingProxy constructor");
        droidGap = gap;
        subscribeMwEvents();
        subscribeNothing();
    }

    /**
     * Switches to a new gap and subscribes on it again; the old gap is not unsubscribed here.
     */
    public void proxyChanged(OTCDroidGap gap)
    {
        droidGap = gap;
        subscribeMwEvents();
        subscribeNothing();
    }

    /**
     * Calls loadMessages on the JavaScript side; results are delivered later as events, not
     * returned.
     */
    public void getAllVoiceMessages(){
        droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().messagingMgr.loadMessages()");
    }

    /**
     * Only an exact NEW match changes the request; for example, ALL and null both produce
     * getVoiceMessages().
     */
    public void getVoiceMessages(ReadFilter option){
        String mwRequest = "window.OTCGap.getRoot().messagingMgr.getVoiceMessages()";
        if(option == ReadFilter.NEW)
            mwRequest = "window.OTCGap.getRoot().messagingMgr.getVoiceMessages('NEW')";

        droidGap.sendJavascript(TAG, mwRequest);
    }

    public void getVoiceMessagesNumber(){
        droidGap.sendJavascript(TAG,"window.OTCGap.getRoot().messagingMgr.getVoiceMessagesNumber()");
    }

    public void getMessageUrl(String messageId){
        // JSONObject.quote wraps the id in double quotes and escapes it, so an id such as ab"c
        // becomes the valid JavaScript literal "ab\"c".
        droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().messagingMgr.getMessageUrl("+JSONObject.quote(messageId)+")");
    }

    public void deleteMessage(String messageId){
        droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().messagingMgr.deleteMessage("+JSONObject.quote(messageId)+")");
    }

    public void refreshVoiceMessages() {
        droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().messagingMgr.refreshVoiceMessages()");
    }

    /**
     * The generic catch covers JSON errors, NumberFormatException from the count parse, and
     * failures inside the parsers. Each of these is logged at debug level and answered NO_RESULT,
     * with no observer notified.
     */
    @Override
    public PluginResult mwEventCallback(String message, JSONObject body) {

        PluginResult rslt;

        OLog.getLogger().info(TAG,"<From MW>Event: "+message.toString() + " Body: "+body.toString());

        try
        {
            // The event payload is a JSON array serialized as a string under "data".
            JSONArray data = new JSONArray(body.getString("data"));

            if(message.equalsIgnoreCase(EVENT_RIGHTS))
            {
                // The rights event's data is ignored; it only triggers a count request, whose
                // answer comes back as the messages-number event.
                getVoiceMessagesNumber();
            }else if(message.equalsIgnoreCase(EVENT_NEW_MESSAGE)) {
                // The first array element is read as a string and parsed again into an
                // OtcJsonObject before it is handed to the parser.
                OnVoiceMessagingMgrNewItem onVoiceMessagingMgrNewItem = new OnVoiceMessagingMgrNewItem(new OtcJsonObject(data.getString(0)));
                notifyVoiceMessageCreated(onVoiceMessagingMgrNewItem.getVoiceMessage());
            }else if(message.equalsIgnoreCase(EVENT_UPDATE_MESSAGE)) {
                OnVoiceMessagingMgrUpdateItem onOnVoiceMessagingMgrUpdateItem = new OnVoiceMessagingMgrUpdateItem(new OtcJsonObject(data.getString(0)));
                notifyVoiceMessageUpdated(onOnVoiceMessagingMgrUpdateItem.getVoiceMessage());
            }else if(message.equalsIgnoreCase(EVENT_LOAD_COMPLETE)) {
                notifyLoadFinished();
            }else if(message.equalsIgnoreCase(EVENT_MESSAGES_NUMBER)) {
                // "newVoice" is read as text and converted, e.g. "3" gives 3. A non-numeric value
                // throws, which skips the notification.
                int nb = Integer.parseInt(data.getJSONObject(0).getString("newVoice"));
                OLog.getLogger().verbose(TAG,"mwEventCallback: "+message+" new messages: "+nb);
                notifyVoiceMessagesNumber(nb);
            }else if(message.equalsIgnoreCase(EVENT_URL_RESPONSE)) {
                OnVoiceMessagingMgrUrlResponse onVoiceMessagingMgrUrlResponse = new OnVoiceMessagingMgrUrlResponse(new OtcJsonObject(data.getString(0)));
                OLog.getLogger().verbose(TAG,"mwEventCallback: "+message+" "+onVoiceMessagingMgrUrlResponse.getMessageId()+ " url="+onVoiceMessagingMgrUrlResponse.getMessageUrl());
                notifyUrlResponse(onVoiceMessagingMgrUrlResponse.getMessageId(), onVoiceMessagingMgrUrlResponse.getMessageUrl());
            }else if (message.equalsIgnoreCase(EVENT_DELETE_MESSAGE)) {
                OnVoiceMessagingMgrDeleteItem onVoiceMessagingMgrDeleteItem = new OnVoiceMessagingMgrDeleteItem(new OtcJsonObject(data.getString(0)));
                // A null result code means the delete succeeded. Any other code is only logged,
                // and observers are not told.
                if (onVoiceMessagingMgrDeleteItem.getResultCode() == null) {
                    notifyVoiceMessageDeleted(onVoiceMessagingMgrDeleteItem.getMessageId());
                } else {
                    OLog.getLogger().warn(TAG, "mwEventCallback " + message.toString() + " error: " + onVoiceMessagingMgrDeleteItem.getResultCode() + " - " + onVoiceMessagingMgrDeleteItem.getComment());
                }
            }else if(message.equalsIgnoreCase(EVENT_SYSTEM_INFORMATION)) {
                OnVoiceMessagingMgrSystemInformation onVoiceMessagingMgrSystemInformation = new OnVoiceMessagingMgrSystemInformation(new OtcJsonObject(data.getString(0)));
                notifySystemInformation(onVoiceMessagingMgrSystemInformation.getType(), onVoiceMessagingMgrSystemInformation.getNumber(), onVoiceMessagingMgrSystemInformation.isAbleToLoad(), onVoiceMessagingMgrSystemInformation.isAbleToBeNotified());
            }else if(message.equalsIgnoreCase(EVENT_ERROR_OCCURRED)) {
                // The parsed MwError is passed to observers.
                notifyMessagingError(new OnErrorOccured(new OtcJsonObject(data.getString(0))).getError());
            }else {
                // Reached only when a subscribed event lacks a branch, since droidGap delivers
                // only the subscribed names.
                OLog.getLogger().warn(TAG, "mwEventCallback - Untreated Message: " + message.toString() + body.toString());
            }
            rslt = new PluginResult(PluginResult.Status.OK, "");
        }
        catch (Exception j)
        {
            OLog.getLogger().debug(TAG,message + j.toString());
            rslt = new PluginResult(PluginResult.Status.NO_RESULT, "");
        }

        return rslt;

    }

    /**
     * No messages are subscribed, so every call gets OK with an empty string.
     */
    @Override
    public PluginResult mwMessageCallback(String message, JSONObject body) {

        PluginResult rslt = new PluginResult(PluginResult.Status.OK, "");
        return rslt;
    }

    private void subscribeMwEvents()
    {
        // Each entry here must have a branch in mwEventCallback, or it falls through to the
        // untreated-message warning.
        String[] event_tab = {
                EVENT_RIGHTS,
                EVENT_NEW_MESSAGE,
                EVENT_UPDATE_MESSAGE,
                EVENT_LOAD_COMPLETE,
                EVENT_MESSAGES_NUMBER,
                EVENT_URL_RESPONSE,
                EVENT_DELETE_MESSAGE,
                EVENT_ERROR_OCCURRED,
                EVENT_SYSTEM_INFORMATION
        };

        OLog.getLogger().debug(TAG,"Request subscribe "+TextUtils.join(", ", event_tab) );
        droidGap.subscribeEvent(MESSAGING_MGR_KEY, event_tab, this);

    }

    /**
     * Subscribes to no messages, which is why mwMessageCallback has no requests to serve.
     */
    private void subscribeNothing() {
        // No message
    }

    /**
     * Left empty: subscription happens in the constructor and in proxyChanged.
     */
    @Override
    public void readyToSubscribeMwEvent() {
    }

    /**
     * Like every notify helper below, this posts one runnable per observer to the UI thread. The
     * cast runs inside run, so an observer of the wrong type fails on the UI thread, after
     * mwEventCallback has already returned OK.
     */
    private void notifyVoiceMessageUpdated(final VoiceMessagingWallItem wallItem){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VoiceMessagingProxyObserver) observer).onVoiceMessageUpdated(wallItem);
                }
            });
        }
    }
    private void notifyVoiceMessageCreated(final VoiceMessagingWallItem wallItem){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VoiceMessagingProxyObserver) observer).onVoiceMessageCreated(wallItem);
                }
            });
        }
    }
    private void notifyVoiceMessageDeleted(final String messageId){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VoiceMessagingProxyObserver) observer).onVoiceMessageDeleted(messageId);
                }
            });
        }
    }

    /**
     * The count is captured as a final int, so every observer receives the same value even though
     * delivery happens later.
     */
    private void notifyVoiceMessagesNumber(final int messagesNumber){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VoiceMessagingProxyObserver) observer).onVoiceMessagesNumber(messagesNumber);
                }
            });
        }
    }

    private void notifyLoadFinished(){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VoiceMessagingProxyObserver) observer).onVmLoadFinished();
                }
            });
        }
    }

    /**
     * Delivers the id and URL pair as parsed from the url-response event.
     */
    private void notifyUrlResponse(final String messageId, final String messageUrl){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VoiceMessagingProxyObserver) observer).onUrlResponse(messageId, messageUrl);
                }
            });
        }
    }

    private void notifyMessagingError(final MwError mwError){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VoiceMessagingProxyObserver) observer).onMessagingMgrErrorOccured(mwError);
                }
            });
        }
    }
    /**
     * All four values are captured as finals before posting, so each observer receives the same
     * snapshot.
     */
    private void notifySystemInformation(final String type, final String number, final boolean ableToLoad, final boolean ableToBeNotified){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VoiceMessagingProxyObserver) observer).onMessagingMgrSystemInformation(type, number, ableToLoad, ableToBeNotified);
                }
            });
        }
    }

    /**
     * Observers registered on this proxy must implement this interface, because every notify
     * helper casts to it.
     */
    public interface VoiceMessagingProxyObserver extends OtcObserver {

        void onVoiceMessageUpdated(VoiceMessagingWallItem wallItem);
        void onVoiceMessageCreated(VoiceMessagingWallItem wallItem);
        void onVoiceMessageDeleted(String messageId);
        void onVoiceMessagesNumber(int nb);
        void onVmLoadFinished();
        void onUrlResponse(String messageId, String messageUrl);
        void onMessagingMgrErrorOccured(MwError error);
        void onMessagingMgrSystemInformation(String type, String number, boolean ableToLoad, boolean ableToBeNotified);
    }
}
