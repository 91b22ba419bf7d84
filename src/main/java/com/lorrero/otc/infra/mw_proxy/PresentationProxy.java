/*
 * Carries the presentation features of a call between the native app and a JavaScript middleware
 * reached through OTCDroidGap. For outgoing work, each command method packs its arguments into a
 * JSON object and sends a script that calls the matching presentationManager function. For
 * incoming work, the object subscribes itself to eleven presentationManager event names when it is
 * built and whenever its OTCDroidGap changes. mwEventCallback then parses the first data element
 * of each event, and a notify method posts one Runnable per observer to the UI thread. Every
 * registered observer must implement PresentationProxyObserver, because each notification casts to
 * that type.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Annotation;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.LaserPointer;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrAnnotationAdded;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrAnnotationRemoved;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrAnnotationsCleared;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrLaserHide;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrLaserRelease;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrLaserShow;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrLaserTake;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrPageChanged;
import com.lorrero.otc.infra.mw_parser.OnPresentationMgrPresentationStarted;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationProxy extends OtcObservable implements ImwEventCallback {
	/**
	 * Holds the simple class name, which serves as the log tag and as the first argument to every
	 * sendJavascript call.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Component name sent with the event list in subscribeEvents; the outgoing scripts address the
	 * same presentationManager object by this name.
	 */
	static final String PRESENTATION_MANAGER = "presentationManager";

	// Event sent by the Middleware
	static final String ON_PAGE_CHANGED = "onPresentationMgr_onPageChanged";
	/**
	 * Each event name appears both in the subscribeEvents list and in a branch of mwEventCallback,
	 * where the match ignores case.
	 */
	static final String ON_PRESENTATION_STARTED = "onPresentationMgr_presentationStarted";
	static final String ON_PRESENTATION_STOPPED = "onPresentationMgr_presentationStopped";
	static final String ON_ANNOTATION_ADDED = "onPresentationMgr_annotationAdded";
	static final String ON_ANNOTATION_REMOVED = "onPresentationMgr_annotationRemoved";
	static final String ON_ANNOTATIONS_CLEARED = "onPresentationMgr_annotationsCleared";
	/**
	 * This event is subscribed, but on arrival it is only logged as a warning; no observer
	 * callback exists for it.
	 */
	static final String ON_ANNOTATION_UPDATED = "onPresentationMgr_annotationUpdated";

	/**
	 * Laser events carry an owner Contact, which the notify methods log as "null" when it is
	 * missing and pass to observers unchanged.
	 */
	static final String ON_LASER_SHOW = "onPresentationMgr_laserShow";
	static final String ON_LASER_HIDE = "onPresentationMgr_laserHide";
	static final String ON_LASER_TAKE = "onPresentationMgr_laserTake";
	static final String ON_LASER_RELEASE = "onPresentationMgr_laserRelease";

	// Callbacks to be notified with the updates
	public interface PresentationProxyObserver extends OtcObserver {
		/**
		 * Called on the UI thread, through one posted Runnable per observer per event; pageNumber
		 * arrives as a String, while the annotation command methods take the page as an int.
		 */
		public void onPageChanged(String callId, Document document);
		public void annotationAdded(String callId, String docId, String pageNumber, Annotation annotation);
		public void annotationRemoved(String callId, String docId, String pageNumber, Annotation annotation);
		public void annotationsCleared(String callId, String docId, String pageNumber);

		public void onLaserShow(String callId, String docId, Contact owner, Annotation annotation);
		public void onLaserHide(String callId, String docId, Contact owner);
		public void onLaserTake(String callId, String docId, Contact owner);
		public void onLaserRelease(String callId, String docId, Contact owner);

		public void presentationStarted(String callId, Document document);
		public void presentationStopped(String callId);
	}

	/**
	 * Bridge used both for subscribing and for sending scripts; after proxyChanged swaps it, all
	 * later commands go to the new bridge.
	 */
	private OTCDroidGap droidGap;

	public PresentationProxy(OTCDroidGap g) {
		OLog.getLogger().verbose(TAG, "<lc> PresentationProxy constructor");
		droidGap = g;
		// subscribeEvents reads droidGap, so this call must come after the assignment above.
		subscribeEvents();
	}

	/**
	 * Points the proxy at a new bridge and subscribes the same eleven events on it, because
	 * subscribeEvents always acts on the current droidGap.
	 */
	public void proxyChanged(OTCDroidGap g) {
		droidGap = g;
		subscribeEvents();
	}

	@Override
	public void readyToSubscribeMwEvent() {}

	@Override
	public PluginResult mwEventCallback(String event, JSONObject jsonObject) {
		PluginResult pluginResult = null;
		try {
			// shorthand definition of JSON stuff
			// {"data": [ json object as a string]}
			OLog.getLogger().info(TAG, "<From MW>Event: " + event.toString() + " Body: " + jsonObject.toString());

			// The body is expected as {"data": "<JSON array text>"}, and every branch reads only
			// element 0 of that array. A missing data key or malformed text throws JSONException
			// before any observer is notified.
			JSONArray jarray = new JSONArray(jsonObject.getString("data"));

			// Each branch wraps element 0 in the parser class for its event, then forwards that
			// object's fields to the matching notify method.
			if (event.equalsIgnoreCase(ON_PAGE_CHANGED)) {
				// this must be done per-event to cast appropriately
				OnPresentationMgrPageChanged evtObj = new OnPresentationMgrPageChanged(new OtcJsonObject(jarray.getString(0)));
				notifyPageChanged(evtObj.getCallId(), evtObj.getMeetingDocument());
			} else if (event.equalsIgnoreCase(ON_PRESENTATION_STARTED)) {
				OnPresentationMgrPresentationStarted evtObj = new OnPresentationMgrPresentationStarted(new OtcJsonObject(jarray.getString(0)));
				notifyPresentationStarted(evtObj.getCallId(), evtObj.getMeetingDocument());
			} else if (event.equalsIgnoreCase(ON_PRESENTATION_STOPPED)) {
				// For a stop event, element 0 is the call id itself rather than an object, so no
				// parser class is used.
				notifyPresentationStopped(jarray.getString(0));
			} else if (event.equalsIgnoreCase(ON_ANNOTATION_ADDED)) {
				OnPresentationMgrAnnotationAdded evtObj = new OnPresentationMgrAnnotationAdded(new OtcJsonObject(jarray.getString(0)));
				notifyAnnotationAdded(evtObj.getCallId(), evtObj.getDocId(), evtObj.getPageNumber(), evtObj.getAnnotationDraw());
			} else if (event.equalsIgnoreCase(ON_ANNOTATIONS_CLEARED)) {
				OnPresentationMgrAnnotationsCleared evtObj = new OnPresentationMgrAnnotationsCleared(new OtcJsonObject(jarray.getString(0)));
				notifyAnnotationsCleared(evtObj.getCallId(), evtObj.getDocId(), evtObj.getPageNumber());
			} else if (event.equalsIgnoreCase(ON_ANNOTATION_REMOVED)) {
				OnPresentationMgrAnnotationRemoved evtObj = new OnPresentationMgrAnnotationRemoved(new OtcJsonObject(jarray.getString(0)));
				notifyAnnotationRemoved(evtObj.getCallId(), evtObj.getDocId(), evtObj.getPageNumber(), evtObj.getAnnotationDraw());
			} else if (event.equalsIgnoreCase(ON_ANNOTATION_UPDATED)) {
				OLog.getLogger().warn(TAG, "OTCDroidGap - TEST - "+event.toString()+" Event ");
			} else if (event.equalsIgnoreCase(ON_LASER_SHOW)) {
				OnPresentationMgrLaserShow evtObj = new OnPresentationMgrLaserShow(new OtcJsonObject(jarray.getString(0)));
				notifyLaserShow(evtObj.getCallId(), evtObj.getDocId(), evtObj.getOwner(), evtObj.getAnnotationDraw());
			} else if (event.equalsIgnoreCase(ON_LASER_HIDE)) {
				OnPresentationMgrLaserHide evtObj = new OnPresentationMgrLaserHide(new OtcJsonObject(jarray.getString(0)));
				notifyLaserHide(evtObj.getCallId(), evtObj.getDocId(), evtObj.getOwner());
			} else if (event.equalsIgnoreCase(ON_LASER_TAKE)) {
				OnPresentationMgrLaserTake evtObj = new OnPresentationMgrLaserTake(new OtcJsonObject(jarray.getString(0)));
				notifyLaserTake(evtObj.getCallId(), evtObj.getDocId(), evtObj.getOwner());
			} else if (event.equalsIgnoreCase(ON_LASER_RELEASE)) {
				OnPresentationMgrLaserRelease evtObj = new OnPresentationMgrLaserRelease(new OtcJsonObject(jarray.getString(0)));
				notifyLaserRelease(evtObj.getCallId(), evtObj.getDocId(), evtObj.getOwner());
			} else {
				// Unknown event names are logged and still answered with OK.
				OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: "+event.toString());
			}
			// annotationUpdated and unknown events also get OK, so only a JSON failure in the try
			// block produces NO_RESULT.
			pluginResult = new PluginResult(PluginResult.Status.OK, "");
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, e.toString());
			pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
		}
		return pluginResult;
	}

	@Override
	public PluginResult mwMessageCallback(String event, JSONObject jsonObject) {
		// Middleware messages are answered with OK without being inspected.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "");
		return pluginResult;
	}

	private void subscribeEvents(){
		// Kept in step with the branches of mwEventCallback, which handle all eleven names listed
		// here.
		String[] events = new String[]{
				ON_PAGE_CHANGED,
				ON_PRESENTATION_STARTED,
				ON_PRESENTATION_STOPPED,
				ON_ANNOTATION_ADDED,
				ON_ANNOTATIONS_CLEARED,
				ON_ANNOTATION_REMOVED,
				ON_ANNOTATION_UPDATED,
				ON_LASER_SHOW,
				ON_LASER_HIDE,
				ON_LASER_TAKE,
				ON_LASER_RELEASE,

		};
		OLog.getLogger().debug(TAG, "Request subscribeEvent : "+TextUtils.join(", ", events));
		// Registers this object as the callback for these names under presentationManager;
		// mwEventCallback receives the events.
		droidGap.subscribeEvent(PRESENTATION_MANAGER, events, this);
	}

	/**
	 * For call "c1" and document "d7", this sends a script like
	 * ...presentationManager.startPresentation({"callId":"c1","documentId":"d7"}, ""). Every
	 * command method appends the same empty second argument.
	 */
	public void startPresentation(CallIdentifiers callIdentifiers, String documentId) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
			params.put(ProxyConstant.DOCUMENT_ID, documentId);
		} catch (JSONException e) {
			// A JSON failure ends the command after logging, so no script reaches the middleware;
			// every command method below behaves the same way.
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager.startPresentation(" + params.toString() + ", \"\")");
	}

	public void stopPresentation(CallIdentifiers callIdentifiers) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager.stopPresentation(" + params.toString() + ", \"\")");
	}

	/**
	 * Here page is a String, so it is serialized quoted, as "page":"3"; annotatePage,
	 * eraseAnnotation and clearAnnotations put an int and send "page":3.
	 */
	public void gotoPage(CallIdentifiers callIdentifiers, String documentId, String page) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
			params.put(ProxyConstant.DOCUMENT_ID, documentId);
			params.put(ProxyConstant.PAGE, page);
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager.gotoPage(" + params.toString() + ", \"\")");
	}

	/**
	 * Returns nothing; the script is sent and no result is read back in this method.
	 */
	public void getAnnotationsForPage(CallIdentifiers callIdentifiers, String documentId, String page) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
			params.put(ProxyConstant.DOCUMENT_ID, documentId);
			params.put(ProxyConstant.PAGE, page);
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager.getAnnotationsForPage(" + params.toString() + ", \"\")");
	}

	public void annotatePage(CallIdentifiers callIdentifiers, String documentId, int page, Annotation annotation) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
			params.put(ProxyConstant.DOCUMENT_ID, documentId);
			params.put(ProxyConstant.PAGE, page);
			// The annotation is sent as the text from getExportAsAnnotationString, under the data
			// key.
			params.put(ProxyConstant.DATA, annotation.getExportAsAnnotationString());
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager.annotatePage(" + params.toString() + ", \"\")");
	}

	public void eraseAnnotation(CallIdentifiers callIdentifiers, String documentId, int page, Annotation annotation) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
			params.put(ProxyConstant.DOCUMENT_ID, documentId);
			params.put(ProxyConstant.PAGE, page);
			// Only the annotation's id is sent, under objectId; its drawing data is not.
			params.put(ProxyConstant.OBJECT_ID, annotation.getId());
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager.eraseAnnotation(" + params.toString() + ", \"\")");
	}

	public void clearAnnotations(CallIdentifiers callIdentifiers, String documentId, int page) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
			params.put(ProxyConstant.DOCUMENT_ID, documentId);
			params.put(ProxyConstant.PAGE, page);
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager.clearAnnotations(" + params.toString() + ", \"\")");
	}

	/**
	 * Laser commands name the document with the docId key, not the documentId key used by the page
	 * and annotation commands.
	 */
	public void showLaser(CallIdentifiers callIdentifiers, String docId, LaserPointer laser) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
			params.put(ProxyConstant.DOC_ID, docId);
			// getAnnotation must return a non-null value here, or the call throws an exception
			// that the JSONException handler does not catch, before any script is sent.
			params.put(ProxyConstant.DATA, laser.getAnnotation().getExportAsLaserPointer());
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager.showLaser(" + params.toString() + ", \"\")");
	}

	/**
	 * Hide, take and release all go through sendLaserCommand, which sends only callId and docId.
	 */
	public void hideLaser(CallIdentifiers callIdentifiers, String docId) {
		sendLaserCommand(callIdentifiers, docId, "hideLaser");
	}
	
	public void takeLaser(CallIdentifiers callIdentifiers, String docId) {
		sendLaserCommand(callIdentifiers, docId, "takeLaser");
	}
	
	public void releaseLaser(CallIdentifiers callIdentifiers, String docId) {
		sendLaserCommand(callIdentifiers, docId, "releaseLaser");
	}

	private void sendLaserCommand(CallIdentifiers callIdentifiers, String docId, String command) {
		String callID = callIdentifiers.getCallID();
		JSONObject params = new JSONObject();
		try {
			params.put(ProxyConstant.CALL_ID, callID);
			params.put(ProxyConstant.DOC_ID, docId);
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}
		// command is spliced into the script as the function name, so it must match a
		// presentationManager method exactly, for example "takeLaser".
		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().presentationManager."+command+"(" + params.toString() + ", \"\")");
	}
	
	/**
	 * Each notify method captures its arguments as finals and posts one Runnable per observer. The
	 * callbacks therefore run later on the UI thread rather than on the thread that delivered the
	 * event, and a failed cast also surfaces there.
	 */
	private void notifyPageChanged(final String callId, final Document document) {
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).onPageChanged(callId, document);
				}
			});
	}

	private void notifyPresentationStarted(final String callId, final Document document) {
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).presentationStarted(callId, document);
				}
			});
	}

	private void notifyPresentationStopped(final String callId) {
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).presentationStopped(callId);
				}
			});
	}

	private void notifyAnnotationAdded(final String callId, final String docId, final String pageNumber, final Annotation annotation) {
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).annotationAdded(callId, docId, pageNumber, annotation);
				}
			});
	}

	private void notifyAnnotationRemoved(final String callId, final String docId, final String pageNumber, final Annotation annotation) {
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).annotationRemoved(callId, docId, pageNumber, annotation);
				}
			});
	}

	private void notifyAnnotationsCleared(final String callId, final String docId, final String pageNumber) {
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).annotationsCleared(callId, docId, pageNumber);
				}
			});
	}

	private void notifyLaserShow(final String callId, final String docId,
			final Contact owner, final Annotation annotation) {
		// Logged before dispatch; a null owner is written as "null" instead of calling
		// getDisplayName.
		OLog.getLogger().verbose(TAG, "<laser> notifyLaserShow(callId:"+callId+", docId:"+docId+", owner:"+(owner==null?"null":owner.getDisplayName())+", annotation:"+annotation+")");
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).onLaserShow(callId, docId, owner, annotation);
				}
			});
	}

	private void notifyLaserHide(final String callId, final String docId, final Contact owner) {
		OLog.getLogger().verbose(TAG, "<laser> notifyLaserHide(callId:"+callId+", docId:"+docId+", owner:"+(owner==null?"null":owner.getDisplayName())+")");
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).onLaserHide(callId, docId, owner);
				}
			});
	}

	private void notifyLaserTake(final String callId, final String docId, final Contact owner) {
		OLog.getLogger().verbose(TAG, "<laser> notifyLaserTake(callId:"+callId+", docId:"+docId+", owner:"+(owner==null?"null":owner.getDisplayName())+")");
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).onLaserTake(callId, docId, owner);
				}
			});
	}
	
	/**
	 * Same pattern as the other laser notifications: owner reaches observers even when it is null.
	 */
	private void notifyLaserRelease(final String callId, final String docId, final Contact owner) {
		OLog.getLogger().verbose(TAG, "<laser> notifyLaserRelease(callId:"+callId+", docId:"+docId+", owner:"+(owner==null?"null":owner.getDisplayName())+")");
		for (final OtcObserver observer : getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((PresentationProxyObserver) observer).onLaserRelease(callId, docId, owner);
				}
			});
	}
}
