/*
 * Holds the JSON key strings, event names and fixed values that the proxies in this package
 * exchange with the middleware. The public keys can be read anywhere. The sharing event names,
 * STOP_VIEWING and SERVERS have package access and are visible only inside mw_proxy. Several
 * constants share one value, so a key's meaning comes from the message it is put into, not from
 * the constant's name.
 */
package com.lorrero.otc.infra.mw_proxy;

public class ProxyConstant {

    // Event sent by the Middleware
    static final String SHARING_MANAGER_NAME = "sharingManager";
    /**
     * Sharing events follow the onSharingMgr_ prefix pattern, just as PresentationProxy's events
     * use onPresentationMgr_.
     */
    static final String EVENT_VIEWER_SESSION_AVAILABLE = "onSharingMgr_viewerSessionAvailable";
    static final String EVENT_VIEWER_LEG_OPENED = "onSharingMgr_viewerLegOpened";
    static final String EVENT_VIEWER_LEG_CLOSED = "onSharingMgr_viewerLegClosed";
    static final String EVENT_SESSION_CLOSED = "onSharingMgr_sessionClosed";
    static final String STOP_VIEWING = "stopViewing";

    // Constants
    public static final String SESSION_ID = "sessionId";
    static final String SERVERS = "servers";
    public static final String SIP_SESSION_ID = "sipSessionId";
    public static final String HTTPS = "https";
    public static final String HTTP = "http";
    public static final String TYPE = "type";
    public static final String MEDIA_URL = "mediaUrl";
    public static final String CODE = "code";
    public static final String MESSAGE = "message";

    public static final String CALLED_API = "calledApi";
    public static final String REQUEST_ID="requestId";
    public static final String DELETE_ALL="deleteAll";
    public static final String LIST_FILES="listFiles";

    public static final String COMMENT="comment";
    public static final String CAUSE = "cause";

    public static final String STATE="state";
    public static final String RECORD_ID_ARRAY="recordIdArray";
    public static final String ERROR="error";
    public static final String SOURCE = "source";

    public static final String SEARCH_CRITERIA = "searchCriteria";
    public static final String LABEL_KEY = "labelKey";
    public static final String CATEGORY_ERROR_KEY = "category_errorKey";
    public static final String DIALING_DEVICE="dialingDevice";
    public static final String DEF="def";
    public static final String FORMAT="format";

    /**
     * These two values are uppercase and differ from the camel-case "numberToCall" value of
     * NUMBER_TO_CALL below.
     */
    public static final String ENUM_NUMBER_TO_CALL="NUMBER_TO_CALL";
    public static final String SIP_URI="SIP_URI";

    //-----------------------------------------------------------//
    // Initialize
    //-----------------------------------------------------------//
    public static final String INTEGRATIONMODE="integrationMode";
    public static final String MIDDLEWAREINFO="middleWareInfo";
    public static final String ISRECONNECT="isReconnect";
    public static final String NUMBER_TO_CALL = "numberToCall";
    public static final String IS_TYPING = "isTyping";

    //-----------------------------------------------------------//
    // Generics
    //-----------------------------------------------------------//

    public static final String GSM_ID="gsmId";
    /**
     * Generic "id" key; eraseAnnotation instead sends an annotation's id under OBJECT_ID.
     */
    public static final String ID="id";
    public static final String COLOR="color";
    public static final String WIDTH="width";
    public static final String GROUP_ID = "groupId";
    public static final String NAME="name";
    public static final String SHAPE = "shape";
    public static final String GROUPS="groups";
    public static final String TYPES="types";
    public static final String VANITY="vanity";


    //-----------------------------------------------------------//
    // Supervision
    //-----------------------------------------------------------//
    public static final String SUPERVISIONGROUPMEMBERS="members";
    /**
     * Supervision group keys reuse plain values: SUPERVISIONGROUPNAME equals NAME and
     * SUPERVISIONGROUPTYPE equals TYPE, so either constant produces the same JSON key.
     */
    public static final String SUPERVISIONGROUPIDENTIFIER="identifier";
    public static final String SUPERVISIONGROUPNAME="name";
    public static final String SUPERVISIONGROUPTYPE="type";

    public static final String GROUPMEMBERPARTYINFO="partyInfo";
    public static final String GROUPMEMBERSADDED="membersAdded";
    public static final String GROUPMEMBERSMODIFIED="membersModified";
    public static final String GROUPMEMBERSREMOVED="membersRemoved";

    /**
     * MEMBERLOGROLE has the same value, "role", as ROLE below.
     */
    public static final String MEMBERLOGROLE="role";
    public static final String MEMBERRIGHTROLE="right";

    //-----------------------------------------------------------//
    // Features
    //-----------------------------------------------------------//
    public static final String ONLY_ONLINE="onlyOnline";
    public static final String IGNORERELOADDATA="ignoreReloadData";
    public static final String TARGET = "target";
    /**
     * The value is all lowercase, "userid", unlike "userIdToPromote" two lines below.
     */
    public static final String USER_ID="userid";
    public static final String ROLE="role";
    public static final String USER_ID_TO_PROMOTE="userIdToPromote";

    public static final String GETRIGHT="getRight";
    public static final String LOGRIGHT="logRight";
    public static final String MASKRIGHT="maskRight";

    public static final String SUBTYPE="subType";
    public static final String PARTICIPANT="participant";
    public static final String OWNER="owner";

    //-----------------------------------------------------------//
    //Conversation
    //-----------------------------------------------------------//
    public static final String OPTIONS="options";
    public static final String PARTICIPANTS_USER_ID="participantsUserId";
    /**
     * The constant is named PARAMS, but its value is the singular "param".
     */
    public static final String PARAMS="param";
    public static final String ASSISTANT="assistant";
    public static final String MANAGER="manager";
    public static final String MANAGER_LIST="managers";
    public static final String ASSISTANT_LIST="assistants";

    //-----------------------------------------------------------//
    //Meetings
    //-----------------------------------------------------------//
    public static final String MEETINGS="meetings";
    public static final String MEETING="meeting";


    //-----------------------------------------------------------//
    //Data
    //-----------------------------------------------------------//
    public static final String DATA="data";

    //-----------------------------------------------------------//
    //Messaging
    //-----------------------------------------------------------//
    public static final String VERSION="version";
    public static final String APPLICATION_NAME = "applicationName";
    public static final String CLASSNAME="className";
    public static final String FUNCTIONNAME="functionName";
    /**
     * Every presentation command puts this key first.
     */
    public static final String CALL_ID = "callId";
    public static final String CAPABILITIES = "capabilities";
    public static final String FILTERING_LEVEL = "filteringLevel";
    public static final String DTMF_INFO = "dtmfInfo";

    //-----------------------------------------------------------//
    //Presentation
    //-----------------------------------------------------------//
    public static final String DOCUMENT_ID = "documentId";
    /**
     * gotoPage and getAnnotationsForPage put PAGE as a String, while the annotation commands put
     * it as an int.
     */
    public static final String PAGE = "page";
    public static final String OPACITY = "opacity";
    public static final String DOC_ID = "docId";
    /**
     * Carries the annotation id in eraseAnnotation.
     */
    public static final String OBJECT_ID = "objectId";
}
