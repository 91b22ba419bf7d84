/*
 * Bridges Java callers and a JavaScript participant manager in both directions. Outgoing methods
 * build a JavaScript statement rooted at window.OTCGap.getRoot().participantManager and hand it to
 * gap.sendJavascript. Incoming events reach mwEventCallback, which parses the first element of the
 * event's "data" array into a parser object. It then passes the resulting contact, presence or
 * error to every registered ContactProxyObserver through OtcApplication.runOnUiThread. The
 * constructor and proxyChanged both store the gap and register the event names with it, so a
 * replacement gap must come through proxyChanged. Several calls take a requestId that some events
 * carry back to observers.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Avatar;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.mw_builder.ParticipantBuilder;
import com.lorrero.otc.infra.mw_parser.OnErrorOccured;
import com.lorrero.otc.infra.mw_parser.OnParticipantMgrErrorOccurred;
import com.lorrero.otc.infra.mw_parser.OnParticipantMgrFavouriteAdd;
import com.lorrero.otc.infra.mw_parser.OnParticipantMgrFavouriteChange;
import com.lorrero.otc.infra.mw_parser.OnParticipantMgrFavouriteDelete;
import com.lorrero.otc.infra.mw_parser.OnParticipantMgrLocalParticipantChange;
import com.lorrero.otc.infra.mw_parser.OnParticipantMgrParticipantUpdate;
import com.lorrero.otc.infra.mw_parser.OnParticipantMgrPresenceChanged;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactProxy extends OtcObservable implements ImwEventCallback {


	/**
	 * Contract for observers of this proxy. Every dispatch method casts each registered observer
	 * to this interface, so an observer that does not implement it throws ClassCastException
	 * inside the posted Runnable.
	 */
	public	interface ContactProxyObserver extends OtcObserver {
		void onRequestFailed(MwError error);
		void onFavouriteAdded(Contact contact, String requestId);
		void onFavouriteDeleted(Contact contact, String requestId);
		void onContactAdded(Contact contact);
		void onContactDeleted(Contact contact);
		void onContactUpdated(Contact contact, String requestId);
		void onPresenceChanged(Contact contact, Presence presence, String requestId);
	}

	/**
	 * Per-instance log tag, also passed as the first argument of every sendJavascript call.
	 */
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Not final: proxyChanged swaps it, and every later command and subscription goes to the new
	 * gap.
	 */
	private OTCDroidGap gap;

	/**
	 * Used both as the namespace for subscribeEvent and as the JavaScript property name in every
	 * outgoing command.
	 */
	static final String PARTICIPANT_MANAGER = "participantManager";
	/**
	 * Event names are matched with equalsIgnoreCase in mwEventCallback, so the case of the
	 * incoming name does not matter.
	 */
	static final String EVENT_FAVOURITE_ADD = "onParticipantMgr_favouriteAdd";
	static final String EVENT_FAVOURITE_CHANGE = "onParticipantMgr_favouriteChange";
	static final String EVENT_FAVOURITE_DELETE = "onParticipantMgr_favouriteDelete";

	static final String EVENT_PARTICIPANT_UPDATE = "onParticipantMgr_participantUpdate";
	static final String EVENT_PARTICIPANT_ADD = "onParticipantMgr_participantAdd";
	static final String EVENT_LOCAL_PARTICIPANT_CHANGE = "onParticipantMgr_localParticipantChange";
	static final String EVENT_LOCAL_PARTICIPANT_AVATAR_ADDED = "onParticipantMgr_localParticipantAvatarAdded";
	static final String EVENT_LOCAL_PARTICIPANT_AVATAR_DELETED = "onParticipantMgr_localParticipantAvatarDeleted";

	static final String EVENT_PARTICIPANT_PRESENCE = "onParticipantMgr_participantPresence";
	static final String EVENT_COLLABORATION_PRESENCE = "onParticipantMgr_collaborationPresence";

	/**
	 * Subscribed in subscribeEvents but has no branch of its own in mwEventCallback, so it reaches
	 * the final else and is logged as untreated.
	 */
	static final String EVENT_REQUEST_SUCCESS = "onParticipantMgr_RequestSuccess";

	static final String EVENT_ERROR_OCCURRED = "onParticipantMgr_ErrorOccurred";


	/**
	 * Re-registers the event list on the new gap; nothing here touches subscriptions held by the
	 * previous gap.
	 */
	public void proxyChanged(OTCDroidGap gap) {
		this.gap = gap;
		subscribeEvents();
	}

	/**
	 * Subscribes immediately, so the gap passed in must already be non-null and able to accept
	 * subscribeEvent.
	 */
	public ContactProxy(OTCDroidGap gap) {
		OLog.getLogger().verbose(TAG, "<lc> " + "ContactProxy constructor");
		this.gap = gap;
		subscribeEvents();
	}

	/**
	 * Left empty because subscription already happens eagerly in the constructor and in
	 * proxyChanged.
	 */
	@Override
	public void readyToSubscribeMwEvent() {
	}

	/**
	 * Every handled branch expects json to hold a "data" string that is itself a JSON array whose
	 * element 0 is the payload. For example, data "[{...}]" gives the payload "{...}". Any
	 * JSONException yields NO_RESULT; otherwise the result is OK, even for unrecognised event
	 * names.
	 */
	@Override
	public PluginResult mwEventCallback(String eventName, JSONObject json) {
		PluginResult result;

		try {
			// Logs the full event body at info level, including any contact data it holds.
			OLog.getLogger().info(TAG, "<From MW>" + "Event: " + eventName.toString() + " Body: " + json.toString() );
			if (eventName.equalsIgnoreCase(EVENT_FAVOURITE_ADD)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnParticipantMgrFavouriteAdd event = new OnParticipantMgrFavouriteAdd(new OtcJsonObject(jArray.getString(0)));
				dispatchFavouriteAdded(event.getContact(), event.getRequestId());
			} else if (eventName.equalsIgnoreCase(EVENT_FAVOURITE_CHANGE)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnParticipantMgrFavouriteChange event = new OnParticipantMgrFavouriteChange(new OtcJsonObject(jArray.getString(0)));
				// A favourite change is reported as a plain contact update with no requestId.
				dispatchContactUpdated(event.getContact(), null);
			} else if (eventName.equalsIgnoreCase(EVENT_FAVOURITE_DELETE)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnParticipantMgrFavouriteDelete event = new OnParticipantMgrFavouriteDelete(new OtcJsonObject(jArray.getString(0)));
				dispatchFavouriteDeleted(event.getContact(), event.getRequestId());
			} else if (eventName.equalsIgnoreCase(EVENT_PARTICIPANT_UPDATE)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OtcJsonObject jsonObject = new OtcJsonObject(jArray.getString(0));
                // Here the requestId is read straight from the payload, whereas the favourite
                // branches take it from the parser object.
                String requestId = jsonObject.getString("requestId");
				OnParticipantMgrParticipantUpdate event = new OnParticipantMgrParticipantUpdate(jsonObject);
				dispatchContactUpdated(event.getContact(), requestId);
			} else if (eventName.equalsIgnoreCase(EVENT_PARTICIPANT_ADD)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OtcJsonObject jsonObject = new OtcJsonObject(jArray.getString(0));
                String requestId = jsonObject.getString("requestId");
				OnParticipantMgrParticipantUpdate event = new OnParticipantMgrParticipantUpdate(jsonObject);
				dispatchContactUpdated(event.getContact(), requestId);
			} else if (eventName.equalsIgnoreCase(EVENT_LOCAL_PARTICIPANT_CHANGE)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnParticipantMgrLocalParticipantChange event = new OnParticipantMgrLocalParticipantChange(new OtcJsonObject(jArray.getString(0)));
				dispatchContactUpdated(event.getContact(), null);
			} else if (eventName.equalsIgnoreCase(EVENT_LOCAL_PARTICIPANT_AVATAR_ADDED)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnParticipantMgrLocalParticipantChange event = new OnParticipantMgrLocalParticipantChange(new OtcJsonObject(jArray.getString(0)));
				dispatchContactUpdated(event.getContact(), null);
				OLog.getLogger().warn(TAG, "dispatchJSEvent: ON_LOCAL_PARTICIPANT_AVATAR_ADDED");
			} else if (eventName.equalsIgnoreCase(EVENT_LOCAL_PARTICIPANT_AVATAR_DELETED)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnParticipantMgrLocalParticipantChange event = new OnParticipantMgrLocalParticipantChange(new OtcJsonObject(jArray.getString(0)));
				dispatchContactUpdated(event.getContact(), null);
				OLog.getLogger().warn(TAG, "dispatchJSEvent: ON_LOCAL_PARTICIPANT_AVATAR_DELETED");
			} else if (eventName.equalsIgnoreCase(EVENT_ERROR_OCCURRED)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnParticipantMgrErrorOccurred event = new OnParticipantMgrErrorOccurred(new OtcJsonObject(jArray.getString(0)));
				// The payload is parsed twice, and only the MwError from OnErrorOccured reaches
				// observers.
				OnErrorOccured errorOccured = new OnErrorOccured(new OtcJsonObject(jArray.getString(0)));
				dispatchRequestFailed(errorOccured.getError());
			} else if (eventName.equalsIgnoreCase(EVENT_COLLABORATION_PRESENCE)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnParticipantMgrPresenceChanged presenceChanged = new OnParticipantMgrPresenceChanged(new OtcJsonObject(jArray.getString(0)));
				// Presence answers carry no requestId to observers, even though the request
				// methods send one.
				dispatchPresenceChanged(presenceChanged.getContact(), presenceChanged.getPresence(), null);
			} else {
				OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: " + eventName.toString());
			}

			result = new PluginResult(PluginResult.Status.OK,"");
		}
		catch (JSONException exception) {
			OLog.getLogger().error(TAG, exception.toString());
			// Each branch dispatches as its last step, so a JSONException thrown while parsing
			// means no observer was notified for that event.
			result = new PluginResult(PluginResult.Status.NO_RESULT,"");
		}

		return result;
	}

	/**
	 * Middleware messages are ignored here and always acknowledged with OK.
	 */
	@Override
	public PluginResult mwMessageCallback(String msgType, JSONObject json) {
		return new PluginResult(PluginResult.Status.OK,"");
	}


	/**
	 * Takes the observer list at call time and gives each observer its own Runnable via
	 * OtcApplication.runOnUiThread. The contact and requestId are shared by reference across those
	 * Runnables. The four dispatch methods below follow the same pattern.
	 */
	private void dispatchContactUpdated(final Contact contact, final String requestId){
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ContactProxyObserver) observer).onContactUpdated(contact, requestId);
				}
			});
		}
	}

	private void dispatchFavouriteAdded(final Contact contact, final String requestId){
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ContactProxyObserver) observer).onFavouriteAdded(contact, requestId);
				}
			});
		}
	}

	private void dispatchFavouriteDeleted(final Contact contact, final String requestId){
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ContactProxyObserver) observer).onFavouriteDeleted(contact, requestId);
				}
			});
		}
	}

	private void dispatchRequestFailed(final MwError error) {
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ContactProxyObserver) observer).onRequestFailed(error);
				}
			});
		}
	}

	private void dispatchPresenceChanged(final Contact contact, final Presence presence, final String requestId){
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ContactProxyObserver) observer).onPresenceChanged(contact, presence, requestId);
				}
			});
		}
	}

	/**
	 * Only the names in this array are registered with the gap. The favourite events and
	 * EVENT_PARTICIPANT_ADD, although handled by mwEventCallback, are not in it.
	 */
	private void subscribeEvents() {
		String[] events = {
				EVENT_PARTICIPANT_UPDATE, EVENT_LOCAL_PARTICIPANT_CHANGE,
				EVENT_LOCAL_PARTICIPANT_AVATAR_ADDED, EVENT_LOCAL_PARTICIPANT_AVATAR_DELETED,
		        EVENT_REQUEST_SUCCESS, EVENT_ERROR_OCCURRED, EVENT_COLLABORATION_PRESENCE,
		};

		OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", events));
		gap.subscribeEvent(PARTICIPANT_MANAGER, events, this);
	}

	/**
	 * Maps the enum to the strings the JavaScript side receives: COMING_SOON becomes
	 * "berightback", and any unlisted status falls back to "online". For example, BUSY produces
	 * window.OTCGap.getRoot().participantManager.setPresence("busy");
	 */
	public void setPresence(Presence.PresenceStatus status){
		String newStatus;
		switch (status){
		case OFFLINE:
			newStatus = "offline";
			break;
		case ONLINE:
			newStatus = "online";
			break;
		case BUSY:
			newStatus = "busy";
			break;
		case COMING_SOON:
			newStatus = "berightback";
			break;
		default:
			newStatus = "online";
		break;

		}
		String command = ""+"window.OTCGap.getRoot()."+PARTICIPANT_MANAGER+".setPresence(\""
				+newStatus+"\");";
		gap.sendJavascript(TAG, command);
	}

	/**
	 * The nickname is escaped by JSONObject serialisation rather than by concatenation. For
	 * example, "Al" becomes updateProfileForLocalParticipant({"nickname":"Al"}); If put throws,
	 * the command is still sent with {}.
	 */
	public void setNickName(String nickname) {
		JSONObject json = new JSONObject();
		try {
			json.put("nickname", nickname);
		} catch (JSONException e) {
			OLog.getLogger().verbose(TAG, "" + "Can't set Nick name:" + nickname);
		}

		String command = "" + "window.OTCGap.getRoot()." + PARTICIPANT_MANAGER + ".updateProfileForLocalParticipant(" + json.toString() + ");";
		gap.sendJavascript(TAG, command);
	}

	/**
	 * Unlike setNickName, the note is passed as a bare string argument to setUserNote, not inside
	 * an object.
	 */
	public void setMood (String mood){
		// quote() escapes the note so it stays a single JavaScript string literal
		String command = "" + "window.OTCGap.getRoot()." + PARTICIPANT_MANAGER + ".setUserNote(" + JSONObject.quote(mood) + ");";
		gap.sendJavascript(TAG, command);
	}

	/**
	 * Uses the same profile-update call as setNickName, but each call sends only its own field.
	 * For example, true sends {"clir_mode":"ACTIVE"}.
	 */
	public void setClirMode(boolean isActiveClirMode) {
		JSONObject json = new JSONObject();

		try {
			json.put("clir_mode", isActiveClirMode ? "ACTIVE" : "INACTIVE");
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "setClirMode(): json exception : " + e);
		}

		String command = "window.OTCGap.getRoot()." + PARTICIPANT_MANAGER + ".updateProfileForLocalParticipant(" + json.toString() + ");";
		gap.sendJavascript(TAG, command);
	}


	/**
	 * Only the avatar's id is sent, and avatar must be non-null or getId throws before any command
	 * is built.
	 */
	public void setAvatar(Avatar avatar) {
		JSONObject json = new JSONObject();

		try {
			json.put("id", avatar.getId());
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "setAvatar(): json exception : " + e);
		}

		String command = "window.OTCGap.getRoot()." + PARTICIPANT_MANAGER + ".setAvatar(" + json.toString() + ");";
		gap.sendJavascript(TAG, command);
	}

	/**
	 * Builds {"avatars":[{"id":...,"url":...},...]} in list order, with idx matching each
	 * element's position. An empty list still sends {"avatars":[]}. A failed put is logged and the
	 * loop carries on with the next element.
	 */
	public void deleteAvatar(List<Avatar> avatars) {

		List<Object> avatarIds = new ArrayList<>();
		JSONObject json = new JSONObject();
		JSONArray jArray = new JSONArray();
		int idx = 0;

		for (Avatar avatarElem : avatars) {
			JSONObject jsonElem = new JSONObject();

			avatarIds.add(avatarElem.getId());
			try {
				jsonElem.put("id", avatarElem.getId());
				jsonElem.put("url", avatarElem.getUrl());
			} catch (JSONException e) {
				OLog.getLogger().error(TAG, "deleteAvatar(): json exception : " + e);
			}

			try {
				jArray.put(idx, jsonElem);
			} catch (JSONException e) {
				OLog.getLogger().error(TAG, "deleteAvatar(): JSONException : " + e);
			}

			idx++;
		}

		try {
			json.put("avatars", jArray);
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "deleteAvatar(): avatars : " + e);
		}

		String command = "window.OTCGap.getRoot()." + PARTICIPANT_MANAGER + ".deleteAvatar(" + json.toString() + ");";
		gap.sendJavascript(TAG, command);
	}

	/**
	 * ParticipantBuilder serialises the contact; the requestId is wrapped in double quotes as a
	 * second argument. If building the JSON throws, nothing is sent and the failure is only logged
	 * at verbose level.
	 */
	public void addToFavorite(Contact contact, String requestId){
		try {
			JSONObject json = new ParticipantBuilder(contact).getJson();
			String command = "window.OTCGap.getRoot()."+PARTICIPANT_MANAGER+".createFavourite("
					+json.toString()+",\""+requestId+"\");";
			gap.sendJavascript(TAG, command);
		} catch (JSONException e) {
			OLog.getLogger().verbose(TAG, ""+"Can't add to favorite" + e.toString());
		}
	}

	/**
	 * Same shape as addToFavorite, but it calls deleteFavourite.
	 */
	public void deleteFromFavorite(Contact contact, String requestId){
		try {
			JSONObject json = new ParticipantBuilder(contact).getJson();
			String command = "window.OTCGap.getRoot()." + PARTICIPANT_MANAGER + ".deleteFavourite(" + json.toString() + ",\"" + requestId + "\");";
			gap.sendJavascript(TAG, command);
		} catch (JSONException e) {
			OLog.getLogger().verbose(TAG, ""+"Can't add to favorite" + e.toString());
		}
	}

	/**
	 * Sends the same contact-plus-requestId shape to getCollaborationPresence. The answer, if it
	 * comes as EVENT_COLLABORATION_PRESENCE, reaches observers with a null requestId.
	 */
	public void getCollaborationPresence(Contact contact, String requestId){
		try {
			JSONObject json = new ParticipantBuilder(contact).getJson();
			String command = "window.OTCGap.getRoot()."+PARTICIPANT_MANAGER+".getCollaborationPresence("
					+json.toString()+",\""+requestId+"\");";
			gap.sendJavascript(TAG, command);
		} catch (JSONException e) {
			OLog.getLogger().verbose(TAG, ""+"Can't get collaboration presence" + e.toString());
		}
	}

	/**
	 * Same shape, sent to getParticipantPresence. EVENT_PARTICIPANT_PRESENCE is neither subscribed
	 * nor matched in mwEventCallback.
	 */
	public void getParticipantPresence(Contact contact, String requestId){
		try {
			JSONObject json = new ParticipantBuilder(contact).getJson();
			String command = "window.OTCGap.getRoot()."+PARTICIPANT_MANAGER+".getParticipantPresence("
					+json.toString()+",\""+requestId+"\");";
			gap.sendJavascript(TAG, command);
		} catch (JSONException e) {
			OLog.getLogger().verbose(TAG, ""+"Can't add to favorite" + e.toString());
		}
	}
}
