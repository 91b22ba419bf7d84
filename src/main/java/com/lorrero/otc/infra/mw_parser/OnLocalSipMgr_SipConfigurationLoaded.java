/*
 * Turns a configuration-loaded event payload into a tree of plain value objects holding SIP
 * account, network, codec, security and advanced-service settings, and compares two such trees
 * field by field. The constructor hands the payload to parseSipConfiguration. That method reads
 * top-level scalars directly. For each nested section whose text is non-empty, it reparses that
 * text into its own OtcJsonObject or JSONArray and passes it to a dedicated parse method, which
 * fills one inner object through its setters. The finished SipConfiguration is stored once in a
 * final field, and SipConfiguration.equals chains through each inner class's equals to decide
 * whether a newly loaded configuration matches another.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Inner value classes are non-static, so each instance belongs to an enclosing event object; the
 * parse methods create them with plain new from inside this instance, and code outside needs an
 * event instance to create one.
 */
public class OnLocalSipMgr_SipConfigurationLoaded extends OnMiddlewareMgrEvent{
	
	
	//------------------------------------ Tags Strings--------------------------------------------------
	//---SipUser---
	static final String SIP_USER =           "sipUser";
	/**
	 * Keys inside the sipUser section text; parseSipUser reads these same strings as literals, so
	 * renaming a key means changing both places.
	 */
	static final String USER_NAME =          "user_name";
	static final String DISPLAY_NAME =       "display_name";
	static final String LOGIN_NAME =         "login_name";
	static final String USER_PASSWORD =      "user_password";
	static final String USER_DOMAIN =        "user_domain";
	static final String USER_DOMAIN_PORT =   "user_domain_port";
	static final String AUTHENTICATION_REALM="authentication_realm";
	static final String SIP_MAX_CALL =       "sip_max_call";
	
	//--- sipNetworkParams ---
	static final String SIP_NETWORK =          "sipNetwork";
	/**
	 * Keys inside the sipNetwork section text; parseSipNetwork also spells them out as literals.
	 */
	static final String SIP_PORT =             "sip_port";
	static final String PROTOCOL =             "protocol";
	static final String PRIMARY_DNS_ADDRESS =  "primary_dns_address";
	static final String PRIMARY_DNS_TYPE =     "primary_dns_type";
	static final String SECONDARY_DNS_ADDRESS ="secondary_dns_address";
	static final String SECONDARY_DNS_TYPE =   "secondary_dns_type";
	static final String OUTBOUND_PROXY_ADDRESS="outbound_proxy_address";
	static final String OUTBOUND_PROXY_PORT =  "outbound_proxy_port";
	
	//--- sipaudiocodec ---
	static final String SIP_AUDIO_CODECS = "sipAudioCodecs";
	/**
	 * NAME is shared by the audio and video codec parsers and is read from every element of either
	 * codec array.
	 */
	static final String NAME =             "name";
	static final String IS_ENABLE =        "isEnable";
	static final String BITRATE =          "bitrate";
	static final String FRAMING =          "framing";

	/**
	 * These keys sit at the top level of the payload and are read directly by
	 * parseSipConfiguration, with no nested section and no emptiness check.
	 */
	static final String DTMF_PAYLOAD =    "dtmfPayload";
	static final String VAD =             "vad";
	/**
	 * Distinct from sipIpTosKey: this top-level value goes to SipConfiguration.sipIpTos, while the
	 * advanced-services section carries its own sip_ip_tos that ends up on AdvanceService.
	 */
	static final String SIP_IP_TOS =      "sipIpTos";
	static final String RTP_IP_TOS =      "rtpIpTos";
	static final String VIDEO_IP_TOS =    "videoIpTos";
	static final String WIDEBAND =        "wideband";
	static final String VIDEO_CAPABILITY ="videoCapability";
	
	//--- sip video codec ---
	static final String SIP_VIDEO_CODECS = "sipVideoCodecs";
	/**
	 * Read together with NAME for each element of the video codec array.
	 */
	static final String PROFILE =              "profile";
	
    //---- security ---
	static final String SECURITY =           "security";
	/**
	 * Keys inside the security section; their mixed upper and lower case is spelled the same way
	 * in the literals used by parseSecurity.
	 */
	static final String SBC_ADDRESS =        "SBC_address";
	static final String SBC_PORT =           "SBC_port";
	static final String SBC_PROTOCOL =       "SBC_protocol";
	static final String DIRECT_SECURITY_LEVEL="Direct_Security_Level";
	static final String DIRECT_SRTP_AUTHENTICATION="Direct_SRTP_authentication";
	static final String SBC_SECURITY_LEVEL   ="SBC_Security_level";
	static final String SBC_SRTP_AUTHENTICATION="SBC_SRTP_authentication";
	static final String DIRECT_URI_SCHEME =    "Direct_uri_scheme";
	static final String SBC_URI_SCHEME    =    "SBC_uri_scheme";
	static final String DIRECT_SDP_BE_NEGOTIATION = "Direct_SDP_BE_negotiation";
	static final String SBC_SDP_BE_NEGOTIATION    = "SBC_SDP_BE_negotiation";
	static final String VIDEO_SBC_ENCRYPTION      = "Video_SBC_Encryption";
	
	//--- Advancde Services ---
	private final String advServicesKey = "sipAdv_Services";
	/**
	 * Keys inside the sipAdv_Services section; unlike the constants above these are private
	 * instance fields, and parseAdvanceService reads them through the fields.
	 */
	private final String useAutoanswerKey = "use_autoanswer";
	private final String useRportKey = "use_rport";
	private final String useKeepaliveKey = "use_keepalive";
	private final String useSessionTimerKey = "use_session_timer";
	private final String sessionTimeKey = "session_time";
	private final String sessionTimeRefresherKey = "session_time_refresher";
	private final String registerDurationKey = "register_duration";
	private final String sipIpTosKey = "sip_ip_tos";
	private final String ticketsCollectorKey = "SIPVoIPTicketsCollector";
	private final String widebandNegociationKey = "wideband_negociation";
	
	//------------------------------------ Tags Strings--------------------------------------------------

	public class SipUser
	{
		
		/**
		 * Compares all eight fields: Strings are compared by calling equals on the argument's
		 * value, so the argument's String fields must be set, and sipMaxCall is compared
		 * numerically. It overloads rather than overrides Object.equals, so it is chosen only when
		 * the argument is statically typed as SipUser.
		 */
		public boolean equals(SipUser sipUser)
		{
			return sipUser != null &&
					sipUser.userName.equals(this.userName) &&
					sipUser.displayName.equals(this.displayName) &&
					sipUser.loginName.equals(this.loginName) &&
					sipUser.userPassword.equals(this.userPassword) &&
					sipUser.userDomain.equals(this.userDomain) &&
					sipUser.userDomainPort.equals(this.userDomainPort) &&
					sipUser.authenticationRealm.equals(this.authenticationRealm) &&
					sipUser.sipMaxCall == this.sipMaxCall;
		}
	    /**
	     * Filled only by parseSipUser; userDomainPort stays as text while sipMaxCall is the single
	     * field read as an int.
	     */
	    private String userName ;        
	    private String displayName ;      
	    private String loginName ;  
	    private String userPassword ; 
	    private String userDomain ;     
	    private String userDomainPort ;  
	    private String authenticationRealm ;    
	    private int sipMaxCall ;      
	    
		/**
		 * @return the userName
		 */
		public String getUserName() {
			return userName;
		}
		/**
		 * @param userName the userName to set
		 */
		public void setUserName(String userName) {
			this.userName = userName;
		}
		/**
		 * @return the displayName
		 */
		public String getDisplayName() {
			return displayName;
		}
		/**
		 * @param displayName the displayName to set
		 */
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		/**
		 * @return the loginName
		 */
		public String getLoginName() {
			return loginName;
		}
		/**
		 * @param loginName the loginName to set
		 */
		public void setLoginName(String loginName) {
			this.loginName = loginName;
		}
		/**
		 * @return the userPassword
		 */
		public String getUserPassword() {
			return userPassword;
		}
		/**
		 * @param userPassword the userPassword to set
		 */
		public void setUserPassword(String userPassword) {
			this.userPassword = userPassword;
		}
		/**
		 * @return the userDomain
		 */
		public String getUserDomain() {
			return userDomain;
		}
		/**
		 * @param userDomain the userDomain to set
		 */
		public void setUserDomain(String userDomain) {
			this.userDomain = userDomain;
		}
		/**
		 * @return the userDomainPort
		 */
		public String getUserDomainPort() {
			return userDomainPort;
		}
		/**
		 * @param userDomainPort the userDomainPort to set
		 */
		public void setUserDomainPort(String userDomainPort) {
			this.userDomainPort = userDomainPort;
		}
		/**
		 * @return the authenticationRealm
		 */
		public String getAuthenticationRealm() {
			return authenticationRealm;
		}
		/**
		 * @param authenticationRealm the authenticationRealm to set
		 */
		public void setAuthenticationRealm(String authenticationRealm) {
			this.authenticationRealm = authenticationRealm;
		}
		/**
		 * @return the sipMaxCall
		 */
		public int getSipMaxCall() {
			return sipMaxCall;
		}
		/**
		 * @param sipMaxCall the sipMaxCall to set
		 */
		public void setSipMaxCall(int sipMaxCall) {
			this.sipMaxCall = sipMaxCall;
		}
		
		
	}
	
	/**
	 * Network endpoint settings from the sipNetwork section; every value, ports included, is kept
	 * as the raw string from the payload.
	 */
	public class SipNetwork
	{
		/**
		 * All eight fields are compared as text through equals on the argument's values, so each
		 * must be set on the argument; with no numeric conversion, a port of "5060" and one of
		 * "05060" count as different.
		 */
		public boolean equals(SipNetwork sipNetwork)
		{
			return sipNetwork != null &&
					sipNetwork.sipPort.equals(this.sipPort) &&
					sipNetwork.protocol.equals(this.protocol) &&
					sipNetwork.primaryDnsAddress.equals(this.primaryDnsAddress) &&
					sipNetwork.primaryDnsType.equals(this.primaryDnsType) &&
					sipNetwork.secondaryDnsAddress.equals(this.secondaryDnsAddress) &&
					sipNetwork.secondaryDnsType.equals(this.secondaryDnsType) &&
					sipNetwork.outboundProxyAddress.equals(this.outboundProxyAddress) &&
					sipNetwork.outboundProxyPort.equals(this.outboundProxyPort);
	    }
		
	    private String sipPort ;                
	    private String primaryDnsAddress ;          
	    private String primaryDnsType ;   
	    private String secondaryDnsAddress ;
	    private String secondaryDnsType ;     
	    private String outboundProxyAddress ; 
	    private String outboundProxyPort ;     
	    private String protocol ;    
		
		/**
		 * @return the sipPort
		 */
		public String getSipPort() {
			return sipPort;
		}
		/**
		 * @param sipPort the sipPort to set
		 */
		public void setSipPort(String sipPort) {
			this.sipPort = sipPort;
		}
		/**
		 * @return the protocol
		 */
		public String getProtocol() {
			return protocol;
		}
		/**
		 * @param protocol the protocol to set
		 */
		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}
		/**
		 * @return the primaryDnsAddress
		 */
		public String getPrimaryDnsAddress() {
			return primaryDnsAddress;
		}
		/**
		 * @param primaryDnsAddress the primaryDnsAddress to set
		 */
		public void setPrimaryDnsAddress(String primaryDnsAddress) {
			this.primaryDnsAddress = primaryDnsAddress;
		}
		/**
		 * @return the primaryDnsType
		 */
		public String getPrimaryDnsType() {
			return primaryDnsType;
		}
		/**
		 * @param primaryDnsType the primaryDnsType to set
		 */
		public void setPrimaryDnsType(String primaryDnsType) {
			this.primaryDnsType = primaryDnsType;
		}
		/**
		 * @return the secondaryDnsAddress
		 */
		public String getSecondaryDnsAddress() {
			return secondaryDnsAddress;
		}
		/**
		 * @param secondaryDnsAddress the secondaryDnsAddress to set
		 */
		public void setSecondaryDnsAddress(String secondaryDnsAddress) {
			this.secondaryDnsAddress = secondaryDnsAddress;
		}
		/**
		 * @return the secondaryDnsType
		 */
		public String getSecondaryDnsType() {
			return secondaryDnsType;
		}
		/**
		 * @param secondaryDnsType the secondaryDnsType to set
		 */
		public void setSecondaryDnsType(String secondaryDnsType) {
			this.secondaryDnsType = secondaryDnsType;
		}
		/**
		 * @return the outboundProxyAddress
		 */
		public String getOutboundProxyAddress() {
			return outboundProxyAddress;
		}
		/**
		 * @param outboundProxyAddress the outboundProxyAddress to set
		 */
		public void setOutboundProxyAddress(String outboundProxyAddress) {
			this.outboundProxyAddress = outboundProxyAddress;
		}
		/**
		 * @return the outboundProxyPort
		 */
		public String getOutboundProxyPort() {
			return outboundProxyPort;
		}
		/**
		 * @param outboundProxyPort the outboundProxyPort to set
		 */
		public void setOutboundProxyPort(String outboundProxyPort) {
			this.outboundProxyPort = outboundProxyPort;
		}
		

	     
	}
	
	/**
	 * One entry of the audio codec array; its position in the list matters because
	 * SipConfiguration.equals compares codecs index by index.
	 */
	public class SipAudioCodec
	{
		/**
		 * name, bitrate and framing compare as text and isEnable numerically, so isEnable 1
		 * against 2 counts as a difference even though both are non-zero.
		 */
		public boolean equals(SipAudioCodec sipAudioCodec)
		{
			return sipAudioCodec != null &&
					sipAudioCodec.name.equals(this.name) &&
					sipAudioCodec.isEnable == this.isEnable &&
					sipAudioCodec.bitrate.equals(this.bitrate) &&
					sipAudioCodec.framing.equals(this.framing);
		}
		
	    private String name ;            
	    /**
	     * Kept as the raw int from the payload rather than reduced to a boolean the way the
	     * advanced-service flags are.
	     */
	    private int isEnable;       
	    private String bitrate ;      
	    private String framing ;      

		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the isEnable
		 */
		public int getIsEnable() {
			return isEnable;
		}
		/**
		 * @param isEnable the isEnable to set
		 */
		public void setIsEnable(int isEnable) {
			this.isEnable = isEnable;
		}
		/**
		 * @return the bitrate
		 */
		public String getBitrate() {
			return bitrate;
		}
		/**
		 * @param bitrate the bitrate to set
		 */
		public void setBitrate(String bitrate) {
			this.bitrate = bitrate;
		}
		/**
		 * @return the framing
		 */
		public String getFraming() {
			return framing;
		}
		/**
		 * @param framing the framing to set
		 */
		public void setFraming(String framing) {
			this.framing = framing;
		}

	     
	}
	
	/**
	 * Video codec entry described only by its name and profile text.
	 */
	public class SipVideoCodec
	{
		/**
		 * Both fields are compared through equals on the argument's values, so the argument's name
		 * and profile must be set.
		 */
		public boolean equals(SipVideoCodec sipVideoCodec)
		{
			return sipVideoCodec != null &&
					sipVideoCodec.name.equals(this.name) &&
					sipVideoCodec.profile.equals(this.profile);
		}
		
	    private  String name ;      
	    private  String profile ;        

		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the profile
		 */
		public String getProfile() {
			return profile;
		}
		/**
		 * @param profile the profile to set
		 */
		public void setProfile(String profile) {
			this.profile = profile;
		}
		
	     
	}
	
	public class Security
	{
		/**
		 * The seven String fields are compared through equals on the argument's values and the
		 * five boolean flags with ==; all twelve must agree for a match.
		 */
		public boolean equals (Security security)
		{
			return security != null &&
					security.sbcAddress.equals(this.sbcAddress) &&
					security.sbcPort.equals(this.sbcPort) &&
					security.sbcProtocol.equals(this.sbcProtocol) &&
					security.directSecurityLevel.equals(this.directSecurityLevel) &&
					(security.directSrtpAuthentication == this.directSrtpAuthentication) &&
					security.sbcSecurityLevel.equals(this.sbcSecurityLevel) &&
					(security.sbcSrtpAuthentication == this.sbcSrtpAuthentication) &&
					security.directUriScheme.equals(this.directUriScheme) &&
					security.sbcUriScheme.equals(this.sbcUriScheme) &&
					(security.directSdpBeNegotiation == this.directSdpBeNegotiation) &&
					(security.sbcSdpBeNegotiation == this.sbcSdpBeNegotiation) &&
					(security.videoSbcEncryption == this.videoSbcEncryption);
			
		}
		
	   
	    /**
	     * Direct and SBC variants sit side by side, so each path has its own security level, SRTP
	     * authentication flag, URI scheme and SDP negotiation flag, all filled by parseSecurity.
	     */
	    private String sbcAddress ;                    
	    private String sbcPort ;                    
	    private String sbcProtocol;        
	    private String directSecurityLevel ;    

	    private boolean directSrtpAuthentication ;    
    
	    private String sbcSecurityLevel ;       
    
	    private boolean sbcSrtpAuthentication ;       
    
	    private String directUriScheme ;            
    
	    private String sbcUriScheme;                
    
	    private boolean directSdpBeNegotiation ;       
    
	    private boolean sbcSdpBeNegotiation ;
	    
	    private boolean videoSbcEncryption;

		public String getSbcAddress() {
			return sbcAddress;
		}

		public void setSbcAddress(String sbcAddress) {
			this.sbcAddress = sbcAddress;
		}

		public String getSbcPort() {
			return sbcPort;
		}

		public void setSbcPort(String sbcPort) {
			this.sbcPort = sbcPort;
		}

		public String getSbcProtocol() {
			return sbcProtocol;
		}

		public void setSbcProtocol(String sbcProtocol) {
			this.sbcProtocol = sbcProtocol;
		}

		public String getDirectSecurityLevel() {
			return directSecurityLevel;
		}

		public void setDirectSecurityLevel(String directSecurityLevel) {
			this.directSecurityLevel = directSecurityLevel;
		}

		public boolean isDirectSrtpAuthentication() {
			return directSrtpAuthentication;
		}

		public void setDirectSrtpAuthentication(boolean directSrtpAuthentication) {
			this.directSrtpAuthentication = directSrtpAuthentication;
		}

		public String getSbcSecurityLevel() {
			return sbcSecurityLevel;
		}

		public void setSbcSecurityLevel(String sbcSecurityLevel) {
			this.sbcSecurityLevel = sbcSecurityLevel;
		}

		public boolean getSbcSrtpAuthentication() {
			return sbcSrtpAuthentication;
		}

		public void setSbcSrtpAuthentication(boolean sbcSrtpAuthentication) {
			this.sbcSrtpAuthentication = sbcSrtpAuthentication;
		}

		public String getDirectUriScheme() {
			return directUriScheme;
		}

		public void setDirectUriScheme(String directUriScheme) {
			this.directUriScheme = directUriScheme;
		}

		public String getSbcUriScheme() {
			return sbcUriScheme;
		}

		public void setSbcUriScheme(String sbcUriScheme) {
			this.sbcUriScheme = sbcUriScheme;
		}

		public boolean isDirectSdpBeNegotiation() {
			return directSdpBeNegotiation;
		}

		public void setDirectSdpBeNegotiation(boolean directSdpBeNegotiation) {
			this.directSdpBeNegotiation = directSdpBeNegotiation;
		}

		public boolean isSbcSdpBeNegotiation() {
			return sbcSdpBeNegotiation;
		}

		public void setSbcSdpBeNegotiation(boolean sbcSdpBeNegotiation) {
			this.sbcSdpBeNegotiation = sbcSdpBeNegotiation;
		}

		public boolean isVideoSbcEncryption() {
			return videoSbcEncryption;
		}

		public void setVideoSbcEncryption(boolean videoSbcEncryption) {
			this.videoSbcEncryption = videoSbcEncryption;
		}
		
	     
	}
	
	public class AdvanceService
	{
		
		/**
		 * The four flags are compared with == and the six String fields through equals on the
		 * argument's values, which must therefore be set.
		 */
		public boolean equals(AdvanceService advanceService)
		{
			return advanceService != null &&
					(advanceService.useAutoanswer == this.useAutoanswer) &&
					(advanceService.useRport == this.useRport) &&
					(advanceService.useKeepalive == this.useKeepalive) &&
					(advanceService.useSessionTimer == this.useSessionTimer) &&
					advanceService.sessionTime.equals(this.sessionTime) &&
					advanceService.sessionTimeRefresher.equals(this.sessionTimeRefresher) &&
					advanceService.registerDuration.equals(this.registerDuration) &&
					advanceService.sipIpTos.equals(this.sipIpTos) &&
					advanceService.sipVoIPTicketsCollector.equals(this.sipVoIPTicketsCollector) &&
					advanceService.widebandNegociation.equals(this.widebandNegociation);
		}
		
		
	    /**
	     * The four use flags are derived by parseAdvanceService from integers in the payload,
	     * where non-zero means true; the other six fields keep the payload text. Accessor names
	     * follow the JSON key spelling, for example getUse_autoanswer for use_autoanswer.
	     */
	    private boolean useAutoanswer ;
	    private boolean useRport;
	    private boolean useKeepalive ;
	    private boolean useSessionTimer;
	    private String sessionTime ;
	    private String sessionTimeRefresher ;
	    private String registerDuration ;
	    private String sipIpTos ;
	    private String sipVoIPTicketsCollector ;
	    private String widebandNegociation ;
		
		/**
		 * @return the useAutoanswer
		 */
		public boolean getUse_autoanswer() {
			return useAutoanswer;
		}
		/**
		 * @param useAutoanswer the useAutoanswer to set
		 */
		public void setUse_autoanswer(boolean useAutoanswer) {
			this.useAutoanswer = useAutoanswer;
		}
		/**
		 * @return the useRport
		 */
		public boolean getUse_rport() {
			return useRport;
		}
		/**
		 * @param useRport the useRport to set
		 */
		public void setUse_rport(boolean useRport) {
			this.useRport = useRport;
		}
		/**
		 * @return the useKeepalive
		 */
		public boolean getUse_keepalive() {
			return useKeepalive;
		}
		/**
		 * @param useKeepalive the useKeepalive to set
		 */
		public void setUse_keepalive(boolean useKeepalive) {
			this.useKeepalive = useKeepalive;
		}
		/**
		 * @return the useSessionTimer
		 */
		public boolean getUse_session_timer() {
			return useSessionTimer;
		}
		/**
		 * @param useSessionTimer the useSessionTimer to set
		 */
		public void setUse_session_timer(boolean useSessionTimer) {
			this.useSessionTimer = useSessionTimer;
		}
		/**
		 * @return the sessionTime
		 */
		public String getSession_time() {
			return sessionTime;
		}
		/**
		 * @param sessionTime the sessionTime to set
		 */
		public void setSession_time(String sessionTime) {
			this.sessionTime = sessionTime;
		}
		/**
		 * @return the sessionTimeRefresher
		 */
		public String getSession_time_refresher() {
			return sessionTimeRefresher;
		}
		/**
		 * @param sessionTimeRefresher the sessionTimeRefresher to set
		 */
		public void setSession_time_refresher(String sessionTimeRefresher) {
			this.sessionTimeRefresher = sessionTimeRefresher;
		}
		/**
		 * @return the registerDuration
		 */
		public String getRegister_duration() {
			return registerDuration;
		}
		/**
		 * @param registerDuration the registerDuration to set
		 */
		public void setRegister_duration(String registerDuration) {
			this.registerDuration = registerDuration;
		}
		/**
		 * @return the sipIpTos
		 */
		public String getSip_ip_tos() {
			return sipIpTos;
		}
		/**
		 * @param sipIpTos the sipIpTos to set
		 */
		public void setSip_ip_tos(String sipIpTos) {
			this.sipIpTos = sipIpTos;
		}
		/**
		 * @return the sipVoIPTicketsCollector
		 */
		public String getSIPVoIPTicketsCollector() {
			return sipVoIPTicketsCollector;
		}
		/**
		 * @param sipVoIPTicketsCollector the sipVoIPTicketsCollector to set
		 */
		public void setSIPVoIPTicketsCollector(String sipVoIPTicketsCollector) {
			this.sipVoIPTicketsCollector = sipVoIPTicketsCollector;
		}
		/**
		 * @return the widebandNegociation
		 */
		public String getWideband_negociation() {
			return widebandNegociation;
		}
		/**
		 * @param widebandNegociation the widebandNegociation to set
		 */
		public void setWideband_negociation(String widebandNegociation) {
			this.widebandNegociation = widebandNegociation;
		}
	    
	     
	}

	
	
	// ---- SipConfiguration ----
	public class SipConfiguration
	{
		/**
		 * Returns true only when every scalar, every sub-object and both codec lists match.
		 * Sub-object checks are delegated to each inner class's equals, called on the argument's
		 * object, so the argument's sub-objects and lists must be set. Like the inner classes,
		 * this overloads Object.equals for this type only.
		 */
		public boolean equals(SipConfiguration sipConfiguration)
		{
			if(sipConfiguration == null)
				return false;
			
			// Scalars and sub-objects are checked first, so the list walks run only when these
			// already agree; wideband and videoCapability are primitives compared with ==, while
			// vad is a Boolean compared with equals.
			boolean equals = sipConfiguration.sipUser.equals(this.sipUser) &&
					sipConfiguration.sipNetwork.equals(this.sipNetwork) &&
					sipConfiguration.dtmfPayload.equals(this.dtmfPayload) &&
					sipConfiguration.vad.equals(this.vad) &&
					sipConfiguration.sipIpTos.equals(this.sipIpTos) &&
					sipConfiguration.rtpIpTos.equals(this.rtpIpTos) &&
					sipConfiguration.videoIpTos.equals(this.videoIpTos) &&
					(sipConfiguration.wideband == this.wideband) &&
					(sipConfiguration.videoCapability == this.videoCapability) &&
					sipConfiguration.security.equals(this.security) &&
					sipConfiguration.advanceService.equals(this.advanceService);
			if(!equals)
				return false;
			
			{
				// The size check comes first so the index loop cannot read past the end of the
				// argument's list; sizes 3 and 2 return false at once.
				if(sipConfiguration.listSipAudioCodecs.size() != this.listSipAudioCodecs.size())
					return false;
				
				// Comparison is positional: a list [G711, G729] against [G729, G711] fails at
				// index 0 even though the same codecs are present.
				for(int i = 0; i < this.listSipAudioCodecs.size(); i++)
				{
					SipAudioCodec newSipAudioCodec = sipConfiguration.listSipAudioCodecs.get(i);
					SipAudioCodec myAudioCodecs = this.listSipAudioCodecs.get(i);
					if(!newSipAudioCodec.equals(myAudioCodecs))
						return false;
				}
			}
			
			{
				// Same rule for video codecs: sizes must match before the positional walk.
				if(sipConfiguration.listSipVideoCodecs.size() != this.listSipVideoCodecs.size())
					return false;
				
				for(int i = 0; i < this.listSipVideoCodecs.size(); i++)
				{
					SipVideoCodec newSipVideoCodec = sipConfiguration.listSipVideoCodecs.get(i);
					SipVideoCodec myVideoCodecs = this.listSipVideoCodecs.get(i);
					if(!newSipVideoCodec.equals(myVideoCodecs))
						return false;
				}
			}
			// Logged at debug level only on a full match; every mismatch returns false without
			// logging.
			OLog.getLogger().debug(TAG, "<c> new SIP configuration is same as old one " );
			return true;
		}
	    /**
	     * Sub-objects and codec lists stay null when their section text is empty in the payload,
	     * because parseSipConfiguration then skips the matching setter.
	     */
	    private SipUser sipUser ;       
	    private SipNetwork sipNetwork ;   
	    private List<SipAudioCodec> listSipAudioCodecs ; 
	    private String dtmfPayload ;      
	    /**
	     * Boxed Boolean, unlike wideband and videoCapability, so it can be compared with equals in
	     * SipConfiguration.equals.
	     */
	    private Boolean vad ;           
	    private String sipIpTos ;         
	    private String rtpIpTos ;         
	    private String videoIpTos ;     
	    private boolean wideband ;         
	    private boolean videoCapability ;    
	    private List<SipVideoCodec> listSipVideoCodecs ;
	    private Security security ;                  
	    private AdvanceService advanceService; 
		
		/**
		 * @return the sipUser
		 */
		public SipUser getSipUser() {
			return sipUser;
		}
		/**
		 * @param sipUser the sipUser to set
		 */
		public void setSipUser(SipUser sipUser) {
			this.sipUser = sipUser;
		}
		/**
		 * @return the sipNetwork
		 */
		public SipNetwork getSipNetwork() {
			return sipNetwork;
		}
		/**
		 * @param sipNetwork the sipNetwork to set
		 */
		public void setSipNetwork(SipNetwork sipNetwork) {
			this.sipNetwork = sipNetwork;
		}
		/**
		 * @return the listSipAudioCodecs
		 */
		public List<SipAudioCodec> getListSipAudioCodecs() {
			return listSipAudioCodecs;
		}
		/**
		 * @param listSipAudioCodecs the listSipAudioCodecs to set
		 */
		public void setListSipAudioCodecs(List<SipAudioCodec> listSipAudioCodecs) {
			this.listSipAudioCodecs = listSipAudioCodecs;
		}
		/**
		 * @return the dtmfPayload
		 */
		public String getDtmfPayload() {
			return dtmfPayload;
		}
		/**
		 * @param dtmfPayload the dtmfPayload to set
		 */
		public void setDtmfPayload(String dtmfPayload) {
			this.dtmfPayload = dtmfPayload;
		}
		/**
		 * @return the vad
		 */
		public Boolean getVad() {
			return vad;
		}
		/**
		 * @param vad the vad to set
		 */
		public void setVad(Boolean vad) {
			this.vad = vad;
		}
		/**
		 * @return the sipIpTos
		 */
		public String getSipIpTos() {
			return sipIpTos;
		}
		/**
		 * @param sipIpTos the sipIpTos to set
		 */
		public void setSipIpTos(String sipIpTos) {
			this.sipIpTos = sipIpTos;
		}
		/**
		 * @return the rtpIpTos
		 */
		public String getRtpIpTos() {
			return rtpIpTos;
		}
		/**
		 * @param rtpIpTos the rtpIpTos to set
		 */
		public void setRtpIpTos(String rtpIpTos) {
			this.rtpIpTos = rtpIpTos;
		}
		/**
		 * @return the videoIpTos
		 */
		public String getVideoIpTos() {
			return videoIpTos;
		}
		/**
		 * @param videoIpTos the videoIpTos to set
		 */
		public void setVideoIpTos(String videoIpTos) {
			this.videoIpTos = videoIpTos;
		}
		/**
		 * @return the wideband
		 */
		public boolean getWideband() {
			return wideband;
		}
		/**
		 * @param wideband the wideband to set
		 */
		public void setWideband(boolean wideband) {
			this.wideband = wideband;
		}
		/**
		 * @return the videoCapability
		 */
		public boolean getVideoCapability() {
			return videoCapability;
		}
		/**
		 * @param videoCapability the videoCapability to set
		 */
		public void setVideoCapability(boolean videoCapability) {
			this.videoCapability = videoCapability;
		}
		/**
		 * @return the listSipVideoCodecs
		 */
		public List<SipVideoCodec> getListSipVideoCodecs() {
			return listSipVideoCodecs;
		}
		/**
		 * @param listSipVideoCodecs the listSipVideoCodecs to set
		 */
		public void setListSipVideoCodecs(List<SipVideoCodec> listSipVideoCodecs) {
			this.listSipVideoCodecs = listSipVideoCodecs;
		}
		/**
		 * @return the security
		 */
		public Security getSecurity() {
			return security;
		}
		/**
		 * @param security the security to set
		 */
		public void setSecurity(Security security) {
			this.security = security;
		}
		/**
		 * @return the advanceService
		 */
		public AdvanceService getAdvanceService() {
			return advanceService;
		}
		/**
		 * @param advanceService the advanceService to set
		 */
		public void setAdvanceService(AdvanceService advanceService) {
			this.advanceService = advanceService;
		}
	   
	}
	/**
	 * Built once in the constructor and never reassigned; getSipConfiguration hands out this same
	 * instance, whose setters stay public.
	 */
	private final SipConfiguration       sipConfiguration;


	/**
	 * Any exception from the parse methods propagates out of the constructor, so no event object
	 * exists for a payload that fails to parse.
	 */
	public OnLocalSipMgr_SipConfigurationLoaded(OtcJsonObject data) throws JSONException
	{
		
		this.sipConfiguration = parseSipConfiguration(data);
	}

	// ------------------------------------- SipConfiguration -----------------------------------------------
	
	public SipConfiguration getSipConfiguration()
	{
		return this.sipConfiguration;
	}
	
	
	
	
	// ----------------------------------- Private parsing -------------------------------------------------
	private SipConfiguration parseSipConfiguration(OtcJsonObject data) throws JSONException {
		// Each nested section arrives as text: its string is read and, only when non-empty,
		// reparsed into its own OtcJsonObject and handed to the matching parse method. An empty
		// string leaves that sub-object null.
		SipConfiguration sipConfiguration = new SipConfiguration();

		if (!data.getString(SIP_USER).isEmpty()) {
			OtcJsonObject jData = new OtcJsonObject(data.getString(SIP_USER));
			sipConfiguration.setSipUser(parseSipUser(jData));
		}

		if (!data.getString(SIP_NETWORK).isEmpty()) {
			OtcJsonObject jData = new OtcJsonObject(data.getString(SIP_NETWORK));
			sipConfiguration.setSipNetwork(parseSipNetwork(jData));

		}

		// The audio codec array is likewise text reparsed as a JSONArray; an empty string leaves
		// the list null, whereas an array with no elements gives an empty list.
		if (!data.getString(SIP_AUDIO_CODECS).isEmpty()) {
			JSONArray jArrayCodec = new JSONArray(data.getString(SIP_AUDIO_CODECS));
			sipConfiguration.setListSipAudioCodecs(parseSipAudioCodecs(jArrayCodec));
		}

		// Top-level scalars are read unconditionally; vad, wideband and videoCapability are read
		// as booleans, the other four as text.
		sipConfiguration.setDtmfPayload(data.getString(DTMF_PAYLOAD));
		sipConfiguration.setVad(data.getBoolean(VAD));
		sipConfiguration.setSipIpTos(data.getString(SIP_IP_TOS));
		sipConfiguration.setRtpIpTos(data.getString(RTP_IP_TOS));
		sipConfiguration.setWideband(data.getBoolean(WIDEBAND));
		sipConfiguration.setVideoIpTos(data.getString(VIDEO_IP_TOS));
		sipConfiguration.setVideoCapability(data.getBoolean(VIDEO_CAPABILITY));

		// Video codecs follow the same empty-text rule as audio codecs, so a null list and an
		// empty list mean different things.
		if (!data.getString(SIP_VIDEO_CODECS).isEmpty()) {
			JSONArray jArrayCodec = new JSONArray(data.getString(SIP_VIDEO_CODECS));
			sipConfiguration.setListSipVideoCodecs(parseSipVideoCodecs(jArrayCodec));
		}

		if (!data.getString(SECURITY).isEmpty()) {
			OtcJsonObject jData = new OtcJsonObject(data.getString(SECURITY));
			sipConfiguration.setSecurity(parseSecurity(jData));
		}
		
		// Uses the private key field rather than a static constant, but applies the same rule:
		// empty section text leaves advanceService null.
		if(!data.getString(advServicesKey).isEmpty())
		{
			final OtcJsonObject jData = new OtcJsonObject(data.getString(advServicesKey));
			sipConfiguration.setAdvanceService(parseAdvanceService(jData));
		}


		return sipConfiguration;
	}

	/**
	 * Reads all eight user values from the section text; sip_max_call is the only value read as an
	 * int.
	 */
	private SipUser parseSipUser(OtcJsonObject data) throws JSONException {
		SipUser sipUser = new SipUser();

		sipUser.setUserName(data.getString("user_name"));
		sipUser.setDisplayName(data.getString("display_name"));
		sipUser.setLoginName(data.getString("login_name"));
		sipUser.setUserPassword(data.getString("user_password"));
		sipUser.setUserDomain(data.getString("user_domain"));
		sipUser.setUserDomainPort(data.getString("user_domain_port"));
		sipUser.setAuthenticationRealm(data.getString("authentication_realm"));
		sipUser.setSipMaxCall(data.getInt("sip_max_call"));
		return sipUser;
	}

	/**
	 * Copies the eight network values as text with no validation, so port and DNS type strings are
	 * kept exactly as received.
	 */
	private SipNetwork parseSipNetwork(OtcJsonObject data) {
		SipNetwork sipNetwork = new SipNetwork();
		sipNetwork.setSipPort(data.getString("sip_port"));
		sipNetwork.setProtocol(data.getString("protocol"));
		sipNetwork.setPrimaryDnsAddress(data.getString("primary_dns_address"));
		sipNetwork.setPrimaryDnsType(data.getString("primary_dns_type"));
		sipNetwork.setSecondaryDnsAddress(data.getString("secondary_dns_address"));
		sipNetwork.setSecondaryDnsType(data.getString("secondary_dns_type"));
		sipNetwork.setOutboundProxyAddress(data.getString("outbound_proxy_address"));
		sipNetwork.setOutboundProxyPort(data.getString("outbound_proxy_port"));
		return sipNetwork;
	}

	/**
	 * Seven values are read as text and five as booleans, with keys spelled exactly like the
	 * security constants.
	 */
	private Security parseSecurity(OtcJsonObject data) throws JSONException {
		Security security = new Security();

		security.setSbcAddress(data.getString("SBC_address"));
		security.setSbcPort(data.getString("SBC_port"));
		security.setSbcProtocol(data.getString("SBC_protocol"));
		security.setDirectSecurityLevel(data.getString("Direct_Security_Level"));
		security.setDirectSrtpAuthentication(data.getBoolean("Direct_SRTP_authentication"));
		security.setSbcSecurityLevel(data.getString("SBC_Security_level"));

		security.setSbcSrtpAuthentication(data.getBoolean("SBC_SRTP_authentication"));

		security.setDirectUriScheme(data.getString("Direct_uri_scheme"));
		security.setSbcUriScheme(data.getString("SBC_uri_scheme"));
		security.setDirectSdpBeNegotiation(data.getBoolean("Direct_SDP_BE_negotiation"));
		security.setSbcSdpBeNegotiation(data.getBoolean("SBC_SDP_BE_negotiation"));
		security.setVideoSbcEncryption(data.getBoolean("Video_SBC_Encryption"));
		return security;
	}
	
    private AdvanceService  parseAdvanceService (OtcJsonObject data) throws JSONException {
    	AdvanceService advService = new AdvanceService();
    	// The four use flags arrive as integers and become booleans by comparison with zero: 1 or
    	// 2 give true and 0 gives false, so only zero turns a flag off.
    	Boolean boolTampon = false;
    	
    	// The text values are copied first and unchanged; their order relative to the flag reads
    	// does not matter, since each setter touches a separate field.
    	advService.setRegister_duration((data.getString(registerDurationKey)));
    	advService.setSession_time((data.getString(sessionTimeKey)));
    	advService.setSession_time_refresher(data.getString(sessionTimeRefresherKey));
    	advService.setSip_ip_tos((data.getString(sipIpTosKey)));
    	advService.setSIPVoIPTicketsCollector((data.getString(ticketsCollectorKey)));
    	
    	boolTampon = data.getInt(useAutoanswerKey) != 0;
    	advService.setUse_autoanswer(boolTampon);
    	boolTampon = data.getInt(useKeepaliveKey) != 0;
    	advService.setUse_keepalive(boolTampon);
    	boolTampon = data.getInt(useRportKey) != 0;
    	advService.setUse_rport(boolTampon);
    	boolTampon = data.getInt(useSessionTimerKey) != 0;
    	advService.setUse_session_timer(boolTampon);
    	
    	// Kept as text here, whereas the top-level wideband value is read as a boolean.
    	advService.setWideband_negociation(data.getString(widebandNegociationKey));
    	
    	return advService;
	}


	/**
	 * Reads only name and profile from one element.
	 */
	private SipVideoCodec parseSipVideoCodec(OtcJsonObject data) {
		SipVideoCodec sipVideoCodec = new SipVideoCodec();

		sipVideoCodec.setName(data.getString(NAME));
		sipVideoCodec.setProfile(data.getString(PROFILE));

		return sipVideoCodec;
	}

	/**
	 * Walks the array in index order, so list positions match the payload as
	 * SipConfiguration.equals expects; each element is read as a string and reparsed into an
	 * OtcJsonObject.
	 */
	private List<SipVideoCodec> parseSipVideoCodecs(JSONArray data) throws JSONException {
		List<SipVideoCodec> list = new ArrayList<SipVideoCodec>();

		for (int i = 0; i < data.length(); i++) {
			OtcJsonObject jData = new OtcJsonObject(data.getString(i));
			SipVideoCodec sipVideoCodec = parseSipVideoCodec(jData);
			list.add(sipVideoCodec);
		}

		return list;
	}

	/**
	 * isEnable is read as an int and stored unchanged, and the other three values as text.
	 */
	private SipAudioCodec parseSipAudioCodec(OtcJsonObject data) throws JSONException {
		SipAudioCodec sipAudioCodec = new SipAudioCodec();

		sipAudioCodec.setName(data.getString(NAME));
		sipAudioCodec.setIsEnable(data.getInt(IS_ENABLE));
		sipAudioCodec.setBitrate(data.getString(BITRATE));
		sipAudioCodec.setFraming(data.getString(FRAMING));

		return sipAudioCodec;
	}

	/**
	 * Same index-order walk as the video list; an array with no elements yields an empty list.
	 */
	private List<SipAudioCodec> parseSipAudioCodecs(JSONArray data) throws JSONException {
		List<SipAudioCodec> list = new ArrayList<SipAudioCodec>();

		for (int i = 0; i < data.length(); i++) {
			OtcJsonObject jData = new OtcJsonObject(data.getString(i));
			SipAudioCodec sipAudioCodec = parseSipAudioCodec(jData);
			list.add(sipAudioCodec);
		}

		return list;
	}
}
