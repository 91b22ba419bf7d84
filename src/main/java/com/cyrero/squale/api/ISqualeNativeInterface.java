/*
 * Declares the native-stack operations the service exposes: SIP account, transport, DNS, TLS and
 * media configuration, call control, tone playback and network-change input. Each setting arrives
 * through its own setter, and most numeric values such as ports, durations, delays and payload
 * types are passed as strings.
 */
package com.cyrero.squale.api;

import com.cyrero.squale.api.impl.ToneParamTone;

public interface ISqualeNativeInterface {
	void setOptionsKeepAliveDelay(String optionskeepalivedelay);
    
	void setOptionsKeepAliveEnabled(boolean optionskeepaliveenabled);

	void setUseRPort(boolean useRPort);

	void setTraceLevel(String ge_log_level);

	void setPrimaryDnsType(String primaryDnsType);

	void setPrimaryDnsAddress(String primaryDnsAddress);

	void setSecondaryDnsType(String secondaryDnsType);

	void setSecondaryDnsAddress(String secondaryDnsAddress);

	/**
	 * SBC settings are split across this interface: protocol and security level here, URI scheme,
	 * SRTP and SDP options further down, and address and port near the end. The direct-mode group
	 * mirrors them.
	 */
	void setSBCProtocol(String protocol_sbc_type);

	void setSBCSecurityLevel(String scsf_security_level);

	void setTLSCheckCACertificate(boolean tlscheckcacertificate);

	void setTLSCACertificatePath(String tlscacertificatepath);

	void setDisplayName(String displayname);

	void setLoginName(String displayname);

	void setUserName(String displayname);

	void setUserPassword(String displayname);
	
	void setUserDomain(String userDomain);
	
	void setUserDomainPort(String userDomainPort);

	void setRegisterDuration(String expires);

	void setDirectProtocol(String protocol_direct_type);

	void setDirectSecurityLevel(String scsf_security_level);

	void setOutboundProxy(String outproxy);

	void setOutboundProxyPort(String outproxyport);

	void setUseSessionTimer(boolean settimer);

	void setSessionTime(String time);

	void setSessionTimerRefresher(String refresh);

	void setKeepAlive(boolean keepAlive);

	void setVideoCapability(boolean isActivated);

	void setDirectUriScheme(String selectedSchemeUri);

	void setDirectSrtpAuthentication(boolean selectedSrtpAuthentication);

	void setDirectBestEffortSDPNegotiation(
			boolean selectedBestEffortSDPNegotiation);

	void setSBCUriScheme(String selectedSchemeUri);

	void setSBCSrtpAuthentication(boolean selectedSrtpAuthentication);

	void setSBCBestEffortSDPNegotiation(boolean selectedBestEffortSDPNegotiation);

	void setVoipStatCallback();

	void setDisableCellularNetwork(boolean useCellularNetwork);

	void disableCellularNetwork(boolean disable);

	boolean isDisableCellularNetwork();

	void setStatTicket(boolean statticket);

	void setServerOXO(boolean UsePidfOption);

	boolean getUserTotallyBusy();

	/**
	 * Call ids are plain strings throughout. The conference, transfer and refer methods each take
	 * two of them, while cancelConferenceCall takes one.
	 */
	void conferenceCall(String idCall, String idCall2);

	void transferConferenceCall(String idCall, String idCall2);

	void cancelConferenceCall(String idCall);

	boolean isSipCallIdValid(String sipcallid);

	void makeCallAudio(String p_number, String callContext);

	/**
	 * The one-argument overload takes the number without a call-context string.
	 */
	void makeCallAudio(String p_number);

	void transferCall(String sipcallid, String p_number);

	void referCall(String referedCallId, String idCall2);

	void muteVideoCall(String referedCallId);

	void clearAllCalls();

	void setConfigParamInProgress();

	void setSBCAddress(String URLAdress_sbc);

	void setSBCPort(String sbcport);

	void setSIPMainPort(String sipMainPort);

	void loudSpeaker(boolean enabled);

	void sendDtmf(String sipcallid, String digit);

	/**
	 * Ring-back start and stop are matched by the same timerRef string.
	 */
	void startPlayRingBackTone(String timerRef);

	void stopPlayRingBackTone(String timerRef);

	/**
	 * Takes the tone descriptions as a ToneParamTone array, plus an int index and a once flag. The
	 * matching stop call takes only urlUse.
	 */
	void startPlayToneParamTone(String urlUse, ToneParamTone[] toneparam,
			int index, boolean once);

	void stopPlayToneParamTone(String urlUse);

	void pictureFastUpdateInfoCall(String idCall);

	void resetBypassHistory();

	void setBypassCertificate(String host, String certificate);

	void muteAudioCall(String idCall, boolean isMuteChecked);

	void setAutoAnswerMode(boolean status);

	void rejectCall(String number);

	void unMuteVideoCall(String videoHandle);

	void holdCall(String callId);

	/**
	 * muteMicro, setUserTotallyBusy and setAutoTakeCall return a boolean, unlike the other
	 * setters. The last two have getters, getUserTotallyBusy and isAutoTakeCall.
	 */
	boolean muteMicro(boolean value);

	boolean isAutoTakeCall();

	void dropVideoCall(String callId);

	boolean setUserTotallyBusy(boolean b);

	boolean setAutoTakeCall(boolean b);

	void unregisterUser();

	void registerUser();

	void destroy();

	void takeCallAudioDelayed(String callId);

	void takeCallAudio(String callId);
	
	void clearCall(String callId);

	void setDtmfRtpPayloadType(String dtmfRtpPayloadType);

	void setAMRWBRtpPayloadType(String AMRWBRtpPayloadType);

	void setAudioCodecs(String audioCodecs);

	void setAudioCryptoSuites(String audioCryptoSuites);

	void setVad(boolean enableVad);

	void setNbMaxCallSip(String nbMaxCallSip);

	void setEnableWideband(boolean enableWideband);

	/**
	 * A generic name/value setter alongside the typed setters.
	 */
	void setParamValue(String TagName, String TagValue);

	/**
	 * Network input arrives either as tagged Wi-Fi up/down events or as a data-network change that
	 * carries readiness and data-service flags.
	 */
	void onWifiUp(String tagName);

	void onWifiDown(String tagName);

	void deflectCall(String referedCallId, String deflectCallId);

	void onDataNetworkChange(String networkname, boolean ready,
			boolean hasDataService);
	
	void print(String label, int level, String content);

	void setNoPlayRingingTone(boolean noplayringingTone);
	
	void stopPlayingRingingCall(String callId);

	void setSipAlone(boolean enabled);

	void setSipIPTos(String ipTOS);

	void setRtpIPTos(String rtpIPTOS);

	void setCollectorName(String collectorName);

}
