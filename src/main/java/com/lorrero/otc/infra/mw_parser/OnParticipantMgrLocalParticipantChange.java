/*
 * Builds a User for the local participant from the serialized localParticipant field. The
 * constructor runs the overriding parseContact on a new User. That method first applies the base
 * contact parsing to the nested participant string, then fills the user-only data: avatars,
 * devices, rights, numbers, manager/assistant role and CLIR mode. Small helpers map string codes
 * to enums case-insensitively, falling back to UNKNOWN or NONE. The finished user is the single
 * entry added to the contacts list.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Avatar;
import com.lorrero.otc.infra.data_model.ClirMode;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Device;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OnParticipantMgrLocalParticipantChange extends OnParticipantMgrEvent {

	private static final String AVATARS = "avatars";

	/**
	 * super() leaves the list empty, so the user added here is the only contact. Passing a new
	 * User is what lets the cast inside parseContact succeed.
	 */
	public OnParticipantMgrLocalParticipantChange(OtcJsonObject json) throws JSONException {
		super();
		OtcJsonObject localParticipantJSON = new OtcJsonObject(json.getString( "localParticipant"));
        
        User user = (User) parseContact( new User(), localParticipantJSON);
        contacts.add(user);
	}


	public Contact getContact() {
		return super.getContacts().get(0);
	}
	
	
	
    // UPDATE CONTACT FROM PARTICIPANT
    @Override
    Contact parseContact( Contact basicContact, OtcJsonObject localParticipantJSON) throws JSONException {
            // The caller must pass a User; any other Contact fails this cast with
            // ClassCastException.
            User user = (User)basicContact;
           
            // Nested sections arrive as strings that are parsed again. An empty string skips a
            // section, leaving the corresponding fields as they were.
            if (!localParticipantJSON.getString( "participant").isEmpty()) {
                super.parseContact(basicContact, new OtcJsonObject(localParticipantJSON.getString( "participant")));
            }
            
            if (!localParticipantJSON.getString( "avatars").isEmpty()) {
                // A non-empty avatars string replaces the user's avatar list with a freshly built
                // one.
                user.setAvatars( parseAvatars(new ArrayList<Avatar>(), new JSONArray( localParticipantJSON.getString(AVATARS))));
            }

            if (!localParticipantJSON.getString( "devices").isEmpty()) {
                user.setDevices( parseDevices(new ArrayList<Device>(), new JSONArray( localParticipantJSON.getString( "devices"))));
            }

            // These scalar fields are read without a has() check.
            user.setDialFrom( localParticipantJSON.getString( "dialFrom"));

            user.setVoiceMail( localParticipantJSON.getString( "voiceMail"));
            
            user.setUserType( parseUserType(localParticipantJSON.getString( "userType")));
            
            user.setTimeZone(localParticipantJSON.getString( "timezone"));
            
            user.setLanguage(localParticipantJSON.getString( "language"));

            if (!localParticipantJSON.getString( "participantRights").isEmpty()) {
                OtcJsonObject userRightsJSON = new OtcJsonObject( localParticipantJSON.getString( "participantRights"));

                // The seven rights booleans are passed in the constructor's positional order.
                // UserRights is an inner class, so it is created through the user instance.
                user.setUserRights(user.new UserRights( userRightsJSON.getBoolean( "businesscommunications"),
                        userRightsJSON.getBoolean("conferencing"),
                        userRightsJSON.getBoolean("desktop"),
                        userRightsJSON.getBoolean("nomadic"),
                        userRightsJSON.getBoolean("off_site_mobility"),
                        userRightsJSON.getBoolean( "tablet"),
                        userRightsJSON.getBoolean("voice_mail")
                        ));                
            }
            user.setFaxNumber( localParticipantJSON.getString("fax_number"));            
            user.setHomeNumber( localParticipantJSON.getString("home_number"));            
            user.setPrivateMobileNumber( localParticipantJSON.getString("professional_mobile_number"));            
            user.setColleagueNumber( localParticipantJSON.getString("colleague_number"));            

            // The role is optional, and values other than MANAGER or ASSISTANT become NONE.
            if(localParticipantJSON.has(MANAGER_ASSISTANT_ROLE)){
            	  user.setRoleMgrAssistant( parseMgrAssistantRole(localParticipantJSON.getString( MANAGER_ASSISTANT_ROLE)));  
            }
            // CLIR mode is optional, and the raw value is logged before ClirMode.fromString
            // converts it.
            if( localParticipantJSON.has(CLIR_MODE)){
            	String clirMode = localParticipantJSON.getString(CLIR_MODE);
            	OLog.getLogger().verbose(TAG, "CLIR mode is \"" + clirMode + "\"");
            	user.setClirMode(ClirMode.fromString( clirMode));
            }
            
            return user;
    }
   

    /*-----------------------------------------------------------
     *  Parsing avatars from JSON syntax 
     * 
     *      [{"id":"id","url":"url"}] 
     *  to an avatar vector with id & url per user 
     *-----------------------------------------------------------*/
    private List<Avatar> parseAvatars( List<Avatar> avatars, JSONArray jsonAvatars) {
        // Appends to the list it is given and returns that same list. An avatar that fails to
        // parse, for example one missing id or url, is logged and skipped while the rest are kept.
        OLog.getLogger().verbose(TAG, "Test fillInAvatar: JSONArray jsonAvatars contains " + jsonAvatars.length() + " entries");
        
        for ( int i=0; i < jsonAvatars.length(); i++) {
            try {
                OtcJsonObject avatarJSON = new OtcJsonObject(jsonAvatars.getString( i));

                OLog.getLogger().verbose(TAG, "Test fillInAvatar: id=" + avatarJSON.getString( "id")   + " URL=" + avatarJSON.getString( "url"));
                avatars.add( new Avatar(avatarJSON.getString( "id") , avatarJSON.getString( "url")));
            } catch (JSONException e) {
                OLog.getLogger().error(TAG, e.toString());
            }
        }
        return avatars;
    }

    /*-----------------------------------------------------------
    //   Parsing devices from JSON sytax 
    //
    //   [{"subType": ..., "state": "IN_SERVICE","id": "5@10.64.12.2","label": "null","type": "NOMADIC"},
    //    {"subType": ..., "state": "IN_SERVICE","id": "7@10.64.12.2","label": "null","type": "NOMADIC"},
    //    {"subType": "NOMADIC", "state": "IN_SERVICE","id": "4@10.64.16.2","label": "null","type": "NOMADIC"}]
    // to a list of devices 
    //-----------------------------------------------------------*/
    private List<Device> parseDevices( List<Device> devices, JSONArray jsonDevices) {
        // Each device reads id, label, state, subType and type. If any one fails, that device is
        // logged and dropped, but the others are still added.
        for ( int i=0; i < jsonDevices.length(); i++) {
            try {
                OtcJsonObject deviceJSON = new OtcJsonObject(jsonDevices.getString( i));
                Device device = new Device();               
                device.setId(deviceJSON.getString( "id"));
                device.setLabel(deviceJSON.getString( "label"));                
                device.setState( parseDeviceState(deviceJSON.getString( "state")));                
                device.setSubType(deviceJSON.getString( "subType"));
                device.setType( parseDeviceType(deviceJSON.getString( "type")));
                devices.add( device);
              
            } catch (JSONException e) {
                OLog.getLogger().error(TAG, e.toString());
            }
        }
        return devices;
    }


    private Device.DeviceState parseDeviceState(String state) {
        // Case-insensitive, so "in_service" gives IN_SERVICE; anything else gives UNKNOWN. A null
        // state throws NullPointerException.
        return state.equalsIgnoreCase( "IN_SERVICE")     ? Device.DeviceState.IN_SERVICE
             : state.equalsIgnoreCase( "OUT_OF_SERVICE") ? Device.DeviceState.OUT_OF_SERVICE
             : Device.DeviceState.UNKNOWN; 
    }


    
    private Device.DeviceType parseDeviceType(String type) {
        // Case-insensitive match over five known types; any other value, such as "TABLET", gives
        // UNKNOWN.
        return type.equalsIgnoreCase( "MOBILE")     ? Device.DeviceType.MOBILE
             : type.equalsIgnoreCase( "DECT")       ? Device.DeviceType.DECT
             : type.equalsIgnoreCase( "DESKPHONE")  ? Device.DeviceType.DESKPHONE
             : type.equalsIgnoreCase( "NOMADIC")    ? Device.DeviceType.NOMADIC
             : type.equalsIgnoreCase( "SOFTPHONE")  ? Device.DeviceType.SOFTPHONE
             : Device.DeviceType.UNKNOWN;

    }


    private User.UserType parseUserType(String userType) {
        // Only ICM and OXE are recognised, ignoring case; every other value gives UNKNOWN.
        return userType.equalsIgnoreCase( "ICM") ? User.UserType.ICM
             : userType.equalsIgnoreCase( "OXE") ? User.UserType.OXE
             : User.UserType.UNKNOWN;   
    }
    
    private ManagerAssistantMgr.MgrAssistantRole parseMgrAssistantRole( String role){      
        // Case-insensitive; anything but MANAGER or ASSISTANT, including an empty string, gives
        // NONE.
        return role.equalsIgnoreCase("MANAGER") ? ManagerAssistantMgr.MgrAssistantRole.MANAGER :
               role.equalsIgnoreCase("ASSISTANT") ? ManagerAssistantMgr.MgrAssistantRole.ASSISTANT :
               ManagerAssistantMgr.MgrAssistantRole.NONE;   
 }
    
    
}
