/*
 * Holds the JSON tag names used by the routing parsers that extend this class to read profiles,
 * states and errors.
 */
package com.lorrero.otc.infra.mw_parser;

public class OnRoutingMgrEvent extends OnMiddlewareMgrEvent {

	public static final String DESTINATION = "destination";
	/**
	 * CAUSE, RESULT_CODE and COMMENT fill a RoutingError, and DESCRIPTION is read from advanced
	 * route entries.
	 */
	static final String ERROR = "error";
	static final String CAUSE = "cause";
	
	static final String DESCRIPTION = "description";
	static final String COMMENT = "comment";
	static final String RESULT_CODE = "resultCode";

	// Shared tags amongst profile and routingState methods : Labels of JSON message tags
	static final String PROFILE = "profile";
	static final String DESTINATION_TYPE = "destinationType";
	
	protected static final String SELECTED = "selected";
	
    // Fields of destination and user information elements
	protected static final String EMAIL = "email";
	protected static final String PHONE_NUMBER = "phoneNumber";
	protected static final String FIRST_NAME = "firstName";
	protected static final String LOGIN = "login";
	protected static final String ACCEPTABLE = "acceptable";
	protected static final String DEVICE_ID = "deviceId";
	protected static final String NUMBER = "number";
	protected static final String INFORMATION = "information";

	/**
	 * Profile flags read as booleans by the profile parser; DEFAULT_P is also read for each
	 * profile summary in a routing state.
	 */
	protected static final String ACTIVABLE = "activable";
	static final String DEFAULT_P = "defaultp";
	protected static final String REMOVABLE = "removable";
	protected static final String RENAMEABLE = "renameable";
	protected static final String UPDATABLE = "updatable";
	/**
	 * Array keys for the route lists of a profile or state; each array element is parsed as a JSON
	 * object.
	 */
	static final String PRESENTATION_ROUTE = "presentationRoute";
	static final String FORWARD_ROUTE = "forwardRoute";
	protected static final String OVERFLOW_TYPE = "overflowType";
	static final String OVERFLOW_ROUTE = "overflowRoute";
	static final String ADVANCED_ROUTE = "advancedRoute";
	
	/**
	 * Keys of a routing state: the applied profile object and the array of profiles that can be
	 * activated.
	 */
	static final String APPLIED_PROFILE = "appliedProfile";
	static final String ACTIVABLE_PROFILE = "activableProfile";

	/**
	 * The profile parser reads it unguarded, but the state parser reads it only when present.
	 */
	static final String CURRENT_DEVICE_ID = "currentDeviceId";
}
