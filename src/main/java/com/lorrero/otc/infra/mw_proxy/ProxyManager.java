/*
 * Creates one instance of each middleware proxy for a given OTCDroidGap activity and hands them
 * out through getters. When the activity is replaced, proxyChanged passes the new activity to each
 * proxy that was built from it, so callers keep the same proxy objects while the activity behind
 * them changes. Three setters let callers swap the history, contact and presentation proxies, and
 * a swapped-in proxy is the one that later receives proxyChanged.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.content.Context;

import com.lorrero.otc.common.tool.log.OLog;

public class ProxyManager {

	/////VARIABLES/////
	private String TAG = "ProxyManager";

	/**
	 * Each field holds the single instance created in the constructor, so none is null afterwards
	 * unless a setter is given null.
	 */
	private ConnectionProxy connectionProxy;
	private HistoryProxy historyProxy;
	private ContactProxy contactProxy;
	private MeetingProxy meetingProxy;
	private VoiceMessagingProxy voiceMessagingProxy;
	private SystemProxy systemProxy;
	private CommunicationProxy communicationProxy;
	private DirectoryProxy directoryProxy;
	private RoutingProxy routingProxy;
	private SipProxy sipProxy;
	private PresentationProxy presentationProxy;
	private NativeContactProxy nativeContactProxy;
	private SharingProxy sharingProxy;
	private SupervisionProxy supervisionProxy;
	private ManagerAssistantProxy managerAssistantProxy;
	private NativePhoneProxy nativePhoneProxy;
	private HuntingGroupProxy huntingGroupProxy;

	/////CONSTRUCTOR 
	public ProxyManager(OTCDroidGap activity, Context context){
		OLog.getLogger().info(TAG, "<LC> ProxyManager constructor from OTCDroidGap " + activity.toString());
		// Only the connection proxy receives both the Android Context and the activity, and the
		// native contact proxy further down gets the Context alone. The routing proxy subscribes
		// to its middleware events inside its own constructor, so building it already registers
		// listeners on this activity.
		connectionProxy = new ConnectionProxy(context, activity);
		historyProxy = new HistoryProxy(activity);
		contactProxy = new ContactProxy(activity);	
		meetingProxy = new MeetingProxy(activity);	
		voiceMessagingProxy = new VoiceMessagingProxy(activity);
		systemProxy = new SystemProxy(activity);
		communicationProxy = new CommunicationProxy(activity);
		directoryProxy = new DirectoryProxy(activity);
		routingProxy = new RoutingProxy(activity);
		sipProxy = new SipProxy(activity);
		presentationProxy = new PresentationProxy(activity);
		nativeContactProxy = new NativeContactProxy(context);
		sharingProxy = new SharingProxy(activity);
		supervisionProxy = new SupervisionProxy(activity);
		managerAssistantProxy = new ManagerAssistantProxy(activity);
		nativePhoneProxy = new NativePhoneProxy(activity);
		huntingGroupProxy = new HuntingGroupProxy(activity);
	}
	public void proxyChanged(OTCDroidGap activity){
		
		OLog.getLogger().info(TAG, "<LC> ProxyManager proxyChanged from OTCDroidGap " + activity.toString());
		// Every proxy built from the activity is rebound here. nativeContactProxy is left out
		// because it was created from the Context only, and this method makes no call on it.
		connectionProxy.proxyChanged(activity);
		
		historyProxy.proxyChanged(activity);
		contactProxy.proxyChanged(activity);	
		meetingProxy.proxyChanged(activity);	
		voiceMessagingProxy.proxyChanged(activity);
		systemProxy.proxyChanged(activity);
		communicationProxy.proxyChanged(activity);
		directoryProxy.proxyChanged(activity);
		routingProxy.proxyChanged(activity);
		sipProxy.proxyChanged(activity);
		presentationProxy.proxyChanged(activity);
		sharingProxy.proxyChanged(activity);
		supervisionProxy.proxyChanged(activity);
		managerAssistantProxy.proxyChanged(activity);
		nativePhoneProxy.proxyChanged(activity);
		huntingGroupProxy.proxyChanged(activity);
	}
	/////GETTER AND SETTERS/////
	public HistoryProxy getHistoryProxy() {
		return historyProxy;
	}
	
	/**
	 * The setter only assigns the field. The new instance is what later getters return and what
	 * proxyChanged calls, and nothing is moved over from the old instance.
	 */
	public void setHistoryProxy(HistoryProxy proxy) {
		this.historyProxy = proxy;
	}

	public ContactProxy getContactProxy() {
		return contactProxy;
	}
	
	public MeetingProxy getMeetingProxy() {
		return meetingProxy;
	}
	
	public void setContactProxy(ContactProxy proxy) {
		this.contactProxy = proxy;
	}
	
	public ConnectionProxy getConnectionProxy() {
		return connectionProxy;
	}
	
	public VoiceMessagingProxy getVoiceMessagingProxy() {
		return voiceMessagingProxy;
	}
	
	public SystemProxy getSystemProxy() {
		return systemProxy;
	}
	
	public CommunicationProxy getCommunicationProxy() {
		return communicationProxy;
	}
	
	public DirectoryProxy getDirectoryProxy() {
		return directoryProxy;
	}
	
	public NativeContactProxy getNativeContactProxy() {
		return nativeContactProxy;
	}
	
	public RoutingProxy getRoutingProxy() {
		return routingProxy;
	}
	
	public SipProxy getSipProxy() {
		return sipProxy;
	}
	public PresentationProxy getPresentationProxy() {
		return presentationProxy;
	}
	
	public SharingProxy getSharingProxy() {
		return sharingProxy;
	}
	public SupervisionProxy getSupervisionProxy() {
		return supervisionProxy;
	}
	
	public void setPresentationProxy(PresentationProxy proxy) {
		this.presentationProxy = proxy;
	}

	public ManagerAssistantProxy getManagerAssistantProxy() {
		return managerAssistantProxy;
	}

	public NativePhoneProxy getNativePhoneProxy() {
		return nativePhoneProxy;
	}

	public HuntingGroupProxy getHuntingGroupProxy() {
		return huntingGroupProxy;
	}
}
