/*
 * Bridges screen-sharing viewer traffic between the middleware's JavaScript layer and native
 * observers. When constructed, and again whenever proxyChanged swaps the gap, it subscribes this
 * object on the gap to four "sharingManager" events and to the "stopViewing" message.
 * mwEventCallback and mwMessageCallback parse the incoming JSON and hand the fields to the notify
 * methods. Those methods post one Runnable per registered observer onto the UI thread, where each
 * observer is cast to SharingProxyObserver. In the other direction, startViewing builds a
 * JavaScript call string and sends it through the gap.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.mw_parser.OnSharingMgrViewerEvent;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy for any SharingManager-related request initiated FROM MW (through Javascript) TO Native
 * Proxy for any SharingManager-related message coming FROM Native TO MW (through Javascript).
 * Messages coming from MW through Native interface are intercepted by the application, and notification-mechanism is used.
 */
public class SharingProxy extends OtcObservable implements ImwEventCallback
{
    /**
     * Computed from the runtime class, so a subclass would log under its own name. It is also
     * passed as the first argument of every sendJavascript call made here.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Observers registered on this proxy must implement this interface, because every notify
     * method casts to it. Its callbacks run on the UI thread.
     */
    public interface SharingProxyObserver extends OtcObserver
    {
        void onSharingViewerSessionAvailable(String callId, String sessionId, String applicationName, Contact owner);
        void onSharingViewerLegOpened(String callId, String sessionId, String mediaUrl);
        /**
         * Reached from three sources: the viewerLegClosed event, the sessionClosed event and the
         * "stopViewing" message.
         */
        void onSharingViewerLegClosed(String callId, String sessionId);
    }


   /* *****************************************************************************************************************
    * Fields
    * ****************************************************************************************************************/

    /** Native gap reference */
    private OTCDroidGap                             gap;



   /* *****************************************************************************************************************
    * Lifecycle
    * ****************************************************************************************************************/

    /**
     * Constructor
     * @param gap for direct access to Native
     */
    public SharingProxy(OTCDroidGap gap)
    {
        OLog.getLogger().verbose(TAG, "<lc> SharingProxy constructor");
        // The gap must be assigned before subscribing, because both subscribe methods call through
        // it.
        this.gap = gap;
        // Register mw events handled by this class
        subscribeEvents();
        subscribeMessages();
    }

    /**
     * Points the proxy at a new gap and repeats both subscriptions there. Without this, the new
     * gap would not route sharing events or messages to this callback.
     */
    public void proxyChanged(OTCDroidGap gap){
        this.gap = gap;
        // Register mw events handled by this class
        subscribeEvents();
        subscribeMessages();
    }

    /**
     * Left empty because subscription already happens in the constructor and in proxyChanged.
     */
    @Override
    public void readyToSubscribeMwEvent() {

    }

    /**
     * Called when Mw is sending an event to Native with the prefix "sharingManager."
     * This callback method is set inside the subscribeEvent() method.
     *
     * @param event             the callbackId triggered
     * @param eventObj          the JSON Object containing all the information
     *
     * @return  The plugin result
     */
    @Override
    public PluginResult mwEventCallback(String event, JSONObject eventObj)
    {
        PluginResult toBeReturned;

        try
        {
            // event and eventObj must be non-null. A NullPointerException here is not a
            // JSONException, so the catch below would not handle it.
            OLog.getLogger().info(TAG, "<From MW>Event: " + event.toString() + " Body: " +eventObj.toString());

            /* First of all retrieve event */
            JSONArray eventBody = new JSONArray(( eventObj.getString("data")));

            if (event.equalsIgnoreCase("onSharingMgr_viewerSessionAvailable"))
            {
                // "data" holds the text of a JSON array, and only element 0 is used. For data
                // "[\"{...}\"]", getString(0) returns the inner object text, which is re-parsed as
                // an OtcJsonObject. An empty array throws a JSONException before any observer is
                // notified.
                final OnSharingMgrViewerEvent sharingMgrViewerEvent = new OnSharingMgrViewerEvent(new OtcJsonObject(eventBody.getString(0)));

                notifyViewerSessionAvailable(sharingMgrViewerEvent.getCallId(),
                                             sharingMgrViewerEvent.getSessionId(),
                                             sharingMgrViewerEvent.getApplicationName(),
                                             sharingMgrViewerEvent.getOwner());
            }
            else if (event.equalsIgnoreCase("onSharingMgr_viewerLegOpened"))
            {
                final OnSharingMgrViewerEvent sharingMgrViewerEvent = new OnSharingMgrViewerEvent(new OtcJsonObject(eventBody.getString(0)));
                notifyViewerLegOpened(sharingMgrViewerEvent.getCallId(),
                                      sharingMgrViewerEvent.getSessionId(),
                                      sharingMgrViewerEvent.getMediaUrl());
            }
            else if (event.equalsIgnoreCase("onSharingMgr_viewerLegClosed") ||
                     event.equalsIgnoreCase("onSharingMgr_sessionClosed"))
            {
                // A closed session is reported to observers exactly like a closed viewer leg, with
                // only callId and sessionId.
                final OnSharingMgrViewerEvent sharingMgrViewerEvent = new OnSharingMgrViewerEvent(new OtcJsonObject(eventBody.getString(0)));
                notifyViewerLegClosed(sharingMgrViewerEvent.getCallId(),
                                      sharingMgrViewerEvent.getSessionId());
            }
            else
            {
                // Unknown names are only logged. The method still falls through and returns OK.
                OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: " + event.toString());
            }

            // OK only means the event was parsed and dispatched. The observer callbacks are just
            // queued on the UI thread and may not have run yet.
            toBeReturned = new PluginResult(PluginResult.Status.OK, "");
        }
        catch (JSONException ex) { OLog.getLogger().error(TAG, ex.toString()); toBeReturned = new PluginResult(PluginResult.Status.NO_RESULT, "");}

        // A missing "data" key, unparsable array text or an empty array yields NO_RESULT. In that
        // case no observer is notified.
        return toBeReturned;
    }

    @Override
    public PluginResult mwMessageCallback(String messageId, JSONObject messageObj)
    {
        // messageId must be non-null. Any message other than "stopViewing" does nothing and
        // returns OK.
        OLog.getLogger().verbose(TAG, "dispatchJSMessage: " + messageId.toString());
        PluginResult toBeReturned;

        /* The "stopViewing" message notifies observers that the viewer leg is closed */
        if(messageId.equalsIgnoreCase("stopViewing"))
        {
            try
            {
                // Unlike events, this message carries callId and sessionId as top-level keys, with
                // no "data" wrapper.
                notifyViewerLegClosed(
                        messageObj.getString("callId"),
                        messageObj.getString("sessionId")
                );
            }
            catch (JSONException ex)
            {
                OLog.getLogger().error(TAG, "stopViewing: problem with json structure: " + ex.toString());
                // If either key is missing, the result is ERROR and no observer is notified.
                toBeReturned = new PluginResult(PluginResult.Status.ERROR, "");
                return toBeReturned;
            }
        }

        toBeReturned = new PluginResult(PluginResult.Status.OK, "");
        return toBeReturned;
    }



   /* *****************************************************************************************************************
    * Requests to Native ( GAP )
    * ****************************************************************************************************************/

    private void subscribeEvents()
    {
        // These names must match the branches in mwEventCallback. A name listed here without a
        // branch would only produce the "Untreated Event" warning.
        String [] eventData = {
                "onSharingMgr_viewerSessionAvailable",
                "onSharingMgr_viewerLegOpened",
                "onSharingMgr_viewerLegClosed",
                "onSharingMgr_sessionClosed"
        };

        OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", eventData));
        // Subscribed under the "sharingManager" prefix, with this object as the callback that
        // receives the events.
        gap.subscribeEvent("sharingManager", eventData, this);
    }

    private void subscribeMessages()
    {
        String[] expectedMessages =
        {
            "stopViewing"
        };

        OLog.getLogger().debug(TAG, "Request subscribeMessage : " + TextUtils.join(", ", expectedMessages));
        // Messages are subscribed without a manager prefix, so routing rests on the message id
        // alone.
        gap.subscribeMessage(expectedMessages, this);
    }



   /* *****************************************************************************************************************
    * Sharing manager - Requests to Native
    * ****************************************************************************************************************/

    public void startViewing(String callId, String sessionId, String mediaUrl)
    {
        // callId and sessionId go into one JSON object, and mediaUrl is passed as a separate
        // quoted argument. For example, c1, s1, u gives roughly
        // startViewing({"callId":"c1","sessionId":"s1"}, "u").
        JSONObject paramsJson = new JSONObject();

        try
        {
            paramsJson.put("callId", callId);
            paramsJson.put("sessionId", sessionId);
        }
        catch (JSONException ex)
        {
            OLog.getLogger().error(TAG, "problem while building 'params' json structure !! (" + ex.toString() + ")");
            // If the parameters cannot be built, nothing is sent to JavaScript.
            return;
        }

        // JSONObject.quote escapes quotes and backslashes, so the URL stays a single string
        // literal in the generated script.
        gap.sendJavascript(TAG,
                "window.OTCGap.getRoot().sharingManager.startViewing(" +
                        paramsJson.toString() +   // callId, sessionId
                        ", " + JSONObject.quote(mediaUrl) + ")"
        );
    }



   /* *****************************************************************************************************************
    * Events notifications
    * ****************************************************************************************************************/

    private void notifyViewerSessionAvailable(final String callId, final String sessionId,
                                              final String applicationName, final Contact owner)
    {
        // Each observer gets its own Runnable, which captures the final arguments. An observer
        // that is not a SharingProxyObserver fails with ClassCastException when its Runnable runs
        // on the UI thread.
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SharingProxyObserver)listener).onSharingViewerSessionAvailable(callId, sessionId, applicationName, owner);
                }
            });
        }
    }

    /**
     * Follows the same per-observer UI-thread posting as the other notify methods. mediaUrl is
     * forwarded exactly as parsed.
     */
    private void notifyViewerLegOpened(final String callId, final String sessionId, final String mediaUrl)
    {
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SharingProxyObserver)listener).onSharingViewerLegOpened(callId, sessionId, mediaUrl);
                }
            });
        }
    }

    /**
     * Shared by both close events and by the "stopViewing" message, so observers cannot tell which
     * source closed the leg.
     */
    private void notifyViewerLegClosed(final String callId, final String sessionId)
    {
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SharingProxyObserver)listener).onSharingViewerLegClosed(callId, sessionId);
                }
            });
        }
    }
}
