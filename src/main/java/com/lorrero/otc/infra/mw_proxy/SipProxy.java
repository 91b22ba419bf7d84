package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.manager.SipMgr;
import com.lorrero.otc.infra.mw_parser.OnLocalSipMgr_SipConfigurationLoaded;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy for any SQUALE Sip-related request initiated FROM MW (through Javascript) TO Native
 * Proxy for any SQUALE Sip-related message coming FROM Native TO MW (through Javascript).
 * Messages coming from MW through Native interface are intercepted by the application, and notification-mechanism is used.
 */
public class SipProxy extends OtcObservable implements ImwEventCallback
{
    /**
     * Taken from the runtime class. It is used as the log tag and passed to every
     * gap.sendJavascript call.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * These are the JavaScript objects addressed under window.OTCGap.getRoot(). LOCAL_SIP_MANAGER
     * is also the prefix for subscribed events.
     */
    final static String LOCAL_SIP_MANAGER          = "localSipManager";
    final static String NATIVE_INTERFACE           = "nativeInterface";

    /**
     * Compared ignoring case in mwEventCallback.
     */
    final static String EVENT_SIP_CONFIGURATION_LOADED  = "onLocalSipMgr_SIPConfigurationLoaded";
    final static String EVENT_DEVICE_MANAGEMENT_LOADED  = "onLocalSipMgr_DeviceManagementLoaded";

    final static String EVENT_SIP_REGISTER_CHANGE = "onNativeInterface_SIPRegisterChange";
    final static String EVENT_SIP_EVENT           = "onNativeInterface_SIPEvent";
    final static String EVENT_SQUALE_INFOS        = "onNativeInterface_SqualeInfosEvent";

    /**
     * A register change is sent as two strings: the action first, then the status.
     */
    final static String STATUS_SUCCESS           = "success";
    final static String STATUS_IN_PROGRESS       = "inprogress";

    final static String ACTION_CONNECT        = "connect";
    final static String ACTION_DISCONNECT     = "disconnect";

    public interface SipProxyObserver extends OtcObserver
    {
        void onSipConfigurationLoaded(OnLocalSipMgr_SipConfigurationLoaded.SipConfiguration config);
        void onDeviceManagementConfigurationLoaded(String url);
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
    public SipProxy(OTCDroidGap gap)
    {
        OLog.getLogger().verbose(TAG, "SipProxy constructor");
        // Register Native reference
        this.gap = gap;
        // Register mw events handled by this class
        subscribeEvents();
    }

    /**
     * The subscriptions are made again through the new gap, which the earlier registration did not
     * cover.
     */
    public void proxyChanged(OTCDroidGap gap){
        this.gap = gap;
        subscribeEvents();
    }

    /**
     * Dispatches ["connect","success"] under onNativeInterface_SIPRegisterChange.
     */
    public void notifyMwSipRegisterSuccess()
    {
        List<String> paramsList = new ArrayList<String>();
        paramsList.add(ACTION_CONNECT);
        paramsList.add(STATUS_SUCCESS);

        OLog.getLogger().info(TAG, "<From Squale> : Register success");
        dispatchToJs(EVENT_SIP_REGISTER_CHANGE, paramsList);
    }

    public void notifyMwSipUnregisterSuccess()
    {
        List<String> paramsList = new ArrayList<String>();
        paramsList.add(ACTION_DISCONNECT);
        paramsList.add(STATUS_SUCCESS);

        OLog.getLogger().info(TAG, "<From Squale> : Unregister success");
        dispatchToJs(EVENT_SIP_REGISTER_CHANGE, paramsList);
    }

    public void notifyMwSipEvent(String sipEvent)
    {
        // Request contains only one parameter : the sip event, with line breaks replaced by spaces
        List<String> paramsList = new ArrayList<String>();
        // Only "\n" is replaced. A "\r" is kept and escaped by JSONObject.quote, so "A\r\nB" is
        // sent as "A\r B". The event must not be null.
        paramsList.add(sipEvent.replace("\n"," "));

        OLog.getLogger().info(TAG, "<From Squale> : " + sipEvent.toString());
        dispatchToJs(EVENT_SIP_EVENT, paramsList);
    }

    public void notifyMwInfoEvent(String sipInfoEvent)
    {
        // Request contains only one parameter : the info event, with line breaks replaced by spaces
        List<String> paramsList = new ArrayList<String>();
        // Same replacement rule as notifyMwSipEvent.
        paramsList.add(sipInfoEvent.replace("\n"," "));

        OLog.getLogger().info(TAG, "<From Squale> : " + sipInfoEvent.toString());
        dispatchToJs(EVENT_SQUALE_INFOS, paramsList);
    }



    /**
     * Registers the SipMgr class name as soft phone interface on MW side
     * @param softPhoneInterface
     */
    public void registerSoftPhoneInterface(SipMgr softPhoneInterface)
    {
        // TODO : manage "softPhoneInterface" !!
        String toSubmit = new String();
        // Only the class's simple name is sent, giving registerSoftPhoneInterface('SipMgr');.
        toSubmit = "window.OTCGap.getRoot()." + LOCAL_SIP_MANAGER + ".registerSoftPhoneInterface('" + SipMgr.class.getSimpleName() + "');";

        gap.sendJavascript(TAG, toSubmit);
    }



   /* *****************************************************************************************************************
    * Requests to Native ( GAP )
    * ****************************************************************************************************************/
    @Override
    public void readyToSubscribeMwEvent() {

    }

    /**
     * Called when Mw is sending an event to Native with the prefix "localSipManager."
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
            /* First of all retrieve event */
            if(event.equalsIgnoreCase(EVENT_SIP_CONFIGURATION_LOADED))
            {
                JSONArray eventBody = new JSONArray(( eventObj.getString("data")));

                // isNull is true both when index 0 is absent and when it holds JSON null. In
                // either case only an error is logged and OK is still returned.
                if(!eventBody.isNull(0)) {
                    OnLocalSipMgr_SipConfigurationLoaded config = new OnLocalSipMgr_SipConfigurationLoaded(new OtcJsonObject(eventBody.getString(0)));
                    notifySipConfigurationLoaded(config.getSipConfiguration());
                }
                else OLog.getLogger().error(TAG, "SIP configuration is empty !!");
            }
            else if(event.equalsIgnoreCase(EVENT_DEVICE_MANAGEMENT_LOADED))
            {
                JSONArray eventBody = new JSONArray(( eventObj.getString("data")));
                // This branch has no such check: a missing first element throws, and the result
                // becomes NO_RESULT.
                notifyDeviceManagementLoaded(eventBody.getString(0));
            }
            else
            {
                OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: " + event.toString());
            }

            // Unhandled events also answer OK.
            toBeReturned = new PluginResult(PluginResult.Status.OK, "");
        }
        catch (JSONException ex) { OLog.getLogger().error(TAG, ex.toString()); toBeReturned = new PluginResult(PluginResult.Status.NO_RESULT, "");}

        return toBeReturned;
    }

    @Override
    public PluginResult mwMessageCallback(String s, JSONObject jsonObject) {
        // No messages are subscribed for this proxy, so every message is answered OK with no
        // effect.
        return new PluginResult(PluginResult.Status.OK, "");
    }

    private void subscribeEvents()
    {
        String [] eventTable = {
                EVENT_SIP_CONFIGURATION_LOADED,
                EVENT_DEVICE_MANAGEMENT_LOADED
        };

        OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", eventTable));
        // Only these two events are requested, under the "localSipManager" prefix. The register,
        // SIP and info events are sent the other way, through dispatchToJs.
        gap.subscribeEvent(LOCAL_SIP_MANAGER, eventTable, this);

        /* NO MESSAGE */
    }



    /* *****************************************************************************************************************
     * Events notifications
     * ****************************************************************************************************************/

    private void notifySipConfigurationLoaded(final OnLocalSipMgr_SipConfigurationLoaded.SipConfiguration config)
    {
        // Update all observers
        for (final OtcObserver listener : getObservers())
        {
            // Each observer is called on the UI thread and must implement SipProxyObserver.
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SipProxyObserver)listener).onSipConfigurationLoaded(config);
                }
            });
        }
    }

    private void notifyDeviceManagementLoaded(final String url)
    {
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SipProxyObserver)listener).onDeviceManagementConfigurationLoaded(url);
                }
            });
        }
    }



   /* *****************************************************************************************************************
    * Helpers
    * ****************************************************************************************************************/

    /**
     * Send GAP request to Javascript
     */
    private void dispatchToJs(String event, List<String> parameters)
    {
        /* Build string json array */
        String toSend = new String();

        // The event name goes in raw between single quotes, so it must not contain a quote. Only
        // the class constants are passed here.
        toSend += "window.OTCGap.getRoot()." + NATIVE_INTERFACE + ".dispatch('" + event + "',[";
        // The last element is written after the loop so the list ends without a comma. For ("E",
        // ["connect","success"]) the call is dispatch('E',["connect","success"]);. The list must
        // hold at least one element: an empty list throws IndexOutOfBoundsException at the last
        // get, and nothing is sent.
        for (int i=0;i<(parameters.size()-1); i++)
            toSend += JSONObject.quote(parameters.get(i)) + ",";

        toSend += JSONObject.quote(parameters.get(parameters.size()-1)) + "]);";

        /* Post message */
        gap.sendJavascript(TAG, toSend);
    }
}
