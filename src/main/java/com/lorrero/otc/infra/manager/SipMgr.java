/*
 * Bridges the app's web UI and middleware to the Squale softphone service. Call commands arrive as
 * JavaScript interface methods, are queued on a worker pool and are forwarded to the service. XML
 * events coming back are parsed and routed to the SIP proxy, or to SipMgrObserver listeners on the
 * UI thread. The constructor starts the service asynchronously; a SIP configuration loaded later
 * is pushed into the service by start, which acts only when the service is in service, a
 * configuration is loaded and the stack has not already applied it. Registration, speaker, mute,
 * headset and certificate state sit in fields shared by the pool thread, short-lived audio
 * callback threads and callers, and setProxy must run before events arrive because several event
 * paths use the proxy.
 */
package com.lorrero.otc.infra.manager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;

import com.cyrero.squale.api.ISqualeAudioListener;
import com.cyrero.squale.api.ISqualeCallListener;
import com.cyrero.squale.api.ISqualeService;
import com.cyrero.squale.api.SqualeNotificationSettings;
import com.cyrero.squale.api.SqualeService;
import com.cyrero.squale.api.impl.SqualeServiceImpl;
import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.application.OtcDevice;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.dialog.SqualeCertificateDialog;
import com.lorrero.otc.infra.mw_parser.OnLocalSipMgr_SipConfigurationLoaded;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.SipProxy;
import com.lorrero.otc.utils.XMLfunctions;
import com.lorrero.otc.utils.common.ExecutorThreadPool;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SipMgr extends OtcObservable implements ISqualeAudioListener,
		ISqualeCallListener,
		SqualeCertificateDialog.SqualeCertificateDialogListener,
		SipProxy.SipProxyObserver {
	/**
	 * Assigned on the pool thread inside the constructor's task, so it stays null until that task
	 * has run. Under unit test it is never assigned. Volatile so that callers on other threads see
	 * the assignment.
	 */
	private volatile ISqualeService squaleService; // CPL
	/**
	 * Set to true only at the end of start's task and never set back to false here. Once a
	 * configuration has been applied, the rtp event in onSipphoneInformation no longer calls
	 * start.
	 */
	private boolean configApplied=false;
	private final String TAG = getClass().getSimpleName();

	/**
	 * The configuration last handed to start. onSipConfigurationLoaded compares a newly loaded one
	 * against it with equals to skip re-applying an identical configuration.
	 */
	private OnLocalSipMgr_SipConfigurationLoaded.SipConfiguration sipConfiguration; // config file
	private boolean configLoaded;
	private SipProxy sipProxy;
	/**
	 * Created on the pool thread together with squaleService. isSqualeInService needs both to be
	 * non-null before any command is forwarded.
	 */
	private volatile SipStackStatus sipStackStatus;

	/**
	 * Reflects the last requested or reported loudspeaker state. loudSpeaker writes it on the
	 * caller's thread and onLoudspeakerActivated writes it from the service's callback.
	 */
	boolean speakerActivated=false;
	boolean muteState=false;

	// local info
	private boolean bluetoothHeadsetConnected;
	private boolean bluetoothHeadsetActivated;
	private boolean wiredHeadsetConnected;

	/**
	 * Kept so that stopSqualeService can stop the same service it started. It stays null until the
	 * constructor's task has run.
	 */
	private Intent squaleServiceIntent=null;

	/**
	 * Skipped entirely under unit test, which leaves squaleService, sipStackStatus and the pool
	 * unset. The real setup runs on the pool so that obtaining the service instance and starting
	 * the Android service do not block the caller.
	 */
	public SipMgr() {
		OLog.getLogger().debug(TAG, "constructor");
		if (!OtcApplication.getInstance().isUnderUT()) {
			OLog.getLogger().debug(TAG, "<c> create squale service");
			threadPool = new ExecutorThreadPool(1); 
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					squaleService = SqualeServiceImpl.getInstance();
					OLog.getLogger().info(TAG,"Squale Log : " + OtcApplication.getInstance().getSqualeDirectoryForLog());
					squaleService.setCfgFilePath(OtcApplication.getInstance().getSqualeDirectoryForLog());
					squaleService.setLogFilePath(OtcApplication.getInstance().getSqualeDirectoryForLog());
					// The call listener is added at creation time, so call events can arrive
					// before any configuration exists. The audio listener is added later, inside
					// start.
					squaleService.addCallListener(SipMgr.this);
					configLoaded = false;
					sipStackStatus = new SipStackStatus();
					sipStackStatus.clear();
					Resources res = OtcApplication.getInstance().getResources();
					SqualeNotificationSettings settings = new SqualeNotificationSettings();
					settings.setNotificationId(3140);
					settings.setNotificationTitle(res.getString(R.string.notificationTitle));
					settings.setNotificationText(res.getString(R.string.notificationText));
					settings.setNotificationIconRegistered(R.drawable.ic_stat_notify_voip_activated);
					settings.setNotificationIconUnRegistered(R.drawable.ic_stat_notify_voip_activated);
					settings.setNotificationIconDefault(R.drawable.ic_stat_notify_voip_activated);
					settings.setUpdateNotification(true);
					// The notification settings travel to the service as extras on the start
					// intent. The same intent is stored for a later stopService call.
					squaleServiceIntent = new Intent(OtcApplication.getInstance(), SqualeService.class);
					squaleServiceIntent.putExtras(settings.getBundle());
					OtcApplication.getInstance().startService(squaleServiceIntent);
				}
			});
		}
	}

	/**
	 * Also subscribes this manager to the proxy's observer callbacks, such as
	 * onSipConfigurationLoaded. Call it before events arrive, since event handlers forward to the
	 * proxy without a null check.
	 */
	public void setProxy(SipProxy sipProxy) {
		this.sipProxy = sipProxy;
		sipProxy.addObserver(this); // addObserver for SipProxyObserver
	}

	/****TO SQUALE*****/
	// JavaScript interface methods.
	@android.webkit.JavascriptInterface
	public void MakeAudioCall(final String callee,final String caller) {
		// Each command method follows the same pattern: log, check isSqualeInService, then queue
		// the service call on the pool. When the service is not in service, the command is dropped
		// after a warning and nothing is reported back to the caller.
		OLog.getLogger().info(TAG," <To Squale> MakeAudioCall("+callee+","+caller+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.makeCallAudio(callee,caller);
			}
		};

		threadPool.execute(task);}
	}


	/************Not implemented ********/
	@android.webkit.JavascriptInterface
	public void MakeVideoCall(final String callee,final String caller) {
		OLog.getLogger().info(TAG,"<To Squale> MakeVideoCall is not yet implemented");
	}

	@android.webkit.JavascriptInterface
	public void AcceptCall(final String callid) {
		// AcceptCall, AcceptCallAudioOnly, AcceptVideoCall and ResumeCall all end in
		// takeCallAudio. They differ only in their log text.
		OLog.getLogger().info(TAG,"<To Squale> AcceptCall("+callid+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.takeCallAudio(callid);
			}
		};

		threadPool.execute(task);}
	}
	@android.webkit.JavascriptInterface
	public void AcceptCallAudioOnly(final String callid) {
		OLog.getLogger().info(TAG,"<To Squale> AcceptCallAudioOnly("+callid+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.takeCallAudio(callid);
			}
		};

		threadPool.execute(task);}
	}

	// video calls are accepted as audio calls
	@android.webkit.JavascriptInterface
	public void AcceptVideoCall(final String callid) {
		OLog.getLogger().info(TAG,"<To Squale> AcceptVideoCall("+callid+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.takeCallAudio(callid);
			}
		};

		threadPool.execute(task);}
	}
	@android.webkit.JavascriptInterface
	public void RejectCall(final String callid) {
		OLog.getLogger().info(TAG,"<To Squale> RejectCall("+callid+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.rejectCall(callid);
			}
		};

		threadPool.execute(task);}
	}

	@android.webkit.JavascriptInterface
	public void ReferToAudio(final String sessionId, final String replacementSessionId) {
		OLog.getLogger().info(TAG,"<To Squale> ReferToAudio("+sessionId+","+replacementSessionId+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.referCall(sessionId,replacementSessionId);
			}
		};

		threadPool.execute(task);}
	}

	/************* Not implemented *******/
	@android.webkit.JavascriptInterface
	public void ReferToVideo(final String sessionId, final String targetSessionId) {
		OLog.getLogger().error(TAG,"<To Squale> ReferToVideo is not yet implemented");
	}
	@android.webkit.JavascriptInterface
	public void HangupCall(final String callid) {
		OLog.getLogger().info(TAG,"<To Squale> HangupCall("+callid+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.clearCall(callid);
			}
		};

		threadPool.execute(task);}
	}

	@android.webkit.JavascriptInterface
	public void HoldCall(final String callid) {
		OLog.getLogger().info(TAG,"<To Squale> HoldCall("+callid+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.holdCall(callid);
			}
		};

		threadPool.execute(task);}
	}
	@android.webkit.JavascriptInterface
	public void ResumeCall(final String callid) {
		OLog.getLogger().info(TAG,"<To Squale> ResumeCall("+callid+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.takeCallAudio(callid);
			}
		};

		threadPool.execute(task);}
	}

	@android.webkit.JavascriptInterface
	public void SendDTMF(final String callid,final String DTMFSymbol) {
		OLog.getLogger().info(TAG,"<To Squale> SendDTMF("+callid+","+DTMFSymbol+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.sendDtmf(callid,DTMFSymbol);
			}
		};

		threadPool.execute(task);}
	}


	/**********Additional API's from Squale Service***********/
	public void unRegisterUser() {
		OLog.getLogger().info(TAG,"<To Squale> unRegisterUser() ");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.unregisterUser();
			}
		};

		threadPool.execute(task);}
	}

	public void registerUser() {
		OLog.getLogger().info(TAG,"<To Squale> registerUser() ");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.registerUser();
			}
		};

		threadPool.execute(task);}
	}

	/**
	 * Mutes one call by its id. It does not touch the muteState field, which only muteMicro
	 * maintains.
	 */
	public void muteAudioCall(final String callID, final boolean isMuted) {
		OLog.getLogger().info(TAG,"<To Squale> muteAudioCall("+callID+","+(isMuted?"muted":"unmuted")+")");
		if (isSqualeInService()){Runnable task = new Runnable() {
			@Override
			public void run() {
				squaleService.muteAudioCall(callID,isMuted);
			}
		};

		threadPool.execute(task);}
	}

	/**
	 * Sends a change only when the requested state differs from the stored one. The field is
	 * updated inside the queued task, and the return value is read right after queueing, so it can
	 * still be the previous state. Example: with muteState false, muteMicro(true) queues the task
	 * and usually returns false. It returns true only once that task has finished, and it returns
	 * the unchanged value when the service is not in service.
	 */
	public boolean muteMicro(final boolean muteState) {
		OLog.getLogger().info(TAG,"<To Squale> muteMicro("+muteState+")");
		if (muteState != this.muteState) {
			if (isSqualeInService()){
				Runnable task = new Runnable() {
					@Override
					public void run() {
						squaleService.muteMicro(muteState);
						SipMgr.this.muteState = muteState;
					}
				};

				threadPool.execute(task);
			}
		}
		return this.muteState;
	}

	/**
	 * Updates the field and notifies observers before checking the service. The UI therefore shows
	 * the requested state even if the command is then dropped. A later onLoudspeakerActivated
	 * callback overwrites it with the state the service reports.
	 */
	private void loudSpeaker(final boolean speakerOn){
		OLog.getLogger().info(TAG,"<To Squale><c> loudSpeaker("+speakerOn+")");
		speakerActivated=speakerOn;
		notifySpeakerActivated(speakerActivated);
		if (isSqualeInService()){
			Runnable task = new Runnable() {
				@Override
				public void run() {
					OLog.getLogger().info(TAG,"<To Squale><c> runnable loudSpeaker("+speakerOn+")");
					squaleService.loudSpeaker(speakerOn);
				}
			};
			threadPool.execute(task);
		}
	}

	/**
	 * Captured from the last registration failure whose reason comment is "906".
	 * getCertificateInfo reads attributes from the element, and the accept and cancel callbacks
	 * pass the text value back to the service. Both stay null until such an event arrives.
	 */
	private Element certificateElement;
	private String certificateValue;

	@Override
	public void onSipphoneInformation(final String sipphoneInfoXml) {
		// Parsing and dispatch run on the pool, so the service's callback thread returns at once.
		// The root element's origin child selects the branch through its value attribute ("stack",
		// "user" or "service"), and its state attribute gives the event state. Without an origin
		// element the event is ignored.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Document doc = XMLfunctions.XMLfromString(sipphoneInfoXml);
				Element eventRoot = doc.getDocumentElement();
				NodeList infoNodes = doc.getElementsByTagName("info");
				Element infoElement;
				String source;
				// The source attribute comes from the first info element. It falls back to "" when
				// there is none, which matches neither "rtp" nor "sip".
				if ((infoNodes.getLength() !=0) && (infoElement = (Element)infoNodes.item(0))!= null) {
					source = XMLfunctions.getAttribute(infoElement, "source");
				}
				else {
					source = "";
				}

				String state;

				Element rootInfoElement = null;

				String comment;
				String severity;
				String service;
				String reference;

				Element originElement = XMLfunctions.getElement(eventRoot, "origin");
				if (originElement != null) {
					String value = XMLfunctions.getAttribute(originElement, "value");
					state = XMLfunctions.getAttribute(originElement, "state");

					OLog.getLogger().warn(TAG,"<c> [SipMgr:onSipphoneInformation] evt from Squale :"+sipphoneInfoXml);
					if ("stack".equals(value)) {

						// An rtp stack event is where a configuration that arrived before the
						// stack was ready gets applied. start re-checks every guard itself, so
						// calling it here is harmless when it has nothing to do.
						if ("rtp".equals(source)) {
							sipStackStatus.setRtp(state);
							if (configLoaded && ! configApplied) {
								OLog.getLogger().info(TAG,"Squale configuration already loaded, start squale");
								start();
							}
						}

						if ("sip".equals(source)) {
							sipStackStatus.setSip(state);
						}


						if ("outserv".equals(state))
						{
							rootInfoElement = XMLfunctions.getElement(eventRoot, "reason");
							if (rootInfoElement != null) {
								severity = XMLfunctions.getAttribute(rootInfoElement, "severity");
								value = XMLfunctions.getAttribute(rootInfoElement, "value");
								OLog.getLogger().warn(TAG,"<c> Stack outserv : source="+source+" severity=" + severity + " value="+value+"\n"+sipphoneInfoXml);
							}
						}
					}
					else if ("user".equals(value)) {
						// Each registration outcome updates sipStackStatus first, because
						// notifySipRegisterStateChanged2 at the end reads isSipRegistred to tell
						// observers. The service's notification is switched on a successful
						// register and off otherwise.
						if("registerok".equals(state))
						{
							OLog.getLogger().verbose(TAG,"<c> SIP REGISTER OK ");
							sipStackStatus.setRegister(true);

							if (squaleService != null) {
								squaleService.registerNotification();
							}

							sipProxy.notifyMwSipRegisterSuccess();
						}
						else if ("registernok".equals(state))
						{
							OLog.getLogger().warn(TAG,"<c> SIP REGISTER NOK "+sipphoneInfoXml);
							sipStackStatus.setRegister(false);

							if (squaleService != null) {
								squaleService.unregisterNotification();
							}

							sipProxy.notifyMwSipUnregisterSuccess();


							rootInfoElement = XMLfunctions.getElement(eventRoot, "reason");
							if (rootInfoElement != null) {
								severity = XMLfunctions.getAttribute(rootInfoElement, "severity");
								value = XMLfunctions.getAttribute(rootInfoElement, "value");
								comment = XMLfunctions.getAttribute(rootInfoElement, "comment");
								OLog.getLogger().warn(TAG,"<c> Stack registernok : severity="+severity+" value="+value+"\n"+sipphoneInfoXml);
								// The certificate element and value must be stored before the
								// dialog is shown. The dialog's accept or cancel callbacks, and
								// its getCertificateInfo queries, read these fields later.
								if ("906".equals(comment)) { // SBC Certificate pb

									certificateElement = XMLfunctions.getElement(eventRoot, "certificate");
									certificateValue = XMLfunctions.getValue(eventRoot, "certificate");
									// The dialog needs the UI thread and an on-screen activity,
									// while this code runs on the pool thread.
									OtcApplication.getInstance().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new SqualeCertificateDialog(
													OtcApplication.getOnScreenDisplayStateContext().getActivity(),
													SipMgr.this).show();
										}
									});
								}
							}
						}
						else if ("unregisterok".equals(state))
						{
							OLog.getLogger().warn(TAG,"<c> SIP UNREGISTER OK "+sipphoneInfoXml);
							sipStackStatus.setRegister(false);

							if (squaleService != null) {

								squaleService.unregisterNotification();
							}

							sipProxy.notifyMwSipUnregisterSuccess();
						}
						else if ("unregisternok".equals(state))
						{
							OLog.getLogger().warn(TAG,"<c> SIP UNREGISTER NOK "+sipphoneInfoXml);
							rootInfoElement = XMLfunctions.getElement(eventRoot, "reason");

							if (rootInfoElement != null) {

								severity = XMLfunctions.getAttribute(rootInfoElement, "severity");
								value = XMLfunctions.getAttribute(rootInfoElement, "value");
								OLog.getLogger().warn(TAG,"<c> Stack unregisternok : severity="+severity+" value="+value+"\n"+sipphoneInfoXml);
							}
						}
						else {
							OLog.getLogger().info(TAG,"<c> User Untreated event "+sipphoneInfoXml);
						}
						// Runs after every user-origin event, including unrecognised states, so
						// observers may be told the same registration state again.
						notifySipRegisterStateChanged2();
					}
					else if ("service".equals(value)) {

						// Service events are only acted on when a reason element is present. Both
						// branches forward the full XML to the proxy; the check for "917" only
						// changes the log line.
						rootInfoElement = XMLfunctions.getElement(eventRoot, "reason");
						if (rootInfoElement != null) {
							if("failed".equals(state)) {

								if(sipphoneInfoXml.contains("917"))
									OLog.getLogger().warn(TAG,"<c> Service stack "+state+" : Nb Max SipCall reached "+sipphoneInfoXml);
								else
									OLog.getLogger().warn(TAG,"<c> Service stack "+state+" "+sipphoneInfoXml);
								sipProxy.notifyMwInfoEvent(sipphoneInfoXml);
							} else {
								OLog.getLogger().verbose(TAG,"<c> Service stack: "+sipphoneInfoXml);
								sipProxy.notifyMwInfoEvent(sipphoneInfoXml);
							}

							severity = XMLfunctions.getAttribute(rootInfoElement, "severity");
							value = XMLfunctions.getAttribute(rootInfoElement, "value");
							service = XMLfunctions.getAttribute(rootInfoElement, "service");
							reference = XMLfunctions.getAttribute(rootInfoElement, "reference");
							comment = XMLfunctions.getAttribute(rootInfoElement, "comment");
							OLog.getLogger().info(TAG,"<c> onSipphoneInformation(service) : severity="+severity+" value="+value+" service="+service+" reference="+reference+" comment="+comment+
									"\n"+sipphoneInfoXml);
							// For a networkquality reason, the comment attribute carries the
							// value. Integer.valueOf throws on non-numeric text, which ends this
							// task before any observer is notified.
							if ("networkquality".equals(value)) {
								notifyNetworkQualityChange(Integer.valueOf(comment));
							}
						}
					}
				}
			}
		};

		threadPool.execute(task);
	}

	@Override
	public void onCallEvent(final String callEventXml) {
		// Call events are not parsed here. The raw XML is passed to the proxy on the pool thread.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				OLog.getLogger().info(TAG,"<From Squale> onCallEvent "+callEventXml);
				sipProxy.notifyMwSipEvent(callEventXml);
			}
		};

		threadPool.execute(task);
	}
	@Override
	public void onNetworkConnectivityChange(final String networkType, final boolean connectivityState) {

		Runnable task = new Runnable() {
			@Override
			public void run() {
				OLog.getLogger().info(TAG,"<c> <From Squale> onNetworkConnectivityChange received: "+networkType+"state "+connectivityState);
				// Only the connectivity flag reaches the network manager. The network type is
				// logged and then dropped.
				OtcApplication.getNetworkMgr().setIsNetworkConnected(connectivityState);
			}
		};

		threadPool.execute(task);
	}
	@Override
	public boolean equals(OtcObserver o) {
		return this == o;
	}

	@Override
	public void onSipConfigurationLoaded(OnLocalSipMgr_SipConfigurationLoaded.SipConfiguration sipConfiguration) {

		if (squaleService == null) {
			OLog.getLogger().error(TAG,"No Squale instance");
		}

		else if (sipConfiguration!=null) {
			configLoaded = true;
			// Registers this manager with the proxy as the softphone interface on every non-null
			// load, even when the configuration is unchanged.
			sipProxy.registerSoftPhoneInterface(this);//to Squale
			// After clearConfiguration or reset the stored configuration is null. The next load is
			// then always treated as new and applied.
			boolean isSameConfig = this.sipConfiguration != null &&	this.sipConfiguration.equals(sipConfiguration);
			if (isSameConfig) {
				OLog.getLogger().debug(TAG,"<c> onSipConfigurationLoaded() new configuration is same as old one. no SipMgr.start needed");
			}
			else {
				OLog.getLogger().debug(TAG,"<c> onSipConfigurationLoaded() => calling SipMgr.start ");

				if (squaleService!=null)
					sipStackStatus.setApplyConfigStatus(false);

				this.sipConfiguration=sipConfiguration;
				start();
			}
		}
	}

	/**
	 * Leaves configApplied and sipStackStatus untouched. Only the stored configuration and the
	 * loaded flag are cleared.
	 */
	public void clearConfiguration() {
		configLoaded = false;
		sipConfiguration = null;
	}

	/**
	 * The task is run directly on the current thread rather than queued. It is only called from
	 * inside start's pool task, so the order of configuration steps is kept.
	 */
	private void applyIpTosConfiguration() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!sipConfiguration.getRtpIpTos().isEmpty()) {
					// The configured value is multiplied by 4 before it is sent. Example: "46"
					// becomes 184 and is passed as "184". A non-numeric value makes
					// Integer.parseInt throw, which ends start's task before the later steps run.
					int ipToInc = Integer.parseInt(sipConfiguration.getRtpIpTos())*4;
					OLog.getLogger().verbose(TAG,"RTP IP TOS set to :"+ipToInc);

					squaleService.setRtpIPTos(String.valueOf(ipToInc));
				}
				if (!sipConfiguration.getSipIpTos().isEmpty()){
					int ipToInc = Integer.parseInt(sipConfiguration.getSipIpTos())*4;
					OLog.getLogger().verbose(TAG,"SIP IP TOS set to :"+ipToInc);

					squaleService.setSipIPTos(String.valueOf(ipToInc));
				}
			}
		};

		task.run();
	}

	private void applyAdvanceServiceConfiguration() {
		// Copies the advance service settings into the service one by one. The three calls after
		// them set keep-alive to true and the options keep-alive delay to "40", whatever the file
		// contains.
		OnLocalSipMgr_SipConfigurationLoaded.AdvanceService advanceService=sipConfiguration.getAdvanceService();
		squaleService.setRegisterDuration(advanceService.getRegister_duration());
		squaleService.setUseRPort(advanceService.getUse_rport());
		squaleService.setKeepAlive(advanceService.getUse_keepalive());
		squaleService.setUseSessionTimer(advanceService.getUse_session_timer());
		squaleService.setSessionTime(advanceService.getSession_time());
		squaleService.setSessionTimerRefresher(advanceService.getSession_time_refresher());

		squaleService.setKeepAlive(true);
		squaleService.setOptionsKeepAliveDelay("40");
		squaleService.setOptionsKeepAliveEnabled(true);
	}

	// video codecs are only logged, not applied
	private void logVideoCodecs() {
		List<OnLocalSipMgr_SipConfigurationLoaded.SipVideoCodec> list = sipConfiguration.getListSipVideoCodecs();
		String video="";
		for (int i = 0; i < list.size(); i++) {
			OnLocalSipMgr_SipConfigurationLoaded.SipVideoCodec videoCodec = list.get(i);
			// Each codec contributes "name,profile;" to the string. The resulting string is used
			// only for the log line.
			video+=videoCodec.getName()+","+videoCodec.getProfile()+";";
		}
		OLog.getLogger().verbose(TAG,"<c> Video codec set to :"+video);

		if (!video.isEmpty()) {
		}
	}

	/**
	 * Builds one "name,framing,bitrate;" entry per enabled codec and uses "DEFAULT" for any empty
	 * framing or bitrate. Codecs with isEnable of 0 are skipped. Example: A enabled with framing
	 * "" and bitrate "64", B disabled, C enabled with framing "20" and bitrate "" gives
	 * "A,DEFAULT,64;C,20,DEFAULT;". With nothing enabled, setAudioCodecs is not called, but VAD is
	 * still set.
	 */
	private void applyAudioCodecs() {
		List<OnLocalSipMgr_SipConfigurationLoaded.SipAudioCodec> list = sipConfiguration.getListSipAudioCodecs();
		String audio="";
		for (int i = 0; i < list.size(); i++) {
			OnLocalSipMgr_SipConfigurationLoaded.SipAudioCodec audioCodec = list.get(i);
			if (audioCodec.getIsEnable()!=0){
				audio+=audioCodec.getName()+",";
				if (audioCodec.getFraming().isEmpty())
					audio+="DEFAULT";
				else audio+=audioCodec.getFraming();
				audio+=",";
				if (audioCodec.getBitrate().isEmpty())
					audio+="DEFAULT";
				else audio+=audioCodec.getBitrate();
				audio+=";";
			}
		}
		OLog.getLogger().verbose(TAG,"<c> Audio codec set to :"+audio);

		if (!audio.isEmpty()) {
			squaleService.setAudioCodecs(audio);
		}

		squaleService.setVad(sipConfiguration.getVad());
	}

	private void applySecurityConfiguration() {
		// Empty strings mean "keep the service's current value" for the SBC and direct settings.
		// The boolean SRTP and best-effort SDP settings are always sent.
		if (!sipConfiguration.getSecurity().getSbcAddress().isEmpty()){
			squaleService.setSBCAddress(sipConfiguration.getSecurity().getSbcAddress());
		}
		if (!sipConfiguration.getSecurity().getSbcPort().isEmpty()){
			squaleService.setSBCPort(sipConfiguration.getSecurity().getSbcPort());
		}
		if (!sipConfiguration.getSecurity().getSbcProtocol().isEmpty()) {
			squaleService.setSBCProtocol(sipConfiguration.getSecurity().getSbcProtocol());
		}

		if (!sipConfiguration.getSecurity().getSbcSecurityLevel().isEmpty()){
			squaleService.setSBCSecurityLevel(sipConfiguration.getSecurity().getSbcSecurityLevel());
		}
		if (!sipConfiguration.getSecurity().getDirectSecurityLevel().isEmpty()){
			squaleService.setDirectSecurityLevel(sipConfiguration.getSecurity().getDirectSecurityLevel());
		}
		squaleService.setDirectSrtpAuthentication(sipConfiguration.getSecurity().isDirectSrtpAuthentication());
		squaleService.setSBCSrtpAuthentication(sipConfiguration.getSecurity().getSbcSrtpAuthentication());

		if (!sipConfiguration.getSecurity().getDirectUriScheme().isEmpty()){
			squaleService.setDirectUriScheme(sipConfiguration.getSecurity().getDirectUriScheme());
		}
		if (!sipConfiguration.getSecurity().getSbcUriScheme().isEmpty()){
			squaleService.setSBCUriScheme(sipConfiguration.getSecurity().getSbcUriScheme());
		}
		squaleService.setDirectBestEffortSDPNegotiation(sipConfiguration.getSecurity().isDirectSdpBeNegotiation());
		squaleService.setSBCBestEffortSDPNegotiation(sipConfiguration.getSecurity().isSbcSdpBeNegotiation());
	}
	/**
	 * Constructed with 1 in the constructor. Most calls to the service in this class are handed to
	 * this pool instead of being made on the caller's thread.
	 */
	private ExecutorThreadPool threadPool; 
	// configure Squale and register the user
	private void start() {
		// The guards run in a fixed order: service in service, configuration loaded, then the
		// stack's applied flag. The first guard that fails ends the call with a log line.
		if(!isSqualeInService()){
			OLog.getLogger().verbose(TAG,"<c> start: do nothing because Squale is not in service");
		}
		else if (!configLoaded) {
			OLog.getLogger().verbose(TAG,"<c> start: do nothing because sip config is not loaded");
		}
		else if (sipStackStatus.getApplyConfigStatus()) {
			OLog.getLogger().verbose(TAG,"<c> start: do nothing because setApplyConfig already done");
		}
		else{
			Runnable task = new Runnable() {
				@Override
				public void run() {
					OLog.getLogger().verbose(TAG,"<c> start : configure Squale parameters");
					squaleService.addAudioListener(SipMgr.this);
					// setConfigParamInProgress opens the batch of parameter calls, and
					// setApplyConfig closes it. registerUser comes only after the batch has been
					// applied.
					squaleService.setConfigParamInProgress();
					if (!sipConfiguration.getSipUser().getUserName().isEmpty()) {
						squaleService.setUserName(sipConfiguration.getSipUser().getUserName());
					}
					if (!sipConfiguration.getSipUser().getDisplayName().isEmpty()) {
						squaleService.setDisplayName(sipConfiguration.getSipUser().getDisplayName());
					}
					if (!sipConfiguration.getSipUser().getLoginName().isEmpty()){
						squaleService.setLoginName(sipConfiguration.getSipUser().getLoginName());
					}
					if (!sipConfiguration.getSipUser().getUserPassword().isEmpty()) {
						squaleService.setUserPassword(sipConfiguration.getSipUser().getUserPassword());
					}
					if (!sipConfiguration.getSipUser().getUserDomain().isEmpty()) {
						squaleService.setUserDomain(sipConfiguration.getSipUser().getUserDomain());
					}
					if (!sipConfiguration.getSipUser().getUserDomainPort().isEmpty()){
						squaleService.setUserDomainPort(sipConfiguration.getSipUser().getUserDomainPort());
					}
					// A maximum call count of 0 means the configuration sets none, so the service
					// keeps its own limit.
					if (sipConfiguration.getSipUser().getSipMaxCall()!=0) {
						squaleService.setNbMaxCallSip(String.valueOf(sipConfiguration.getSipUser().getSipMaxCall()));
					}

					if (!sipConfiguration.getDtmfPayload().isEmpty())
						squaleService.setDtmfRtpPayloadType(sipConfiguration.getDtmfPayload());

					// The SIP port and the outbound proxy are applied only when a protocol is
					// configured. Without a protocol, a configured port or proxy is ignored.
					if (!sipConfiguration.getSipNetwork().getProtocol().isEmpty()){
						squaleService.setDirectProtocol(sipConfiguration.getSipNetwork().getProtocol());
						squaleService.setSIPMainPort(sipConfiguration.getSipNetwork().getSipPort());

						if (!sipConfiguration.getSipNetwork().getOutboundProxyAddress().isEmpty()){
							squaleService.setOutboundProxy(sipConfiguration.getSipNetwork().getOutboundProxyAddress());
						}
						if (!sipConfiguration.getSipNetwork().getOutboundProxyPort().isEmpty()){
							squaleService.setOutboundProxyPort(sipConfiguration.getSipNetwork().getOutboundProxyPort());
						}
					}
					applyAdvanceServiceConfiguration();
					applyIpTosConfiguration();
					applyAudioCodecs();
					logVideoCodecs();
					applySecurityConfiguration();
					squaleService.setNoPlayRingingTone(true);

					squaleService.setApplyConfig();
					squaleService.registerUser();

					configApplied = true;
				}
			};

			threadPool.execute(task);
		}
	}

	public boolean isSqualeInService () {
		// Reads the volatile field once, so the null check and getInitStatus use the same object.
		// Every false result logs a warning, which the command methods trigger each time they are
		// called while the service is down.
		SipStackStatus status = sipStackStatus;
		boolean inService = ((squaleService!=null) && (status!=null) && status.getInitStatus());
		if (!inService) {
			OLog.getLogger().warn(TAG,"Squale is not in service !");
		}
		return inService;
	}

	public boolean isSqualeConfigurationLoaded () {
		return configLoaded;
	}

	public boolean isSipRegistred() {
		// Returns false until the constructor's task has created sipStackStatus.
		boolean result=false;
		if(sipStackStatus!=null)
			result=sipStackStatus.getRegister();
		return result;
	}

	private void notifySipRegisterStateChanged2() { // from onSipphoneInformation()
		OLog.getLogger().verbose(TAG,"<c> notifySipRegisterStateChanged("+isSipRegistred()+")");
		// Each observer is called on the UI thread in its own posted runnable. Every registered
		// observer must implement SipMgrObserver, because the cast happens inside that runnable.
		for (final OtcObserver observer : getObservers()) {

			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((SipMgrObserver) observer).onSipRegisterStateChanged(isSipRegistred());
				}
			});
		}
	}

	public boolean getMuteState() {
		return muteState;
	}

	public boolean isSpeakerActivated() {
		return speakerActivated;
	}

	/**
	 * Requests the opposite of the last known state. Example: if speakerActivated is false, this
	 * calls loudSpeaker(true) and observers see true at once.
	 */
	public void toggleLoudSpeaker() { // Speaker ON/OFF
		loudSpeaker(!speakerActivated);
	}
	/**
	 * Does nothing when the speaker is already off, so observers get no redundant notification.
	 */
	public void loudSpeakerOff() {
		if (isSpeakerActivated()) {
			loudSpeaker(false);
		}
	}

	private void notifySpeakerActivated(final boolean speakerActivated) { // Speaker ON/OFF
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public  void run() {
					((SipMgrObserver) observer).onSpeakerActivated(speakerActivated);
				}
			});
		}
	}


	/**
	 * isHeadsetConnected and isSpeakerSwitchable are evaluated when each runnable runs on the UI
	 * thread, not when the notification was posted.
	 */
	private void notifySpeakerConfigurationChanged() {
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((SipMgrObserver) observer).onSpeakerConfigurationChanged(isHeadsetConnected(), isSpeakerSwitchable());
				}
			});
		}
	}

	private void notifyNetworkQualityChange(final int value) {
		for (final OtcObserver observer : getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((SipMgrObserver) observer).onNetworkQualityChange(value);
				}
			});
		}
	}

	@Override
	public void onWiredHeadsetConnected(final boolean isConnected) {
		// Each audio callback starts a new thread to update its field and notify observers, so the
		// service's callback returns without waiting. These threads are not ordered against one
		// another or against the pool.
		new Thread() {
			@Override
			public void run() {
				wiredHeadsetConnected = isConnected;
				OLog.getLogger().debug(TAG,"<c> onWiredHeadsetConnected("+isConnected+") " +describeAudioState());
				notifySpeakerConfigurationChanged();
			}
		}
		.start();
	}

	@Override
	public void onLoudspeakerActivated(final boolean speakerActivated) {
		new Thread() {
			@Override
			public void run() {
				SipMgr.this.speakerActivated = speakerActivated;
				OLog.getLogger().debug(TAG,"<c> onLoudspeakerActivated("+speakerActivated+") " +describeAudioState());
				notifySpeakerActivated(SipMgr.this.speakerActivated);
			}
		}
		.start();
	}

	@Override
	public void onBluetoothHeadsetActivated(final boolean activated) {
		new Thread(){
			@Override
			public void run() {
				// The activated flag is only logged through describeAudioState; switchability
				// depends only on the connected flags.
				bluetoothHeadsetActivated = activated;
				OLog.getLogger().debug(TAG,"<c> onBluetoothHeadsetActivated("+activated+") " +describeAudioState());
				notifySpeakerConfigurationChanged();
			}
		}
		.start();
	}

	@Override
	public void onBluetoothHeadsetConnected(final boolean connected) {
		new Thread(){
			@Override
			public void run() {
				bluetoothHeadsetConnected = connected;
				OLog.getLogger().debug(TAG,"<c> onBluetoothHeadsetConnected("+connected+") " +describeAudioState());
				notifySpeakerConfigurationChanged();
			}
		}
		.start();
	}

	/**
	 * A mobile device can always switch the speaker. Any other device type can switch only while a
	 * wired or Bluetooth headset is connected.
	 */
	public boolean isSpeakerSwitchable() {
		boolean isSwitchable = false;
		if (OtcApplication.getOtcDevice().getDeviceType() == OtcDevice.OtcDeviceType.DEVICE_TYPE_MOBILE) {
			OLog.getLogger().verbose(TAG,"<c> isSpeakerSwitchable() returns true" + " : device is a mobile");
			isSwitchable = true;
		} else {
			isSwitchable = isHeadsetConnected();
		}
		return isSwitchable;
	}

	public boolean isHeadsetConnected() {
		return wiredHeadsetConnected || bluetoothHeadsetConnected;
	}


	public String getSqualeVersion(){
		String needSqualeVersion = "";
		// Returns "" when the service is not in service. Otherwise the version comes from a static
		// call on the implementation class.
		if (isSqualeInService()) {
			SqualeServiceImpl squaleServiceImpl = (SqualeServiceImpl)squaleService;
			needSqualeVersion = SqualeServiceImpl.getSqualeVersion();
		}
		return needSqualeVersion;
	}
	/*****FROM SQUALE ****/
	public void reset() {
		sipConfiguration = null;
		configLoaded = false;
		speakerActivated = false;
		muteState = false;
	}

	public void crash() {
	}

	private String describeAudioState() {
		String audioState = "speakerActivated="+speakerActivated;
		audioState += " bluetoothHeadsetConnected="+bluetoothHeadsetConnected+"/activated="+bluetoothHeadsetActivated;
		audioState += " wiredHeadsetConnected="+wiredHeadsetConnected;
		return audioState;
	}
	/**
	 * Formats the audio mode as "number=NAME". Example: MODE_IN_COMMUNICATION gives
	 * "3=MODE_IN_COMMUNICATION", and an unlisted value n gives "n=?".
	 */
	private String getMode() {
		AudioManager am = (AudioManager)OtcApplication.getInstance().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		String mode="";
		int audioMode = am.getMode();
		switch (audioMode) {
		case AudioManager.MODE_NORMAL: mode=audioMode+"=MODE_NORMAL"; break;
		case AudioManager.MODE_RINGTONE: mode=audioMode+"=MODE_RINGTONE"; break;
		case AudioManager.MODE_IN_CALL: mode=audioMode+"=MODE_IN_CALL"; break;
		case AudioManager.MODE_IN_COMMUNICATION: mode=audioMode+"=MODE_IN_COMMUNICATION"; break;
		case AudioManager.MODE_INVALID: mode=audioMode+"=MODE_INVALID"; break;
		default: mode=audioMode+"=?"; break;
		}
		return mode;
	}
	/**
	 * Builds a diagnostic text from the platform AudioManager: device flags first, then a newline
	 * with the mode and the stream volumes. It reads platform state and does not look at this
	 * manager's own fields.
	 */
	public String getAudioInfos() {
		AudioManager am = (AudioManager)OtcApplication.getInstance().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		boolean isBluetoothA2dpOn = am.isBluetoothA2dpOn();
		boolean isBluetoothScoAvailableOffCall = am.isBluetoothScoAvailableOffCall();
		boolean isBluetoothScoOn = am.isBluetoothScoOn();
		boolean isMicrophoneMute = am.isMicrophoneMute();
		boolean isMusicActive = am.isMusicActive();
		boolean isSpeakerphoneOn = am.isSpeakerphoneOn();
		boolean isWiredHeadsetOn = am.isWiredHeadsetOn();
		String mode = getMode();
		int VOICE_CALL_vol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int SYSTEM_vol = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
		int RING_vol = am.getStreamVolume(AudioManager.STREAM_RING);
		int MUSIC_vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int ALARM_vol = am.getStreamVolume(AudioManager.STREAM_ALARM);
		int NOTIFICATION_vol = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		// bluetooth SCO and system enforced streams, whose constants are not public
		am.getStreamVolume(6);
		am.getStreamVolume(7);
		int DTMF_vol = am.getStreamVolume(AudioManager.STREAM_DTMF);
		String state1 = "isBluetoothA2dpOn="+isBluetoothA2dpOn+"  isBluetoothScoAvailableOffCall="+isBluetoothScoAvailableOffCall+"  isBluetoothScoOn="+isBluetoothScoOn;
		state1+="  isMicrophoneMute="+isMicrophoneMute+"  isMusicActive="+isMusicActive;
		state1+="  isSpeakerphoneOn="+isSpeakerphoneOn+"  isWiredHeadsetOn="+isWiredHeadsetOn;
		String state2 = " VOICE_CALL_vol="+VOICE_CALL_vol+" SYSTEM_vol="+SYSTEM_vol+" RING_vol="+RING_vol;
		state2+=" MUSIC_vol="+MUSIC_vol+" ALARM_vol="+ALARM_vol+" NOTIFICATION_vol="+NOTIFICATION_vol+" DTMF_vol="+DTMF_vol;
		String state = state1+"\n mode="+mode+" "+state2;
		return state;
	}
	@Override
	public void onDeviceManagementConfigurationLoaded(String deviceManagementFile) {
		OLog.getLogger().verbose(TAG,"deviceManagementFile : "+deviceManagementFile);
	}
	@Override
	public void onAcceptCertificate(final boolean toAlways) {
		if (squaleService != null) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					String certificateType = "once";
					if (toAlways)
						certificateType = "always";
					squaleService.setBypassCertificate(certificateType,certificateValue);
					OLog.getLogger().info(TAG,"SBC certificate accepted "+certificateType+" certificate: "+certificateValue);
				}
			};

			threadPool.execute(task);
		}
	}

	@Override
	public void onCancelCertificate() {
		if (squaleService != null) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Declining is sent to the service as the bypass type "no" for the same stored
					// certificate value.
					squaleService.setBypassCertificate("no",certificateValue);
					OLog.getLogger().info(TAG,"SBC certificate cancelled: "+certificateValue);
				}
			};

			threadPool.execute(task);
		}
	}
	@Override
	public String getCertificateInfo(String key) {
		// Returns "" when no certificate event has been received; otherwise it returns the named
		// attribute of the stored certificate element.
		String info = "";
		if (certificateElement != null)
			info = XMLfunctions.getAttribute(certificateElement, key);
		return info;
	}

	public void stopSqualeService()
	{
		OLog.getLogger().verbose(TAG,"<c> {SipMgr:stopSqualeService] jordan stop squale service");
		if(squaleServiceIntent!=null){
			Runnable task = new Runnable() {
				@Override
				public void run() {
					OtcApplication.getInstance().stopService(squaleServiceIntent);
					squaleServiceIntent=null;
				}
			};
			threadPool.execute(task);
		}
		reset();
	}
	/**
	 * Listeners registered on this manager must implement this interface. Every notification casts
	 * each observer to it and calls it on the UI thread.
	 */
	public interface SipMgrObserver extends OtcObserver {
		void onSipRegisterStateChanged(boolean registered);
		void onSpeakerActivated(boolean speakerActivated);
		void onSpeakerConfigurationChanged(boolean isConnected, boolean canSwitch);
		void onNetworkQualityChange(int value);
	}

	public void resetCertificateBypass() {
		// Clears the service's stored certificate bypass decisions on the pool. It has no effect
		// while the service instance does not yet exist.
		if (squaleService != null) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					squaleService.resetBypassHistory();
					OLog.getLogger().info(TAG,"SBC certificate bypass removed: ");
				}
			};

			threadPool.execute(task);
		}
	}
}
