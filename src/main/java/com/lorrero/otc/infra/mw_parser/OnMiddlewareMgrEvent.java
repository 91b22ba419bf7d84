/*
 * Shared JSON key names and fixed string values for the middleware parsers, plus a log tag for
 * each instance. Subclasses read these constants to look up fields. Several redeclare names such
 * as ID, TYPE, STATE or TAG, and then the nearest declaration wins.
 */
package com.lorrero.otc.infra.mw_parser;

public class OnMiddlewareMgrEvent {
	
	// Participant STATE AND LANGUAGE DATA
	public static final String BUSY = "busy";
	static final String CALLED_API = "calledApi";
	public static final String COMING_SOON = "berightback";
	static final String FORMAT = "format";
	public static final String FREE = "available";
	/**
	 * Generic id key; OnMeetingMgrEvent and the status-changed parser hide it with callId.
	 */
	static final String ID = "id";
	public static final String IN_A_MEETING = "in-a-meeting";
	static final String LABEL = "label";
	static final String LANGUAGE = "language";
	static final String PARTICIPANTS = "participants";
	static final String NAME = "name";
	public static final String NOT_AVAILABLE = "not-available";
	static final String VOICE_MAIL = "voiceMail";
	public static final String OFFLINE = "offline";
	public static final String ONLINE = "online";
	public static final String ONTHEPHONE = "onthephone";
	static final String PARTICIPANT = "participant";
	static final String PHONE = "phone";
	static final String TIMEZONE = "timezone";

	// Participant phone data;
	static final String IN_SERVICE_STATUS = "IN_SERVICE";
	static final String SOFTPHONE_TYPE = "SOFTPHONE";
	static final String DESKPHONE_TYPE = "DESKPHONE";
	static final String MOBILE_TYPE = "MOBILE";
	static final String DECT_TYPE = "DECT";
	static final String NOMADIC_TYPE = "NOMADIC";
	static final String DIAL_FROM = "dialFrom";
	static final String USER_TYPE = "userType";
	
	// LOGIN DATA
	static final String TIMEZONES = "timezones";
	static final String DEFAULT_TIMEZONE = "defaultTimezone";
	static final String MAX_IM_LENGTH = "max_im_length";
	static final String INVITATION_PHONES = "invitationPhones";
	static final String CONF_AUDIO_PASSWORD_RULES = "conf_audio_password_rules";
	static final String CONF_WEB_PASSWORD_RULES = "conf_web_password_rules";
	static final String MIN_LENGTH = "min_length";
	static final String DIGIT = "digit";
	static final String LOWERCASE = "lowercase";
	static final String SPECIAL = "special";
	static final String UPPERCASE = "uppercase";	
	static final String PRESENTATION_TYPES_ALLOWED = "presentationsTypesAllowed";
	static final String PPT = "ppt";
	static final String XLS = "xls";
	static final String DOC = "doc";
	static final String PPTX = "pptx";
	static final String XLSX = "xlsx";
	static final String DOCX = "docx";
	
	// Meeting DATA
	protected static final String DOCUMENT = "document";	
	static final String LOCAL_PARTICIPANT = "localParticipant";
	static final String DEFAULT_VALUE = "DEFAULT";

	// Phone DATA
	static final String DEVICES = "devices";
	static final String SUB_TYPE = "subType";
	static final String OUT_OF_SERVICE_STATUS = "OUT_OF_SERVICE";
	/**
	 * requestId key, read by both error parsers in this package.
	 */
	static final String REQUEST_ID = "requestId";	
	
	// Document type for meeting document
	static final String PDF = "pdf";
	static final String JPEG = "jpeg";
	static final String JPG = "jpg";
	static final String PNG = "png";
	static final String GIF = "gif";
	
	static final String PARTICIPANT_RIGHTS = "participantRights";
	static final String BUSINESS_COMMUNICATIONS = "businesscommunications";
	static final String CONFERENCING = "conferencing";
	static final String DESKTOP = "desktop";
	static final String OFF_SITE_MOBILITY = "off_site_mobility";
	static final String TABLET = "tablet";
	
	
	//Phone type
	static final String VOICE_MAIL_TYPE = "voice_mail";
	static final String NOMADIC = "nomadic";
	static final String PROFESSIONAL_MOBILE_NUMBER = "professional_mobile_number";
	static final String FAX_NUMBER = "fax_number";
	static final String HOME_NUMBER = "home_number";
	static final String COLLEAGUE_NUMBER = "colleague_number";
	
	// Client Types
	static final String ICM = "ICM";
	static final String OXE = "OXE";
	
	// Favorites actions
	static final String DELETE_FAVOURITE_ACTION = "deleteFavourite";
	static final String CREATE_FAVOURITE_ACTION = "createFavourite";
	protected static final String STATUS_INFORMATION = "statusInformation";
	static final String STATE = "state";
	protected static final String TYPE = "type";
	
	static final String UNKNOWN = "UNKNOWN";
	
	static final String URL = "url";
	
	/**
	 * Evaluated for each instance from the runtime class, so a subclass such as
	 * OnMeetingMgrMeetingDeleted logs under its own simple name without declaring a tag. Classes
	 * that declare their own TAG field hide this one.
	 */
	final String TAG = getClass().getSimpleName();
	
}
