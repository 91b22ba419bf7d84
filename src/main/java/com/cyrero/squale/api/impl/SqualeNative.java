/*
 * Declares the Java side of a JNI bridge to the native library "squale-service". A static
 * initializer loads the library when the class is first initialized, and initNative is the only
 * method not bound to native code. Static natives such as Squale_GetInstance,
 * Squale_SetCfgFilePath and the low-latency setters are called on the class itself. The instance
 * natives for tracing, settings, registration, calls, media and network changes need a
 * SqualeNative object. Most arguments cross as String, even ports, durations and counts, and some
 * calls return a boolean.
 */
package com.cyrero.squale.api.impl;

import android.util.Log;

public class SqualeNative {

    static {
        // This runs once per class loader, on first use of the class. If the library cannot be
        // found, System.loadLibrary throws UnsatisfiedLinkError, class initialization fails, and
        // every later use of SqualeNative throws NoClassDefFoundError.
        System.loadLibrary("squale-service");
        Log.d("Squale Interface", "[SqualeNative:static] load lib squale-service initNative");
    }
    /**
     * IMPORTANT NOTE :
     *
     * No call to native method in static block !!!
     */

    public native static void initLog4cxx(String rootDir, String fileName);

    /**
     * The root directory crosses as a plain String; the Java side checks nothing about it before
     * the call.
     */
    public native static void initBreakpad(String rootDir);

    /**
     * Does no native work. Calling it forces class initialization, so the static block loads the
     * library before any native method runs. Later calls only log again, because the static block
     * runs once.
     */
    public static void initNative() {
        Log.d("Squale Interface", "initNative");
    }

    // SQUALE INTERFACE
    public native void Squale_DumpVersion();

    /**
     * Like Squale_DumpVersion above, the Dump methods are instance natives with no arguments and a
     * void result, so nothing they produce comes back to Java.
     */
    public native void Squale_DumpCalls();

    public native void Squale_DumpMng();

    public native void Squale_DumpFormats();

    public native void Squale_DumpInterfaceInfo();

    public native void Squale_DumpKpabilities();

    // Api for Phone module
    public native static void Squale_GetInstance(ICallback call, SqualeAudioManager audioManager, SqualeVoipStatManager statManager);

    /**
     * Takes a single string, while Squale_SetCfgFilePath below takes a path and a file name as two
     * separate arguments.
     */
    public native static void Squale_SetCfgFileName(String local);

    public native static void Squale_SetLogFilePath(String path);

    /**
     * The only static native that returns a value; the String comes straight back from the
     * library.
     */
    public native static String Squale_GetSqualeVersion();

    public native static void Squale_DeleteInstance();

    public native static void Squale_SetCfgFilePath(String path, String fileName);
    
    /**
     * A static setter, so it can be called before any SqualeNative instance exists.
     */
    public native static void Squale_SetClientOTC(boolean enable);

    // Api for Client module
    public native void Squale_SetTraceInConsole();

    public native void Squale_SetTraceInFile();

    /**
     * line and file cross as plain arguments alongside the text, so the caller chooses what source
     * position to report.
     */
    public native void Squale_Print(String text, int line, String file);

    public native void Squale_SetTraceLevel(String level);

    public native void Squale_SetStatTicket(boolean enable);

    /**
     * Takes no listener argument. In this class, the one SqualeVoipStatManager that crosses into
     * native code is the one passed to the static Squale_GetInstance.
     */
    public native void Squale_SetVoipStatCallback();

    public native void Squale_ResetBypassHistory();

    public native void Squale_BypassCertificate(String host, String fingerprint);

    public native void Squale_SetVideoCapability(boolean enable);

    public native void Squale_SetVideoCodecs(String list);

    public native void Squale_SetAMRWBRtpPayloadType(String type);

    public native void Squale_SetLocalMusic(boolean enable);

    public native void Squale_SetVideoDirectEncryption(boolean enable);

    public native void Squale_SetVideoSBCEncryption(boolean enable);

    public native void Squale_SetNoPlayRingingTone(boolean enable);

    /**
     * Durations, ports, counts and ToS values in these setters are Strings, so the Java side
     * performs no numeric check before the call.
     */
    public native void Squale_SetRegisterDuration(String time);

    public native void Squale_SetKeepAlive(boolean enable);

    public native void Squale_SetOptionsKeepAliveDelay(String time);

    public native void Squale_SetOptionsKeepAliveEnabled(boolean enable);

    public native void Squale_SetAutoAnswerMode(boolean enable);

    public native void Squale_SetCollectorName(String name);

    public native void Squale_SetPrimaryDnsAddress(String address);

    public native void Squale_SetSecondaryDnsAddress(String address);

    public native void Squale_SetPrimaryDnsType(String type);

    public native void Squale_SetSecondaryDnsType(String type);

    public native void Squale_SetDisplayName(String name);

    public native void Squale_SetLoginName(String name);

    public native void Squale_SetUserName(String name);

    public native void Squale_SetUserPassword(String password);

    public native void Squale_SetUserDomain(String domain);

    public native void Squale_SetUserDomainPort(String port);

    public native void Squale_SetOutboundProxy(String proxy);

    public native void Squale_SetOutboundProxyPort(String port);

    public native void Squale_SetDirectProtocol(String protocol);

    public native void Squale_SetDirectUriScheme(String scheme);

    public native void Squale_SetDirectSecurityLevel(String level);

    public native void Squale_SetDirectBestEffortSDPNegotiation(boolean enable);

    public native void Squale_SetDirectSrtpAuthentication(boolean enable);

    public native void Squale_SetSBCProtocol(String protocol);

    public native void Squale_SetSBCAddress(String address);

    public native void Squale_SetSBCPort(String port);

    public native void Squale_SetUseRPort(boolean enable);

    public native void Squale_SetUseSessionTimer(boolean enable);

    public native void Squale_SetSessionTimerRefresher(String refresher);

    public native void Squale_SetSessionTime(String time);

    public native void Squale_SetSBCUriScheme(String scheme);

    public native void Squale_SetSBCSecurityLevel(String level);

    public native void Squale_SetSBCBestEffortSDPNegotiation(boolean enable);

    public native void Squale_SetSBCSrtpAuthentication(boolean enable);

    /**
     * The maximum call count is also a String, not an int.
     */
    public native void Squale_SetNbMaxCallSip(String number);

    public native void Squale_SetSipIPTos(String tos);

    public native void Squale_SetDisableCellularNetwork(boolean disable);

    public native void Squale_SetAudioCryptoSuites(String decryptSuite);

    public native void Squale_SetVideoCryptoSuites(String decryptSuite);

    public native void Squale_SetAudioCodecs(String codecs);

    public native void Squale_SetTLSCheckCACertificate(boolean enable);

    public native void Squale_SetTLSCACertificatePath(String path);

    public native void Squale_SetDtmfRtpPayloadType(String type);

    public native void Squale_SetSIPMainPort(String port);

    public native void Squale_SetEnableWideband(boolean enable);

    public native void Squale_SetServerOXO(boolean enable);

    public native void Squale_SetSipAlone(boolean enable);

    public native void Squale_SetVad(boolean enable);

    public native void Squale_SetVideoIPTos(String tos);

    public native void Squale_SetRtpIPTos(String tos);

    /**
     * Returns a boolean, unlike the void setters, which give Java no result to check.
     */
    public native boolean Squale_SetUserTotallyBusy(boolean enable);

    public native boolean Squale_GetUserTotallyBusy();

    public native boolean Squale_StartTestSpeaker(String deviceName, String filePath);

    public native boolean Squale_StopTestSpeaker(String deviceName);

    public native boolean Squale_StartTestMicro(String deviceName, String filePath);

    public native boolean Squale_StopTestMicro();

    /**
     * size travels separately from the array, so nothing on the Java side ties it to data.length.
     */
    public native void Squale_StartPlayToneParamTone(String file, ToneParamTone[] data, int size, boolean back);

    public native void Squale_StopPlayToneParamTone(String file);

    public native boolean Squale_SetAutoTakeCall(boolean enable);

    public native boolean Squale_IsAutoTakeCall();

    public native boolean Squale_MuteMicro(boolean enabled);

    public native boolean Squale_LoudSpeaker(boolean speaker);

    public native void Squale_StartPlayRingBackTone(String file);

    public native void Squale_StopPlayRingBackTone(String file);

    public native void Squale_StopPlayingRingingCall(String select);

    public native void Squale_PictureFastUpdateInfoCall(String select);

    public native boolean Squale_IsSipCallIdValid(String callId);

    // Set laboratory paramter for testing
    public native void Squale_SetParamValue(String key, String value);

    // Set params from Msp configuration file
    public native void Squale_SetConfigParamInProgress();

    // Start RTCP BYE sending on an audio call identified by its Sip Call Id
    public native boolean Squale_SendByeRtcpOnCall(String callId);

    // Stop all RTP ports on an audio call (hold)
    public native boolean Squale_StopAllAudioRtpSessionsOnCall(String callId);

    // Restart all RTP ports on an audio call (resume)
    public native boolean Squale_RestartAllAudioRtpSessionsOnCall(String callId);

    /**
     * Takes a subscription id, the same kind of value ISubscribeNotifyCallback.onEventNotify
     * receives as subId.
     */
    public native void Squale_UnsubscribePackage(String subscriptionId);

    /**
     * The listener is an ISubscribeNotifyCallback, whose onEventNotify carries the subscription
     * id, event package, content type and body; accept and expires cross as Strings.
     */
    public native void Squale_SubscribePackage(String callId, String eventPackage, String accept, String expires, ISubscribeNotifyCallback subListener);

    public native void Squale_DropVideoCall(String callId);

    public native void Squale_ReferCall(String callId, String address);

    public native void Squale_DeflectCall(String callId, String address);

    /**
     * Sits next to the Squale_SetDisableCellularNetwork setter above, and
     * Squale_IsDisableCellularNetwork below returns a boolean for the same flag name.
     */
    public native void Squale_DisableCellularNetwork(boolean disable);

    public native boolean Squale_IsDisableCellularNetwork();

    public native void Squale_ConferenceCall(String callId, String address);

    public native void Squale_CancelConferenceCall(String callId);

    public native void Squale_TransferCall(String callId, String address);

    public native void Squale_TransferConferenceCall(String callId, String address);

    public native boolean Squale_NotifyStopIncomingCall();

    public native boolean Squale_IsAtLeastOneCallPresent();

    public native boolean Squale_NotifyNewIncomingCall();

    public native void Squale_MuteVideoCall(String callId);

    public native void Squale_UnMuteVideoCall(String callId);

    public native void Squale_SendDtmf(String callId, String dtmf);

    public native void Squale_HoldCall(String callId);

    public native void Squale_TakeCallAudio(String callId);

    public native void Squale_TakeCallAudioVideo(String remoteUri, String remotePort, String callId);

    public native void Squale_TakeCallAudioVideoDelayed(String callId, String localIp, String localPort);

    public native void Squale_TakeCallAudioDelayed(String callId);

    public native void Squale_RejectCall(String callId);

    public native void Squale_ClearCall(String callId);

    public native void Squale_ClearAllCalls();

    /**
     * Overloaded with a two-argument form further down. Java picks the version by argument count,
     * and JNI binds each overload to its own native symbol, whose name encodes the signature.
     */
    public native void Squale_MakeCallAudio(String address);

    public native void Squale_MuteAudioCall(String callId, boolean muted);

    public native void Squale_AddVideoCall(String callId, String param, String remotePort);

    /**
     * Overloaded with the three-argument form below; both forms share uri, port and callId, and
     * this one adds param.
     */
    public native void Squale_MakeCallAudioVideo(String uri, String port, String callId, String param);

    public native void Squale_MakeCallAudioVideo(String uri, String port, String callId);

    public native void Squale_RegisterUser();

    public native void Squale_UnregisterUser();

    public native void Squale_MakeCallAudio(String address, String password);

    /**
     * The whole data set crosses as one String, and the boolean result is the only feedback the
     * Java side gets.
     */
    public native boolean Squale_LoadAudioProperties(String data);

    /***
     * Api for Audio module
     ***/
    public static native void Squale_SetApplyConfig();

    /**
     * LowLatencyAudio17.init calls the HP and MIC setters below, not this one.
     */
    public native static void setSampleRateForMicAndroid(int enableLowLatencyForMic);
    
    /**
     * LowLatencyAudio17.init calls this with the output sample rate and frames-per-buffer it reads
     * from AudioManager properties.
     */
    public native static void setLowLatencyParamForHpAndroid(int sampleRate, int bufferSize);

    /**
     * Receives a byte count from AudioRecord.getMinBufferSize, not a frame count like the HP
     * setter above.
     */
    public native static void setLowLatencyParamForMicAndroid(int bufferSize);

    /**
     * Two booleans, active and roaming, travel together with the network name in one call.
     */
    public native void Squale_OnDataNetworkChange(String networkName, boolean active, boolean roaming);

    /**
     * Wifi down and up each take only the interface name, as a String.
     */
    public native void Squale_OnWifiDown(String wifiIfaceName);

    public native void Squale_OnWifiUp(String wifiIfaceName);
}
