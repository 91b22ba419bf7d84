/*
 * Connects native code to the JavaScript system manager reached through droidGap, both for
 * incoming events and for two number-formatting requests. The constructor and proxyChanged each
 * subscribe this object to five events and two messages on the current droidGap. mwEventCallback
 * parses each event's data array. The dialing-rules event builds an AlcDialRulesItem, stores it on
 * the application, tells the JavaScript side to switch to native numbering and then notifies
 * observers. The other events update user or meeting-manager state, or pass loaded servers to
 * observers. mwMessageCallback answers makeDialable and makeCanonical by applying that stored rule
 * through AlcNumberingRules.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.cyrero.common.numbering.AlcDialRulesItem;
import com.cyrero.common.numbering.AlcNumberingRules;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.ServerLoaded;
import com.lorrero.otc.infra.mw_parser.OnSystemMgrMaxConferenceDurationChange;
import com.lorrero.otc.infra.mw_parser.OnSystemMgrParametersChange;
import com.lorrero.otc.infra.mw_parser.OnSystemMgrServerLoaded;
import com.lorrero.otc.infra.mw_parser.onSystemMgrPresentationsTypesChange;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemProxy extends OtcObservable implements ImwEventCallback {

    /**
     * Keys read from the first entry of the exceptions array inside externalPrefixRule.
     */
    static final String BEGIN = "begin";
    static final String LENGTH_KEY = "length";
    static final String EVENT_DIALING_RULES_POSITIONED = "onSystemMgr_dialingRulesPositioned";
    static final String EVENT_PRESENTATIONS_TYPES_CHANGE = "onSystemMgr_presentationsTypesChange";
    static final String EVENT_SYSTEM_PARAMETERS_CHANGE = "onSystemMgr_systemParametersChange";
    static final String EVENT_MAX_CONFERENCE_DURATION_CHANGE = "onSystemMgr_maxConferenceDurationChange";
    static final String EVENT_SERVERS_LOADED = "onSystemMgr_serversLoaded";

    /**
     * Message names answered synchronously by mwMessageCallback with a PluginResult carrying the
     * converted number.
     */
    static final String MAKE_DIALABLE_MESSAGE = "makeDialable";
    static final String MAKE_CANONICAL_MESSAGE = "makeCanonical";

    /**
     * JSON keys read by parseDialingRules and by the event branches of mwEventCallback.
     */
    static final String DIALING_RULES_KEY = "dialingRules";
    static final String AREA_CODE_KEY = "areaCode";
    static final String COUNTRY_CODE_KEY = "countryCode";
    static final String EXTERNAL_PREFIX_KEY = "externalPrefix";
    static final String EXTERNAL_PREFIX_RULE_KEY = "externalPrefixRule";
    static final String MIN_NUMBER_LENGTH_KEY = "minNumberLength";
    static final String EXCEPTIONS_KEY = "exceptions";
    static final String PRESENTATIONS_TYPES_ALLOWED_KEY = "presentationsTypesAllowed";
    static final String PARAMETERS_KEY = "parameters";
    static final String MAXIMUM_CONFERENCE_DURATION_KEY = "maximumConferenceDuration";

    static final String SYSTEM_MANAGER_NAME = "systemManager ";

    private final String TAG = "SystemProxy";
    private OTCDroidGap droidGap;
    AlcDialRulesItem    dialRulesItem = null;

    /**
     * Subscribes straight away, so gap must be non-null when the proxy is built.
     */
    public SystemProxy(OTCDroidGap gap)
    {
        OLog.getLogger().verbose(TAG, "<lc>System Proxy constructor");
        droidGap = gap;
        subscribeMwEvents();
        subscribeMwMessages();
    }

    /**
     * Points the proxy at a new gap and subscribes again on it; nothing here unsubscribes from the
     * previous gap.
     */
    public void proxyChanged(OTCDroidGap gap)
    {
        droidGap = gap;
        subscribeMwEvents();
        subscribeMwMessages();
    }

    /**
     * Each name listed here needs a matching branch in mwMessageCallback, or the request gets an
     * OK result with an empty string.
     */
    private void subscribeMwMessages()
    {
        String[] message_tab = {
                                MAKE_DIALABLE_MESSAGE,
                                MAKE_CANONICAL_MESSAGE
        };
        OLog.getLogger().debug(TAG,"Request subscribeMessage : "+TextUtils.join(", ", message_tab) );
        droidGap.subscribeMessage(message_tab, this);
    }

    /**
     * Each event listed here needs a branch in mwEventCallback, or it only logs a warning.
     */
    private void subscribeMwEvents()
    {
        String[] event_tab = {
                EVENT_DIALING_RULES_POSITIONED,
                EVENT_PRESENTATIONS_TYPES_CHANGE,
                EVENT_SYSTEM_PARAMETERS_CHANGE,
                EVENT_SERVERS_LOADED,
                EVENT_MAX_CONFERENCE_DURATION_CHANGE
        };
        OLog.getLogger().debug(TAG,"Request subscribeEvent : "+TextUtils.join(", ", event_tab) );
        droidGap.subscribeEvent(SYSTEM_MANAGER_NAME, event_tab, this);
    }

    /**
     * The body must hold a "data" string containing a JSON array, e.g. "[{...}]". Any
     * JSONException gives a NO_RESULT result; other exceptions are not caught here. Events without
     * a branch are logged and still answered OK.
     */
    @Override
    public PluginResult mwEventCallback(String message, JSONObject body) {
        PluginResult rslt;

        try
        {
            OLog.getLogger().info(TAG,"<From MW>Event: "+message.toString() + " Body: "+body.toString());

            JSONArray data = new JSONArray(body.getString("data"));

            if(message.equalsIgnoreCase(EVENT_DIALING_RULES_POSITIONED))
            {
                // Order matters: parseDialingRules stores the rule before JavaScript is switched
                // and observers are notified, so they can read it. If parsing fails inside
                // parseDialingRules, the error is swallowed there and these two steps still run
                // with the previous rule.
                JSONObject parsedBody = data.getJSONObject(0);
                parseDialingRules(parsedBody.getJSONObject(DIALING_RULES_KEY));
                switchToNativeNumbering();
                notifyLibNumberingReady();
            }
            else if(message.equalsIgnoreCase(EVENT_PRESENTATIONS_TYPES_CHANGE)) {
                JSONObject parsedBody = data.getJSONObject(0);
                onSystemMgrPresentationsTypesChange onSystemMgrPresentationsTypes = new onSystemMgrPresentationsTypesChange(parsedBody.getJSONObject(PRESENTATIONS_TYPES_ALLOWED_KEY));
                // Presentation types go on the getUser_2 object, not on this proxy.
                OtcApplication.getInstance().getUser_2().setPresentationsTypesAllowed(onSystemMgrPresentationsTypes.getPresentationsTypesAllowed());
            }
            else if(message.equalsIgnoreCase(EVENT_SYSTEM_PARAMETERS_CHANGE)) {
                JSONObject parsedBody = data.getJSONObject(0);
                OnSystemMgrParametersChange onSystemMgrParameters = new OnSystemMgrParametersChange(parsedBody.getJSONObject(PARAMETERS_KEY));
                OtcApplication.getInstance().getUser_2().setSystemParameters(onSystemMgrParameters.getSystemParameter());
            }
            else if(message.equalsIgnoreCase(EVENT_MAX_CONFERENCE_DURATION_CHANGE)) {
                JSONObject parsedBody = data.getJSONObject(0);
                OnSystemMgrMaxConferenceDurationChange onSystemMgrMaxConferenceDurationChange = new OnSystemMgrMaxConferenceDurationChange(parsedBody.getJSONObject(MAXIMUM_CONFERENCE_DURATION_KEY));
                // This value is kept by the meeting manager rather than the user object.
                OtcApplication.getMeetingMgr().setMaxConferenceDurations(onSystemMgrMaxConferenceDurationChange.getMaxConferenceDurations());
            }
            else if(message.equalsIgnoreCase(EVENT_SERVERS_LOADED)) {
                // An empty data array is skipped silently and still answered OK.
                if(data.length()>0) {
                    JSONArray servers = data.getJSONObject(0).getJSONArray("servers");
                    final OnSystemMgrServerLoaded onSystemMgrServerLoaded = new OnSystemMgrServerLoaded(servers);
                    // Servers are parsed once; one runnable per observer is posted to the UI
                    // thread, and all of them share the same parsed list.
                    for (final OtcObserver observer : getObservers()) {
                        OtcApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SystemProxyObserver) observer).onServerLoaded(onSystemMgrServerLoaded.getServers());
                            }
                        });
                    }
                }
            }
            else {
                OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: " + message.toString());
            }
            rslt = new PluginResult(PluginResult.Status.OK, "");
        }
        catch (JSONException j)
        {
            OLog.getLogger().error(TAG,message.toString() + j.toString());
            // NO_RESULT rather than ERROR tells the JavaScript side that nothing was produced.
            rslt = new PluginResult(PluginResult.Status.NO_RESULT, "");
        }

        return rslt;

    }

    /**
     * Both messages require a "number" string and answer ERROR without it. With no dialing rule
     * stored, makeDialable returns the input unchanged, while makeCanonical returns an empty
     * string. Any other message gets OK with an empty string.
     */
    @Override
    public PluginResult mwMessageCallback(String message, JSONObject body) {

        PluginResult rslt;
        String number = "";

        OLog.getLogger().verbose(TAG,"dispatchJSEvent: "+message.toString());

        if( message.equalsIgnoreCase(MAKE_DIALABLE_MESSAGE) ) {
            try {
                number = body.getString("number");
            } catch (JSONException j) {
                OLog.getLogger().error(TAG, "Problem to get Make dialable number: " + j.toString());
                rslt = new PluginResult(PluginResult.Status.ERROR, "");
                return rslt;
            }

            // Starting from the input lets the number pass through unchanged when no rule has
            // arrived yet.
            String dialableNumber = number;
            if (OtcApplication.getInstance().getDialingRule() != null) {
                try {
                    dialableNumber = AlcNumberingRules.getInstance().makePhoneNumber(OtcApplication.getInstance().getDialingRule(), number);
                } catch (IllegalArgumentException i) {
                    // At this point dialableNumber still holds the original input, because the
                    // assignment did not complete.
                    OLog.getLogger().error(TAG, "Problem to make dialable: " + dialableNumber + i.toString());
                    rslt = new PluginResult(PluginResult.Status.ERROR, "");
                    return rslt;
                }
            }
            rslt = new PluginResult(PluginResult.Status.OK, dialableNumber);

        }
        else if( message.equalsIgnoreCase(MAKE_CANONICAL_MESSAGE) ) {
            boolean externalCall = false;
            try {
                number = body.getString("number");
                // "prefix" is mandatory. Without it the request fails with ERROR even when
                // "number" is present.
                externalCall = body.getBoolean("prefix");
            } catch (JSONException j) {
                OLog.getLogger().error(TAG, "Problem analyze make canonical: " + j.toString());
                rslt = new PluginResult(PluginResult.Status.ERROR, "");
                return rslt;
            }

            // Stays empty when no dialing rule is stored, so the caller receives OK with "".
            String canonicalNumber = "";
            if (OtcApplication.getInstance().getDialingRule() != null) {
                try {
                    canonicalNumber = AlcNumberingRules.getInstance().makeCanonicalNumber(OtcApplication.getInstance().getDialingRule(), number, null, externalCall);
                } catch (IllegalArgumentException i) {
                    OLog.getLogger().error(TAG, "Problem to make canonical: " + number + i.toString());
                    rslt = new PluginResult(PluginResult.Status.ERROR, "");
                    return rslt;
                }
            }
            rslt = new PluginResult(PluginResult.Status.OK, canonicalNumber);
        } else {
            rslt = new PluginResult(PluginResult.Status.OK, "");
        }
        return rslt;
    }

    /**
     * Every field is optional and falls back to "" or 0. Example:
     * {"countryCode":"33","externalPrefix":"0","externalPrefixRule":{"minNumberLength":5}} gives
     * the item ("33","0",5,"",0,""). Any JSONException (a wrong type, or an empty exceptions
     * array) is logged, and no new rule is stored.
     */
    private void parseDialingRules(JSONObject body)
    {
        String iCntryCode = "";
        String iAreaCode = "";
        String iPfx = "";
        int iAddPfxForNbLen = 0;
        int length = 0;
        String begin = "";

        OLog.getLogger().verbose(TAG,"Dialing rules: " + body);

        try
        {
            if(body.has(COUNTRY_CODE_KEY))
            {
                iCntryCode = body.getString(COUNTRY_CODE_KEY);
            }
            if(body.has(AREA_CODE_KEY))
            {
                iAreaCode = body.getString(AREA_CODE_KEY);
            }
            if(body.has(EXTERNAL_PREFIX_KEY))
            {
                iPfx = body.getString(EXTERNAL_PREFIX_KEY);
            }
            if(body.has(EXTERNAL_PREFIX_RULE_KEY))
            {
                JSONObject externalPrefixRule =  body.getJSONObject(EXTERNAL_PREFIX_RULE_KEY);
                if(externalPrefixRule.has(MIN_NUMBER_LENGTH_KEY))
                {
                    iAddPfxForNbLen = externalPrefixRule.getInt(MIN_NUMBER_LENGTH_KEY);
                }
                if(externalPrefixRule.has(EXCEPTIONS_KEY))
                {
                    JSONArray exceptions =  externalPrefixRule.getJSONArray(EXCEPTIONS_KEY);
                    // Only the first exception entry is read. An empty array makes
                    // getJSONObject(0) throw, which aborts the whole parse.
                    JSONObject parsedBody = exceptions.getJSONObject(0);
                    if(parsedBody.has(BEGIN))
                    {
                        begin = parsedBody.getString(BEGIN);
                    }
                    if(parsedBody.has(LENGTH_KEY))
                    {
                        length = parsedBody.getInt(LENGTH_KEY);
                    }
                }
            }

            OLog.getLogger().verbose(TAG,
                    "countryCode: "+iCntryCode+
                            " extPfx :"+iPfx+
                            " iAddPfxForNbLen "+iAddPfxForNbLen+
                            " areaCode "+iAreaCode+
                            " length "+length+
                            " begin "+begin);

            // The argument order differs from the JSON order: country, external prefix, minimum
            // length, area code, exception length, exception begin.
            AlcDialRulesItem rulesItem = new AlcDialRulesItem(
                    iCntryCode,
                    iPfx,
                    iAddPfxForNbLen,
                    iAreaCode,
                    length,
                    begin);

            // Stored on the application, which is where mwMessageCallback reads it for every
            // conversion.
            OtcApplication.getInstance().setDialingRule(rulesItem);
        }
        catch (JSONException j)
        {
            OLog.getLogger().error(TAG, j.toString());
        }
    }

    /**
     * Intentionally empty: subscriptions are made in the constructor and in proxyChanged instead.
     */
    @Override
    public void readyToSubscribeMwEvent() {

    }

    /**
     * Runs a JavaScript call through droidGap; this happens only after a dialing-rules event.
     */
    private void switchToNativeNumbering() {
        droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().nativeInterface.switchToNativeNumbering();");
    }

    /**
     * One runnable per observer is posted to the UI thread. The cast inside run means a registered
     * observer that does not implement SystemProxyObserver fails there, not in the event callback.
     */
    private void notifyLibNumberingReady(){
        for(final OtcObserver observer : getObservers()){
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((SystemProxyObserver)observer).onLibNumberingReady();
                }
            });
        }
    }

    /**
     * Observers registered on this proxy must implement this, because every notification casts to
     * it.
     */
    public interface SystemProxyObserver extends OtcObserver {
        void onLibNumberingReady();
        void onServerLoaded(List<ServerLoaded> servers);
    }
}
