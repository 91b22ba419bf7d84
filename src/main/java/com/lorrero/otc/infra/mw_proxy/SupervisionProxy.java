/*
 * Sends supervision-group requests from native code to the middleware's JavaScript, and turns
 * middleware "supervisionManager" events into observer callbacks. The request methods build
 * JavaScript call strings with JSON-quoted arguments and send them through the gap, often with a
 * requestId the caller supplies. The constructor and proxyChanged set the gap and then subscribe
 * to the event table. mwEventCallback reads the "data" array, takes its first element and
 * dispatches on the event name to notify methods. Those methods post one Runnable per observer
 * onto the UI thread. Middleware messages are not handled: mwMessageCallback returns OK for any
 * message.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.SupervisionGroup;
import com.lorrero.otc.infra.data_model.SupervisionMemberInfo;
import com.lorrero.otc.infra.mw_parser.OnErrorOccured;
import com.lorrero.otc.infra.mw_parser.OnSupervisionMgrGetGroup;
import com.lorrero.otc.infra.mw_parser.OnSupervisionMgrGroupModified;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This proxy listen to events really sent by the middleware and behind the "supervisionManager." prefix.
 * This is used to notify the observers when those events are triggered.
 */

public class SupervisionProxy extends OtcObservable implements ImwEventCallback
{
    /**
     * Serves both as the subscription prefix and as the object name in every generated JavaScript
     * path, so both must agree with the middleware.
     */
    final static String MANAGER									= "supervisionManager";
    /**
     * Key under which a getGroup response nests the group object.
     */
    final static String GROUP									    = "group";
	private final String TAG								        = "SupervisionProxy";

    /**
     * An event name reaches mwEventCallback only if it is listed in subscribeEvents, and matching
     * against it ignores case.
     */
    final static String EVENT_ERROR_OCCURRED					    = "onSupervisionMgr_ErrorOccurred";
    final static String EVENT_CAPABILITIES_RESPONSE				    = "onSupervisionMgr_capabilitiesResponse";
    final static String EVENT_GET_GROUP_RESPONSE				    = "onSupervisionMgr_getGroupResponse";
    final static String EVENT_GET_MY_GROUPS_RESPONSE				= "onSupervisionMgr_getMyGroupsResponse";
    final static String EVENT_GROUP_MODIFIED					    = "onSupervisionMgr_groupModified";
    final static String EVENT_GROUP_MEMBER_INSERTED					= "onSupervisionMgr_groupMemberInserted";
    final static String EVENT_GROUP_MEMBER_REMOVED					= "onSupervisionMgr_groupMemberRemoved";
    final static String EVENT_SUPERVISED_UPDATED					= "onSupervisionMgr_supervisedUpdated";

   /* *****************************************************************************************************************
     * Members
     * ****************************************************************************************************************/

	/** Native gap reference */
	private OTCDroidGap 	gap;

   /* *****************************************************************************************************************
     * Constructor
     * ****************************************************************************************************************/

    public SupervisionProxy(OTCDroidGap gap)
    {
        OLog.getLogger().verbose(TAG, "<lc> SharingProxy constructor");
        // The gap is assigned before subscribing, because subscribeEvents calls through it.
        this.gap = gap;
        subscribeEvents();
    }

    /**
     * Repoints the proxy at a new gap and subscribes the event table there. Requests sent
     * afterwards also go through the new gap.
     */
    public void proxyChanged(OTCDroidGap gap){
        this.gap = gap;
        subscribeEvents();
    }
    /* *****************************************************************************************************************
     * Other
     * ****************************************************************************************************************/

    public interface SupervisionProxyObserver extends OtcObserver
    {
        void onErrorOccurred(MwError error);
        void onCapabilitiesResponse(boolean getRight, boolean logRight, boolean maskRight);
        /**
         * requestId is read back from the response, so the caller can match it to the id given to
         * getMyGroups.
         */
        void onMyGroupsResponse(List<SupervisionGroup> groups, String requestId);
        void onGroupMemberModified(String groupId, List<SupervisionMemberInfo> membersAdded, List<SupervisionMemberInfo> membersRemoved, List<SupervisionMemberInfo> membersModified);
        /**
         * Called both for getGroup responses and for member-inserted events, and each time it
         * receives the whole parsed group.
         */
        void onGroupMemberInserted(SupervisionGroup group);
        /**
         * Receives only the "identifier" string of the removed member.
         */
        void onGroupMemberRemoved(String identifier);
    }

    /* *****************************************************************************************************************
     * Requests to Native ( Gap )
     * ****************************************************************************************************************/
    public void getCapabilities(String identifier)
    {
        // Sends the identifier as one quoted string. For example, u1 gives
        // window.OTCGap.getRoot().supervisionManager.getCapabilities("u1"), and the answer comes
        // back as the capabilities-response event.
        gap.sendJavascript(TAG, "window.OTCGap.getRoot()" +
                                "." + MANAGER +
                                ".getCapabilities" +
                                "(" + JSONObject.quote(identifier) + ")"
        );
    }
    public void getGroup(String groupId, String requestId)
    {
        JSONObject paramsJson = new JSONObject();

        try
        {
            // groupId is wrapped in an object, and requestId is passed as a second quoted
            // argument. For example, g7 and r1 give getGroup({"groupId":"g7"},"r1");.
            paramsJson.put("groupId", groupId);
        }
        catch (JSONException ex)
        {
            OLog.getLogger().error(TAG, "loginGroup: problem while building 'params' json structure !! (" + ex.toString() + ")");
            // Nothing is sent if the parameters cannot be built.
            return;
        }

        gap.sendJavascript(TAG, "window.OTCGap.getRoot()" +
                                "." + MANAGER +
                                ".getGroup" +
                                "(" + paramsJson.toString() + "," + JSONObject.quote(requestId) + ");"
        );
    }
    /**
     * The reply arrives as the getMyGroupsResponse event and carries this requestId back.
     */
    public void getMyGroups(String requestId)
    {
        gap.sendJavascript(TAG, "window.OTCGap.getRoot()" +
                "." + MANAGER +
                ".getMyGroups" +
                "(" + JSONObject.quote(requestId) + ")"
        );
    }
    public void loginGroup(String groupId, SupervisionMemberInfo.SupervisionRole role, String requestId)
    {
        JSONObject paramsJson = new JSONObject();

        try
        {
            paramsJson.put("groupId", groupId);
            // The role is sent as its toString() text. A null role throws NullPointerException,
            // which the JSONException catch does not handle.
            paramsJson.put("role",     role.toString());
        }
        catch (JSONException ex)
        {
            OLog.getLogger().error(TAG, "loginGroup: problem while building 'params' json structure !! (" + ex.toString() + ")");
            return;
        }

        gap.sendJavascript(TAG, "window.OTCGap.getRoot()" +
                                "." + MANAGER +
                                ".loginGroup" +
                                "(" + paramsJson.toString() + ", " + JSONObject.quote(requestId) + ")"
        );
    }


    public void logoffGroup(String groupId, String requestId)
    {
        JSONObject paramsJson = new JSONObject();

        try
        {
            paramsJson.put("groupId", groupId);
        }
        catch (JSONException ex)
        {
            OLog.getLogger().error(TAG, "logoffGroup: problem while building 'params' json structure !! (" + ex.toString() + ")");
            return;
        }

        // The JavaScript method called is "logoutGroup", so renaming either side breaks the call.
        gap.sendJavascript(TAG, "window.OTCGap.getRoot()" +
                                "." + MANAGER +
                                ".logoutGroup" +
                                "(" + paramsJson.toString() + ", " + JSONObject.quote(requestId) + ")"
        );
    }

    /**
     * Left empty because subscription happens in the constructor and in proxyChanged.
     */
    @Override
    public void readyToSubscribeMwEvent() {

    }

    @Override
    public PluginResult mwEventCallback(String statusId, final JSONObject jsonStatus) {
        PluginResult toBeReturned;
        try {
            OLog.getLogger().info(TAG, "<From MW>Event: " + statusId.toString() + " Body: " + jsonStatus.toString());
            // "data" is the text of a JSON array, and each branch reads only element 0. An empty
            // array throws and leads to NO_RESULT.
            JSONArray jsDatas= new JSONArray((jsonStatus.getString("data")));
            if (statusId.equalsIgnoreCase(EVENT_CAPABILITIES_RESPONSE)){
				JSONObject jsonObjDataEvent = jsDatas.getJSONObject(0);
                // Without a "capabilities" object, no observer is notified, but the method still
                // returns OK.
                if (jsonObjDataEvent.has("capabilities")){
					JSONObject capabilities = jsonObjDataEvent.getJSONObject("capabilities");
                    boolean getRight  = capabilities.getBoolean("getRight");
                    boolean logRight  = capabilities.getBoolean("logRight");
                    // All three flags are required. Missing any one of them raises a
                    // JSONException, which yields NO_RESULT and no notification.
                    boolean maskRight = capabilities.getBoolean("maskRight");

                    notifyCapabilitiesResponse(getRight, logRight, maskRight);
                }

            }
            else if (statusId.equalsIgnoreCase(EVENT_GET_MY_GROUPS_RESPONSE)){
				JSONObject myGroupsObj = jsDatas.getJSONObject(0);
                // requestId is read before "groups" is checked, so a response that lacks it fails
                // with NO_RESULT even when groups are present.
                String requestId = myGroupsObj.getString("requestId");
                List<SupervisionGroup> myGroups= new ArrayList<>();

                // If "groups" is absent, observers hear nothing at all. An empty array, as in
                // {"requestId":"r1","groups":[]}, instead notifies them with an empty list.
                if(myGroupsObj.has("groups")) {
					JSONArray groupsArray = myGroupsObj.getJSONArray("groups");
                    // Provide list of all groups
                    for(int i=0; i<groupsArray.length(); i++){
                        // Each entry is taken as text and re-parsed into a group. If one entry
                        // fails, the whole response is dropped and the list is never delivered.
                        myGroups.add(new OnSupervisionMgrGetGroup(new OtcJsonObject(groupsArray.getString(i))).getGroup());
                    }
                    notifyMyGroupsResponse(myGroups,requestId);
                }

            }
            else if(statusId.equalsIgnoreCase(EVENT_ERROR_OCCURRED)) {
				final OnErrorOccured error = new OnErrorOccured(new OtcJsonObject(jsDatas.getString(0)));
                notifyErrorOccurred(error.getError());
            }
            else if(statusId.equalsIgnoreCase(EVENT_GROUP_MODIFIED)) {
				// Builds the three member lists (added, removed and modified) for the group.
				final OnSupervisionMgrGroupModified groupModified = new OnSupervisionMgrGroupModified(new OtcJsonObject(jsDatas.getString(0)));

                notifyGroupMemberModified(groupModified.getGroupId(),
                                     groupModified.getMemberAdded(),
                                     groupModified.getMemberRemoved(),
                                     groupModified.getMemberModified());
            }
            else if(statusId.equalsIgnoreCase(EVENT_GET_GROUP_RESPONSE)) {
				OtcJsonObject jsObject = new OtcJsonObject(jsDatas.getString(0));
                // A getGroup response without a "group" object only logs a warning, and observers
                // are not called.
                if( jsObject.has(GROUP))
                    notifyGroupMemberInserted(new OnSupervisionMgrGetGroup( new OtcJsonObject( jsObject.getString(GROUP)) ).getGroup());
                else
                    OLog.getLogger().warn(TAG, EVENT_GROUP_MEMBER_INSERTED + " : no group !!");
            }
            else if(statusId.equalsIgnoreCase(EVENT_GROUP_MEMBER_INSERTED)){
				// Here the group object is element 0 itself, with no "group" wrapper as in the
				// getGroup response.
				final OnSupervisionMgrGetGroup groupResponse = new OnSupervisionMgrGetGroup(new OtcJsonObject(jsDatas.getString(0)));
                notifyGroupMemberInserted(groupResponse.getGroup());
            }
            else if(statusId.equalsIgnoreCase(EVENT_GROUP_MEMBER_REMOVED)) {
				JSONObject removedObj = jsDatas.getJSONObject(0);
                // The "identifier" key is required. Without it, the result is NO_RESULT and no
                // removal is notified.
                String userId = removedObj.getString("identifier");
                notifyGroupMemberRemoved(userId);

            }
            else{
                // Subscribed or unknown names without a branch are only logged, and OK is still
                // returned.
                OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: " + statusId.toString());

            }
                // OK means the event was dispatched. The observer callbacks may still be waiting
                // on the UI thread.
                toBeReturned = new PluginResult(PluginResult.Status.OK, "");


        }
        catch (JSONException ex) { OLog.getLogger().error(TAG, ex.toString()); toBeReturned = new PluginResult(PluginResult.Status.NO_RESULT, "");}
        // Holds either OK from the try block or NO_RESULT from a JSONException raised while
        // parsing.
        return toBeReturned;
    }

    @Override
    public PluginResult mwMessageCallback(String s, JSONObject jsonObject) {
        // No messages are subscribed by this proxy, so any call here is acknowledged with OK and
        // ignored.
        return new PluginResult(PluginResult.Status.OK, "");
    }

   /* *****************************************************************************************************************
     * Requests to MW
     * ****************************************************************************************************************/

    private void subscribeEvents() {
        // Contains the eight event names passed to the gap. Each needs a matching branch in
        // mwEventCallback to reach observers.
        String [] eventTable = {
                EVENT_CAPABILITIES_RESPONSE,
                EVENT_GET_GROUP_RESPONSE,
                EVENT_GET_MY_GROUPS_RESPONSE,
                EVENT_GROUP_MODIFIED,
                EVENT_GROUP_MEMBER_INSERTED,
                EVENT_GROUP_MEMBER_REMOVED,
                EVENT_SUPERVISED_UPDATED,
                EVENT_ERROR_OCCURRED
        };

        OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", eventTable));
        // Registers this object as the callback for every name, under the supervisionManager
        // prefix.
        gap.subscribeEvent(MANAGER, eventTable, this);
    }




    /**
     * Queues one UI-thread Runnable per observer, capturing the flags as final values. A
     * non-SupervisionProxyObserver observer fails with ClassCastException inside its Runnable.
     */
    private void notifyCapabilitiesResponse(final boolean getRight, final boolean logRight, final boolean maskRight){
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SupervisionProxyObserver) listener).onCapabilitiesResponse(getRight,logRight,maskRight);
                }
            });
        }
    }
    /**
     * The same three list instances are handed to every observer, so a change one observer makes
     * to a list is visible to the others.
     */
    private void notifyGroupMemberModified(final String groupId, final List<SupervisionMemberInfo> memberAdded,
                                         final List<SupervisionMemberInfo> memberRemoved, final List<SupervisionMemberInfo> memberModified){
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SupervisionProxyObserver) listener).onGroupMemberModified(groupId,memberAdded,memberRemoved,memberModified);
                }
            });
        }
    }
    /**
     * Serves both the getGroup response and the member-inserted event, and passes the same group
     * object to every observer.
     */
    private void notifyGroupMemberInserted(final SupervisionGroup group){
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SupervisionProxyObserver) listener).onGroupMemberInserted(group);
                }
            });
        }
    }
    /**
     * Forwards the MwError parsed from element 0 of the error event.
     */
    private void notifyErrorOccurred(final MwError error){
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SupervisionProxyObserver) listener).onErrorOccurred(error);
                }
            });
        }
    }
    /**
     * Every observer receives the same list instance, which may be empty, together with the
     * requestId read from the response.
     */
    private void notifyMyGroupsResponse(final List<SupervisionGroup> groups,final String requestId){
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SupervisionProxyObserver) listener).onMyGroupsResponse(groups,requestId);
                }
            });
        }
    }
    /**
     * Posts only the removed member's identifier string to each observer.
     */
    private void notifyGroupMemberRemoved(final String user){
        for (final OtcObserver listener : getObservers())
        {
            OtcApplication.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((SupervisionProxyObserver) listener).onGroupMemberRemoved(user);
                }
            });
        }
    }


}
