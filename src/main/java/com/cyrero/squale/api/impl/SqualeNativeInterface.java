/*
 * Adapts the ISqualeNativeInterface API onto the SqualeNative bridge. Nearly every method passes
 * its arguments unchanged to a Squale_ method of the same name on the nativeBridge instance, and
 * returns that method's boolean result where there is one. The native instance is set up by init,
 * which hands the call, audio and VoIP stat managers to the static Squale_GetInstance. destroy
 * tears it down with the static Squale_DeleteInstance. The stored audio manager is the only state
 * used on the Java side: the two makeCallAudio overloads and loudSpeaker call it directly, so init
 * must run before them.
 */
package com.cyrero.squale.api.impl;

import com.cyrero.squale.api.ISqualeNativeInterface;

///
/// This class aims is to implements the interface with the Squale component.
/// It provides functionalities expected for example by the Service for SIP call managements.
///
public class SqualeNativeInterface implements ISqualeNativeInterface
{

   static String           libraryName = "squale";
   static String           libraryPath = null;
   /**
    * Assigned only in init, so it stays null on an instance built with the no-arg constructor
    * until init is called. makeCallAudio and loudSpeaker dereference it without a check.
    */
   private SqualeAudioManager audioManager;
   /**
    * Created with each wrapper, independently of init, so the forwarding methods can reach it at
    * any time. The lifecycle calls in init and destroy are static on SqualeNative and do not go
    * through this field.
    */
   SqualeNative            nativeBridge = new SqualeNative();

   /**
    * Creates the wrapper without starting the native side or storing an audio manager. The caller
    * must call init before any method that uses audioManager.
    */
   public SqualeNativeInterface()
   {
   }

   /**
    * Runs init at once, so an object built this way is ready for the call methods.
    */
   public SqualeNativeInterface(SqualeCallManager callManager, SqualeAudioManager audioManager,SqualeVoipStatManager voipStatManager)
   {
      init(callManager, audioManager, voipStatManager);
   }

   /**
    * Keeps only the audio manager locally, because makeCallAudio and loudSpeaker need it on the
    * Java side. All three managers go to the native side. Calling init a second time replaces the
    * stored audio manager and calls Squale_GetInstance again. Any return value of
    * Squale_GetInstance is discarded.
    */
   public void init(SqualeCallManager callManager, SqualeAudioManager audioManager,SqualeVoipStatManager voipStatManager)
   {
      this.audioManager = audioManager;
      SqualeNative.Squale_GetInstance(callManager, audioManager,voipStatManager);
   }

   @Override
   public void destroy()
   {
      // Leaves audioManager and nativeBridge in place, so the object still holds both after the
      // native instance is deleted.
      SqualeNative.Squale_DeleteInstance();
   }

   @Override
   public void setConfigParamInProgress()
   {
      nativeBridge.Squale_SetConfigParamInProgress();
   }

   @Override
   public void setUserName(String userName)
   {
      nativeBridge.Squale_SetUserName(userName);
   }

   @Override
   public void print(String tag,
                     int prio,
                     String log)
   {
      nativeBridge.Squale_Print(tag, prio, log);
   }

   // API REGISTER
   @Override
   public void setDisplayName(String displayName)
   {
      // Like the other registration setters below, hands the value straight to native with no
      // validation or trimming on the Java side.
      nativeBridge.Squale_SetDisplayName(displayName);
   }

   @Override
   public void setLoginName(String loginName)
   {
      nativeBridge.Squale_SetLoginName(loginName);
   }

   @Override
   public void setUserPassword(String userPassword)
   {
      nativeBridge.Squale_SetUserPassword(userPassword);
   }

   @Override
   public void setUserDomain(String userDomain)
   {
      nativeBridge.Squale_SetUserDomain(userDomain);
   }

   @Override
   public void setUserDomainPort(String userDomainPort)
   {
      // The port travels as a String and is not parsed here. For example, "5060" reaches the
      // native side exactly as given, and a non-numeric value is not rejected by this wrapper.
      nativeBridge.Squale_SetUserDomainPort(userDomainPort);
   }

   @Override
   public void setDirectProtocol(String directProtocol)
   {
      nativeBridge.Squale_SetDirectProtocol(directProtocol);
   }

   @Override
   public void setSIPMainPort(String sIPMainPort)
   {
      nativeBridge.Squale_SetSIPMainPort(sIPMainPort);
   }

   @Override
   public void setSBCProtocol(String sBCProtocol)
   {
      nativeBridge.Squale_SetSBCProtocol(sBCProtocol);
   }

   @Override
   public void setOutboundProxy(String outboundProxy)
   {
      nativeBridge.Squale_SetOutboundProxy(outboundProxy);
   }

   @Override
   public void setOutboundProxyPort(String outboundProxyPort)
   {
      nativeBridge.Squale_SetOutboundProxyPort(outboundProxyPort);
   }

   @Override
   public void setSBCAddress(String sBCAddress)
   {
      nativeBridge.Squale_SetSBCAddress(sBCAddress);
   }

   @Override
   public void setSBCPort(String sBCPort)
   {
      nativeBridge.Squale_SetSBCPort(sBCPort);
   }

   @Override
   public void registerUser()
   {
      // Sends no configuration values itself and checks none of the setters above. The caller is
      // responsible for supplying the registration fields before this call.
      nativeBridge.Squale_RegisterUser();
   }

   @Override
   public void unregisterUser()
   {
      nativeBridge.Squale_UnregisterUser();
   }

   // API CALL
   @Override
   public void makeCallAudio(String uri)
   {
      // The call request goes to native first and the headset is woken only afterwards. If
      // audioManager is null, the native call has already been made when the dereference fails.
      nativeBridge.Squale_MakeCallAudio(uri);
      audioManager.headsetWakeUp();
   }

   @Override
   public void makeCallAudio(String uri, String callerId)
   {
      // Same order as the single-argument overload, with the caller id passed through as well.
      nativeBridge.Squale_MakeCallAudio(uri, callerId);
      audioManager.headsetWakeUp();
   }

   @Override
   public void takeCallAudio(String sessionId)
   {
      // Unlike makeCallAudio, answering an incoming call does not touch the audio manager here.
      nativeBridge.Squale_TakeCallAudio(sessionId);
   }

   @Override
   public void takeCallAudioDelayed(String sessionId)
   {
      nativeBridge.Squale_TakeCallAudioDelayed(sessionId);
   }

   @Override
   public void clearCall(String sessionId)
   {
      nativeBridge.Squale_ClearCall(sessionId);
   }

   @Override
   public void clearAllCalls()
   {
      nativeBridge.Squale_ClearAllCalls();
   }

   @Override
   public void deflectCall(String sessionId, String deflectTo)
   {
      // Session id and target are forwarded as given; the wrapper does not check the session id.
      nativeBridge.Squale_DeflectCall(sessionId, deflectTo);

   }

   @Override
   public void holdCall(String sessionId)
   {
      nativeBridge.Squale_HoldCall(sessionId);
   }

   @Override
   public void rejectCall(String sessionId)
   {
      nativeBridge.Squale_RejectCall(sessionId);
   }

   @Override
   public void transferCall(String sessionId, String destination)
   {
      nativeBridge.Squale_TransferCall(sessionId, destination);
   }

   @Override
   public void referCall(String sessionId, String destination)
   {
      nativeBridge.Squale_ReferCall(sessionId, destination);
   }

   @Override
   public void sendDtmf(String dtmf, String sessionId)
   {
      nativeBridge.Squale_SendDtmf(dtmf, sessionId);
   }

   @Override
   public void conferenceCall(String sessionId,
                              String destination)
   {
      nativeBridge.Squale_ConferenceCall(sessionId, destination);
   }

   @Override
   public void cancelConferenceCall(String sessionId)
   {
      nativeBridge.Squale_CancelConferenceCall(sessionId);
   }

   @Override
   public void transferConferenceCall(String sessionId,
                                      String target)
   {
      nativeBridge.Squale_TransferConferenceCall(sessionId, target);
   }

   @Override
   public void muteAudioCall(String sessionId,
                             boolean mute)
   {
      nativeBridge.Squale_MuteAudioCall(sessionId, mute);
   }

   @Override
   public boolean muteMicro(boolean mute)
   {
      // Returns the native result unchanged; this class keeps no copy of the mute state.
      return nativeBridge.Squale_MuteMicro(mute);
   }

   @Override
   public void loudSpeaker(boolean enable)
   {
      // Handled entirely on the Java side by the audio manager, with no call to the native bridge.
      audioManager.enableLoudSpeaker(enable);
   }

   @Override
   public void stopPlayingRingingCall(String sessionId)
   {
      nativeBridge.Squale_StopPlayingRingingCall(sessionId);
   }

   @Override
   public boolean setUserTotallyBusy(boolean totallyBusy)
   {
      // The boolean result comes straight from the native bridge. getUserTotallyBusy reads the
      // state back from there too, since nothing is cached in this class.
      return nativeBridge.Squale_SetUserTotallyBusy(totallyBusy);
   }

   @Override
   public boolean getUserTotallyBusy()
   {
      return nativeBridge.Squale_GetUserTotallyBusy();
   }

   @Override
   public boolean setAutoTakeCall(boolean autoTake)
   {
      // Returns the bridge's result as is. isAutoTakeCall below asks the native side again rather
      // than reading a Java field.
      return nativeBridge.Squale_SetAutoTakeCall(autoTake);
   }

   @Override
   public void setAutoAnswerMode(boolean status)
   {
      nativeBridge.Squale_SetAutoAnswerMode(status);
   }

   @Override
   public boolean isAutoTakeCall()
   {
      return nativeBridge.Squale_IsAutoTakeCall();
   }

   // API CONFIG
   @Override
   public void setUseRPort(boolean status)
   {
      nativeBridge.Squale_SetUseRPort(status);
   }

   @Override
   public void setKeepAlive(boolean status)
   {
      nativeBridge.Squale_SetKeepAlive(status);
   }

   @Override
   public void setUseSessionTimer(boolean status)
   {
      nativeBridge.Squale_SetUseSessionTimer(status);
   }

   @Override
   public void setSessionTime(String sesTime)
   {
      // The session time is passed as a String and not converted or range-checked here.
      nativeBridge.Squale_SetSessionTime(sesTime);
   }

   @Override
   public void setSessionTimerRefresher(String refresher)
   {
      nativeBridge.Squale_SetSessionTimerRefresher(refresher);
   }

   @Override
   public void setRegisterDuration(String duration)
   {
      nativeBridge.Squale_SetRegisterDuration(duration);
   }

   @Override
   public void setOptionsKeepAliveEnabled(boolean status)
   {
      nativeBridge.Squale_SetOptionsKeepAliveEnabled(status);
   }

   @Override
   public void setOptionsKeepAliveDelay(String millisec)
   {
      // Delay passed as a String; the name says milliseconds, but the value is not parsed or
      // checked in this class.
      nativeBridge.Squale_SetOptionsKeepAliveDelay(millisec);
   }

   @Override
   public void setSipIPTos(String tos)
   {
      nativeBridge.Squale_SetSipIPTos(tos);
   }

   @Override
   public void setParamValue(String param, String value)
   {
      // Generic key/value setter for parameters with no dedicated method; both strings go to
      // native unchanged.
      nativeBridge.Squale_SetParamValue(param, value);
   }

   @Override
   public void setDirectSecurityLevel(String level)
   {
      nativeBridge.Squale_SetDirectSecurityLevel(level);
   }

   @Override
   public void setSBCSecurityLevel(String level)
   {
      nativeBridge.Squale_SetSBCSecurityLevel(level);
   }

   @Override
   public void setTLSCheckCACertificate(boolean mode)
   {
      nativeBridge.Squale_SetTLSCheckCACertificate(mode);
   }

   @Override
   public void setTLSCACertificatePath(String path)
   {
      // The path is passed as text only; this class does not check that the file exists.
      nativeBridge.Squale_SetTLSCACertificatePath(path);
   }

   @Override
   public void setDirectSrtpAuthentication(boolean mode)
   {
      nativeBridge.Squale_SetDirectSrtpAuthentication(mode);
   }

   @Override
   public void setSBCSrtpAuthentication(boolean mode)
   {
      nativeBridge.Squale_SetSBCSrtpAuthentication(mode);
   }

   @Override
   public void setAudioCryptoSuites(String suites)
   {
      nativeBridge.Squale_SetAudioCryptoSuites(suites);
   }

   @Override
   public void setRtpIPTos(String tos)
   {
      nativeBridge.Squale_SetRtpIPTos(tos);
   }

   @Override
   public void setAudioCodecs(String codecs)
   {
      // The codec list is one String, so any separator format is left to the native side.
      nativeBridge.Squale_SetAudioCodecs(codecs);
   }

   @Override
   public void setDtmfRtpPayloadType(String dtmfRtpPayloadType)
   {
      nativeBridge.Squale_SetDtmfRtpPayloadType(dtmfRtpPayloadType);
   }

   @Override
   public void setAMRWBRtpPayloadType(String amrwbRtpPayloadType)
   {
      nativeBridge.Squale_SetAMRWBRtpPayloadType(amrwbRtpPayloadType);
   }

   @Override
   public void setDirectBestEffortSDPNegotiation(boolean enable)
   {
      nativeBridge.Squale_SetDirectBestEffortSDPNegotiation(enable);
   }

   @Override
   public void setSBCBestEffortSDPNegotiation(boolean enable)
   {
      nativeBridge.Squale_SetSBCBestEffortSDPNegotiation(enable);
   }

   @Override
   public void setDirectUriScheme(String scheme)
   {
      nativeBridge.Squale_SetDirectUriScheme(scheme);
   }

   @Override
   public void setSBCUriScheme(String scheme)
   {
      nativeBridge.Squale_SetSBCUriScheme(scheme);
   }

   @Override
   public void setNbMaxCallSip(String nbMAx)
   {
      nativeBridge.Squale_SetNbMaxCallSip(nbMAx);
   }

   @Override
   public void setPrimaryDnsAddress(String inIp)
   {
      nativeBridge.Squale_SetPrimaryDnsAddress(inIp);

   }

   @Override
   public void setPrimaryDnsType(String inType)
   {
      nativeBridge.Squale_SetPrimaryDnsType(inType);
   }

   @Override
   public void setSecondaryDnsAddress(String inIp)
   {
      nativeBridge.Squale_SetSecondaryDnsAddress(inIp);
   }

   @Override
   public void setSecondaryDnsType(String inType)
   {
      nativeBridge.Squale_SetSecondaryDnsType(inType);
   }

   @Override
   public void setTraceLevel(String level)
   {
      nativeBridge.Squale_SetTraceLevel(level);
   }

   // API VIDEO
   @Override
   public void dropVideoCall(String inSessionId)
   {
      nativeBridge.Squale_DropVideoCall(inSessionId);
   }

   @Override
   public void muteVideoCall(String inSessionId)
   {
      nativeBridge.Squale_MuteVideoCall(inSessionId);
   }

   @Override
   public void unMuteVideoCall(String inSessionId)
   {
      nativeBridge.Squale_UnMuteVideoCall(inSessionId);
   }

   @Override
   public void pictureFastUpdateInfoCall(String sessionId)
   {
      nativeBridge.Squale_PictureFastUpdateInfoCall(sessionId);
   }

   @Override
   public void setVideoCapability(boolean inEnable)
   {
      nativeBridge.Squale_SetVideoCapability(inEnable);
   }

   @Override
   public void onWifiDown(String inDeviceName)
   {
      nativeBridge.Squale_OnWifiDown(inDeviceName);
   }

   @Override
   public void onWifiUp(String inDeviceName)
   {
      nativeBridge.Squale_OnWifiUp(inDeviceName);
   }

   @Override
   public void onDataNetworkChange(String interfaceName,
                                   boolean inHasValidNetwork, boolean inIsRoaming)
   {
      // Interface name and both flags are forwarded together in one call, so the native side
      // receives the whole network state at once.
      nativeBridge.Squale_OnDataNetworkChange(interfaceName, inHasValidNetwork, inIsRoaming);
   }

   @Override public void setNoPlayRingingTone(boolean inValue)
   {
      nativeBridge.Squale_SetNoPlayRingingTone(inValue);
   }

   @Override public void startPlayRingBackTone(String inCallId)
   {
      nativeBridge.Squale_StartPlayRingBackTone(inCallId);
   }

   @Override public void setVad(boolean inEnable)
   {
      nativeBridge.Squale_SetVad(inEnable);
   }

   @Override public void setEnableWideband(boolean inEnable)
   {
      nativeBridge.Squale_SetEnableWideband(inEnable);
   }

   @Override public void setStatTicket(boolean inEnable)
   {
      nativeBridge.Squale_SetStatTicket(inEnable);
   }

   @Override public void setSipAlone(boolean inEnable)
   {
      nativeBridge.Squale_SetSipAlone(inEnable);
   }

   @Override public void stopPlayRingBackTone(String inCallId)
   {
      nativeBridge.Squale_StopPlayRingBackTone(inCallId);
   }

   @Override public void setCollectorName(String inValue)
   {
      nativeBridge.Squale_SetCollectorName(inValue);
   }

   @Override public void setBypassCertificate(String inHostIp, String inPort)
   {
     // Forwards to Squale_BypassCertificate, whose name differs from this method's. Host and port
     // are both passed as Strings.
     nativeBridge.Squale_BypassCertificate(inHostIp, inPort);
   }

   @Override public void resetBypassHistory()
   {
      nativeBridge.Squale_ResetBypassHistory();
   }

   @Override
   public void disableCellularNetwork(boolean inDisable){
      // disableCellularNetwork and setDisableCellularNetwork forward to two different native
      // methods. isDisableCellularNetwork reads the value back from native.
      nativeBridge.Squale_DisableCellularNetwork(inDisable);
   }

   @Override
   public boolean isDisableCellularNetwork(){
      return nativeBridge.Squale_IsDisableCellularNetwork();
   }

   @Override
   public void setDisableCellularNetwork(boolean disableCellularNetwork) {
      nativeBridge.Squale_SetDisableCellularNetwork(disableCellularNetwork);
   }


   @Override
   public void setServerOXO(boolean isEnable)
   {
      nativeBridge.Squale_SetServerOXO(isEnable);
   }

   @Override
   public void stopPlayToneParamTone(String callId)
   {
      nativeBridge.Squale_StopPlayToneParamTone(callId);
   }

   @Override
   public void startPlayToneParamTone(String callId, ToneParamTone[] inToneparams, int inNbProg, boolean loop)
   {
      // The array and inNbProg are passed separately. This wrapper does not compare inNbProg with
      // the array length or check the array for null.
      nativeBridge.Squale_StartPlayToneParamTone(callId, inToneparams, inNbProg, loop);
   }

   @Override
   public void setVoipStatCallback()
   {
      // Takes no argument: the VoIP stat manager was already given to the native side in init.
      nativeBridge.Squale_SetVoipStatCallback();

   }

   @Override
   public boolean isSipCallIdValid(String sessionId){
      // Validity is decided wholly by the native side; the result is returned unchanged.
      return nativeBridge.Squale_IsSipCallIdValid(sessionId);
   }

}
