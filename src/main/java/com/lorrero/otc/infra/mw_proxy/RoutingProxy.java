/*
 * Bridges the routing manager of the JavaScript middleware to native observers. Requests go out as
 * JavaScript strings through the OTCDroidGap activity, each tagged with a fixed request id.
 * Answers come back as named events in mwEventCallback, which parses their payload and passes each
 * result or error to every registered RoutingProxyObserver on the UI thread. Event subscription
 * happens at construction and again in proxyChanged, right after gap is set. The error handler
 * uses the request-id constants to decide which observer callback an error belongs to.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.ForwardRoute;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.PresentationRoute;
import com.lorrero.otc.infra.data_model.RoutingError;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.mw_builder.ForwardRouteBuilder;
import com.lorrero.otc.infra.mw_builder.PresentationRouteBuilder;
import com.lorrero.otc.infra.mw_parser.OnErrorOccured;
import com.lorrero.otc.infra.mw_parser.OnRoutingMgrGetRoutingError;
import com.lorrero.otc.infra.mw_parser.OnRoutingMgrGetRoutingProfile;
import com.lorrero.otc.infra.mw_parser.OnRoutingMgrGetRoutingState;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;
import com.lorrero.otc.utils.StringsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutingProxy extends OtcObservable implements ImwEventCallback{
	
	/**
	 * Interface for routing proxy observers
	 */
	public interface RoutingProxyObserver extends OtcObserver {
		/**
		 * Observers registered on this proxy must implement this interface, because each notifier
		 * casts every observer to it.
		 */
		void onRoutingStateError(RoutingError error);
		void onRoutingStateChanged(String requestId, RoutingState routingState); 
		void onRoutingProfileChanged(String requestId, RoutingProfile routingProfile); 
		void onRoutingProfilesChanged(String requestId, List<RoutingProfile> routingProfiles); 
		void onRoutingProfileError(String requestId, RoutingError error);
		void onGetRoutingProfileError(String requestId, RoutingError error);
		void onRoutingApplyProfileRouteError(String requestId, RoutingError error);
		void onRoutingProfilesError(RoutingError error);
		void onRoutingProfilesSuccess();
		void onSetRouteSuccess(String requestId);
		void onRoutingErrorOccured(MwError otcErrorObject);
	}
	
	/////VARIABLES/////
	private final String TAG = getClass().getSimpleName();
	
	//Requests
	final static String getStateRequestId = "requestIdGetRoutingState";
	/**
	 * These ids are sent as the last argument of each JavaScript call. The error branch of
	 * mwEventCallback matches them to route an error to the callback for the request that failed.
	 */
	final static String getAllProfilesRequestId = "requestIdGetAllRoutingProfiles";
	final static String getProfileRequestId = "requestIdGetRoutingProfile";
	final static String updateProfileRequestId = "requestIdUpdateProfile";
	final static String deleteProfilesRequestId = "requestIdDeleteProfiles";
	final static String applyProfileRoutesRequestId = "requestIdApplyProfileRoutes";
	final static String applyCustomProfileRequestId = "requestIdApplyCustomProfile";
	final static String createProfileRequestId = "requestIdCreateProfile";
	
	//Inner variables
	static final String routingMgrKey = "routingMgr";
	/**
	 * routingMgrKey names the middleware manager being subscribed to. The other names are the
	 * events listed in subscribeEvents and compared case-insensitively in mwEventCallback.
	 */
	static final String profileKey="profile";
	static final String profilesKey="profiles";
	static final String routingStateKey="routingState";
	static final String createProfileEvent="onRoutingMgr_CreateRoutingProfile";
	static final String stateChangedEvent="onRoutingMgr_StateChanged";
	static final String applyRoutesSuccessEvent="onRoutingMgr_ApplyProfileRoutesSuccess";
	static final String deleteAllProfilesEvent="onRoutingMgr_DeleteAllRoutingProfiles";
	static final String deleteProfilesEvent="onRoutingMgr_DeleteRoutingProfiles";
	static final String errorOccurredEvent="onRoutingMgr_ErrorOccurred";
	static final String getProfileEvent="onRoutingMgr_GetRoutingProfile";
	static final String profilesChangedEvent="onRoutingMgr_ProfilesChanged";
	static final String setRoutesSuccessEvent="onRoutingMgr_SetRoutesSuccess";
	static final String setProfileEvent="onRoutingMgr_SetRoutingProfile";

	
	/**
	 * This activity both sends the JavaScript requests and holds the event subscription, and
	 * proxyChanged replaces it.
	 */
	private OTCDroidGap gap;
	
	/////CONSTRUCTOR/////
	public RoutingProxy(OTCDroidGap activity){
		OLog.getLogger().verbose(TAG, "<lc> RoutingProxy constructor");
		this.gap = activity;
		subscribeEvents();
	}
	/**
	 * Subscribes again because the registration made in the constructor was made on the previous
	 * activity.
	 */
	public void proxyChanged(OTCDroidGap activity){
		this.gap = activity;
		subscribeEvents();
	}
	/**
	 * Left empty, because subscription is done by the constructor and proxyChanged.
	 */
	public void readyToSubscribeMwEvent() {
	}
	
	/**
	 * Each event carries a "data" field holding a JSON array as a string, and most branches read
	 * only its first element. A JSONException from a missing field or bad payload is logged and
	 * yields NO_RESULT. Otherwise every event, handled or not, yields OK with an empty message.
	 */
	public PluginResult mwEventCallback(String mwEvent, JSONObject message){
		PluginResult result = null;
		try {
			OLog.getLogger().info(TAG, "<From MW>Event: " + mwEvent.toString() + " Body: " + message.toString());
			
			if(mwEvent.equalsIgnoreCase(stateChangedEvent)){
				JSONArray objs = new JSONArray(message.getString("data"));
				OtcJsonObject jsonObj = new OtcJsonObject(objs.getJSONObject(0).getString(routingStateKey));
				RoutingState state = new OnRoutingMgrGetRoutingState(jsonObj).getRoutingState();
				// A null parser result sends no notification. Observers of state and profile
				// events receive an empty request id.
				if(state != null){
					notifyRoutingStateChanged("", state);
				}
			}else if (mwEvent.equalsIgnoreCase(applyRoutesSuccessEvent)) {				
				JSONArray data = new JSONArray(message.getString("data"));				
				String deviceId = data.getString(0);				
				notifySetRouteSuccess(deviceId);
			}else if (mwEvent.equalsIgnoreCase(setRoutesSuccessEvent)) {
				JSONArray data = new JSONArray(message.getString("data"));				
				String deviceId = data.getString(0);		
				notifySetRouteSuccess(deviceId);
			}else if (mwEvent.equalsIgnoreCase(createProfileEvent)) {
				JSONArray objs = new JSONArray(message.getString("data"));
				OtcJsonObject jsonObj = new OtcJsonObject(objs.getJSONObject(0).getString(profileKey));
				RoutingProfile profile = new OnRoutingMgrGetRoutingProfile(jsonObj).getRoutingProfile();
				if(profile != null){
					notifyRoutingProfileChanged("", profile);
				}
			}else if (mwEvent.equalsIgnoreCase(setProfileEvent)) {
				JSONArray objs = new JSONArray(message.getString("data"));
				OtcJsonObject jsonObj = new OtcJsonObject(objs.getJSONObject(0).getString(profileKey));
				RoutingProfile profile = new OnRoutingMgrGetRoutingProfile(jsonObj).getRoutingProfile();
				if(profile != null){
					notifyRoutingProfileChanged("", profile);
				}
			}else if (mwEvent.equalsIgnoreCase(getProfileEvent)) {
				JSONArray objs = new JSONArray(message.getString("data"));
				OtcJsonObject jsonObj = new OtcJsonObject(objs.getJSONObject(0).getString(profileKey));
				RoutingProfile profile = new OnRoutingMgrGetRoutingProfile(jsonObj).getRoutingProfile();
				if(profile != null){
					notifyRoutingProfileChanged("", profile);
				}
			}else if (mwEvent.equalsIgnoreCase(profilesChangedEvent)) {
				JSONArray objs = new JSONArray(message.getString("data"));
				// Each array entry is parsed on its own and added as returned. An empty array
				// still produces an empty list that is sent to observers.
				JSONArray profilesArray = objs.getJSONObject(0).getJSONArray("profiles");
				List<RoutingProfile> profiles = new ArrayList<RoutingProfile>();
				for(int i=0; i<profilesArray.length();i++){
					OtcJsonObject jsonObj = new OtcJsonObject(profilesArray.getString(i));
					profiles.add(new OnRoutingMgrGetRoutingProfile(jsonObj).getRoutingProfile());
				}
				notifyRoutingProfilesChanged("", profiles);
			}else if (mwEvent.equalsIgnoreCase(deleteAllProfilesEvent)) {
				//TODO analyze response
				notifyRoutingProfilesSuccess();
			}else if (mwEvent.equalsIgnoreCase(deleteProfilesEvent)) {
				//TODO analyze response
				notifyRoutingProfilesSuccess();
			}else if (mwEvent.equalsIgnoreCase(errorOccurredEvent)) {
				// Two parsers read the same first element. OnErrorOccured supplies the generic
				// error and its request id, and OnRoutingMgrGetRoutingError supplies the
				// routing-specific error that observers receive.
				JSONArray data = new JSONArray(message.getString("data"));
				int id=-1;
				OtcJsonObject json = new OtcJsonObject(data.getString(0));
				OnErrorOccured errorOccured = new OnErrorOccured(json);
				OnRoutingMgrGetRoutingError errorParser = new OnRoutingMgrGetRoutingError(json);
				RoutingError error = errorParser.getRoutingError();
				String requestId = errorOccured.getError().getRequestId();
				// The request id is turned into a numeric code in this switch and dispatched in
				// the next. An unknown id goes to onRoutingErrorOccured and leaves id at -1, so
				// the second switch does nothing. A null request id makes the string switch throw
				// NullPointerException, which the JSONException handler does not catch.
				switch (requestId) {
				case getStateRequestId:
					id=6;
					break;
				case getAllProfilesRequestId:
					id=4;
					break;
				case getProfileRequestId:
					id=5;
					break;
				case updateProfileRequestId:
					id=7;
					break;
				case deleteProfilesRequestId:
					id=3;
					break;
				case applyProfileRoutesRequestId:
					id=1;
					break;
				case applyCustomProfileRequestId:
					id=0;
					break;
				case createProfileRequestId:
					id=2;
					break;
				default:
					OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Error: " + error.toString());
					notifyRoutingErrorOccured(errorOccured.getError());
					break;
				}
				// Worked example: requestIdUpdateProfile gives 7, which calls
				// onGetRoutingProfileError, the same callback as codes 4 and 5. Codes 0 and 1 both
				// reach onRoutingApplyProfileRouteError, while create, delete and state errors
				// each have their own callback.
				switch (id) {
				case 0:
					notifyRoutingApplyProfileRouteError("", error);
					break;
				case 1:
					notifyRoutingApplyProfileRouteError("", error);
					break;
				case 2:
					notifyRoutingProfileError("", error);
					break;
				case 3:
					notifyRoutingProfilesError(error);
					break;
				case 4:
					notifyGetRoutingProfileError("", error);
					break;
				case 5:
					notifyGetRoutingProfileError("", error);
					break;
				case 6:
					notifyRoutingStateError(error);
					break;
				case 7:
					notifyGetRoutingProfileError("", error);
					break;
				default:
					break;
				}
			}
			else {
				// Unknown events are only logged and are still answered with OK below.
				OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: " + mwEvent.toString());
			}	
			result = new PluginResult(PluginResult.Status.OK, "");
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, e.toString());
			result = new PluginResult(PluginResult.Status.NO_RESULT, "");
		}
		return result;
	}
	/**
	 * Acknowledges every message with OK without reading either argument.
	 */
	public PluginResult mwMessageCallback(String mwEvent, JSONObject message){
		
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
	public void getRoutingState(){
		
		// Nothing is returned here, so the outcome reaches observers only through mwEventCallback.
		gap.sendJavascript(TAG, "window.OTCGap.getRoot().routingMgr.getRoutingState(\"" + getStateRequestId + "\")");		
	}
	
	public void getAllRoutingProfiles(){
		
		gap.sendJavascript(TAG, "window.OTCGap.getRoot().routingMgr.getRoutingProfiles(\"" + getAllProfilesRequestId + "\")");		
	}
	
	public void getRoutingProfile(String profileId){
		
		// profileId is placed between double quotes without escaping, so it must not contain a
		// double quote or a backslash.
		gap.sendJavascript(TAG, "window.OTCGap.getRoot().routingMgr.getRoutingProfile(\"" + profileId + "\", \"" + getProfileRequestId + "\")");		
	}
	
	/////MW NOTIFIER//////
	/**
	* Notification functions: send a notification to all registered observers
	*/
	private void notifyRoutingStateError(final RoutingError error){
		// Each observer gets its own Runnable passed to runOnUiThread. The cast happens inside the
		// Runnable, so an observer that does not implement RoutingProxyObserver fails with
		// ClassCastException there rather than in this loop.
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingStateError(error);
				}
			});
		}
	}
	private void notifyRoutingProfileChanged(final String requestId, final RoutingProfile route){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingProfileChanged(requestId, route);
				}
			});
		}
	}
	/**
	 * Every observer receives the same list instance.
	 */
	private void notifyRoutingProfilesChanged(final String requestId, final List<RoutingProfile> routes){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingProfilesChanged(requestId, routes);
				}
			});
		}
	}
	private void notifyRoutingStateChanged(final String requestId, final RoutingState state){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingStateChanged(requestId, state);
				}
			});
		}
	}
	private void notifyRoutingProfileError(final String requestId, final RoutingError error){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingProfileError(requestId, error);
				}
			});
		}
	}
	private void notifyGetRoutingProfileError(final String requestId, final RoutingError error){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onGetRoutingProfileError(requestId, error);
				}
			});
		}
	}
	private void notifyRoutingApplyProfileRouteError(final String requestId, final RoutingError error){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingApplyProfileRouteError(requestId, error);
				}
			});
		}
	}
	private void notifyRoutingProfilesError(final RoutingError error){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingProfilesError(error);
				}
			});
		}
	}
	private void notifyRoutingProfilesSuccess(){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingProfilesSuccess();
				}
			});
		}
	}
	private void notifySetRouteSuccess(final String requestId){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onSetRouteSuccess(requestId);
				}
			});
		}
	}
	private void notifyRoutingErrorOccured(final MwError error){
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((RoutingProxyObserver)observer).onRoutingErrorOccured(error);
				}
			});
		}
	}

	private void subscribeEvents(){
		
		// These ten names are exactly the ones that mwEventCallback branches on.
		String[] events={
			applyRoutesSuccessEvent,
			createProfileEvent,
			deleteAllProfilesEvent,
			deleteProfilesEvent,
			getProfileEvent,
			profilesChangedEvent,
			setRoutesSuccessEvent,
			setProfileEvent,
			stateChangedEvent,
			errorOccurredEvent
		};
		OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", events));
		// Registers this proxy as the callback for these routingMgr events on the current gap.
		gap.subscribeEvent(routingMgrKey, events, this);
	}

	
	//Webviews
	public void applyProfileRoutes(String from, String profileId, String requestId){
		// from and requestId appear only in the log. The call always carries
		// applyProfileRoutesRequestId, so its errors go to onRoutingApplyProfileRouteError.
		OLog.getLogger().verbose(TAG, "applyProfileRoutes" +from + " profile Id =: "+ profileId+"requestId: "+requestId); 
		String javascriptCmd = "window.OTCGap.getRoot().routingMgr.applyProfileRoutes(\"" + profileId + "\", \"" + applyProfileRoutesRequestId + "\")";
		gap.sendJavascript(TAG, javascriptCmd);
	}
	
	public void createProfile(RoutingProfile profile){
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of
		// each quote is not doubled again. For example, the name My "Home" becomes My \"Home\"
		// inside the JavaScript string literal.
		String profileName = profile.getName().replace("\\", "\\\\").replaceAll("\"","\\\\\"");

		try {
			// Only the first presentation route and the first forward route are sent. Each list
			// needs at least one element of the cast type, or an IndexOutOfBoundsException or
			// ClassCastException leaves this method, since only JSONException is caught.
			PresentationRouteBuilder presentationRouteBuilder = new PresentationRouteBuilder((PresentationRoute)profile.getPresentationRoutes().get(0));
			ForwardRouteBuilder forwardRouteBuilder = new ForwardRouteBuilder((ForwardRoute)profile.getForwardRoutes().get(0));

			String javascriptCmd = "window.OTCGap.getRoot().routingMgr.createRoutingProfile(\""+profileName+"\","+
					presentationRouteBuilder.getJson().toString()+","+
					forwardRouteBuilder.getJson().toString()+",\""+
					profile.getCurrentDeviceId()+
					"\", \"" + createProfileRequestId + "\")";
			gap.sendJavascript(TAG, javascriptCmd);
		} catch (JSONException e) {
			// A builder failure is logged at verbose level, and no command is sent.
			OLog.getLogger().verbose(TAG, e.toString());
		}			
	}

	public void updateProfile(RoutingProfile profile){
		// Uses the same escaping as createProfile, and the profile id goes in unescaped as the
		// first argument.
		String profileName = profile.getName().replace("\\", "\\\\").replaceAll("\"","\\\\\"");

		try {
			PresentationRouteBuilder presentationRouteBuilder = new PresentationRouteBuilder((PresentationRoute)profile.getPresentationRoutes().get(0));
			ForwardRouteBuilder forwardRouteBuilder = new ForwardRouteBuilder((ForwardRoute)profile.getForwardRoutes().get(0));

			String javascriptCmd = "window.OTCGap.getRoot().routingMgr.setRoutingProfile(\""+profile.getId()+"\",\""+
					profileName+"\","+
					presentationRouteBuilder.getJson().toString()+","+
					forwardRouteBuilder.getJson().toString()+",\""+
					profile.getCurrentDeviceId()+
					"\", \"" + updateProfileRequestId + "\")";
			gap.sendJavascript(TAG, javascriptCmd);
		} catch (JSONException e) {
			OLog.getLogger().verbose(TAG, e.toString());
		}			
	}
	
	public void deleteProfiles(List<RoutingProfile> profiles){
		String ids = "";
		String names = "";

		// Ids are joined with commas and placed unquoted in a JavaScript array literal. Ids 3 and
		// 7 give [3,7], and an empty list gives [].
		for (int i=0;i<profiles.size();i++) {
			names += profiles.get(i).getName();
			ids += profiles.get(i).getId();
			if(i != profiles.size()-1){
				names += ",";
				ids +=",";
			}
		}
		String javascriptCmd = "window.OTCGap.getRoot().routingMgr.deleteRoutingProfiles([" + ids + "], \"" + deleteProfilesRequestId + "\")";
		gap.sendJavascript(TAG, javascriptCmd);
	}
	
	public void applyCustomProfile(RoutingProfile profile, String requestId){		
		String requestIdBis;		
		// A null or empty requestId falls back to applyCustomProfileRequestId. A caller-supplied
		// id matches none of the cases in the error switch, so its errors reach
		// onRoutingErrorOccured instead of an apply-route callback.
		if(StringsUtil.isNullOrEmpty(requestId))
			requestIdBis = applyCustomProfileRequestId;
		else
			requestIdBis = requestId; 
		try {			
			PresentationRouteBuilder presentationRouteBuilder = new PresentationRouteBuilder((PresentationRoute)profile.getPresentationRoutes().get(0));
			ForwardRouteBuilder forwardRouteBuilder = new ForwardRouteBuilder((ForwardRoute)profile.getForwardRoutes().get(0));

			// Unlike createProfile and updateProfile, this sends no name or profile id, only the
			// two routes and the current device id.
			String javascriptCmd = "window.OTCGap.getRoot().routingMgr.setRoutes("+			
					presentationRouteBuilder.getJson().toString()+","+
					forwardRouteBuilder.getJson().toString()+",\""+
					profile.getCurrentDeviceId()+
					"\", \"" + requestIdBis + "\")";
			gap.sendJavascript(TAG, javascriptCmd);
		} catch (JSONException e) {
			OLog.getLogger().verbose(TAG, e.toString());
		}
	}
	
}
