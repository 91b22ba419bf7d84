/*
 * Keeps the client's call-routing profiles and current routing state in step with a RoutingProxy
 * and passes every change on to RoutingMgrObserver listeners. Proxy callbacks fill the shared
 * fields profiles, routingState, customProfile and lastAppliedProfile. Public methods read those
 * fields and send apply, create, update and delete requests back through the proxy. setProxy must
 * run before any method that reaches routingProxy. A synthetic custom profile mirrors the state's
 * live routes and sits in the list only while no named profile is applied, and getName and
 * getInternalName translate between the server names "DEFAULT"/"CUSTOMPROFILE" and localized
 * display strings.
 */
package com.lorrero.otc.infra.manager;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.ForwardRoute;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.PresentationRoute;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.data_model.RoutingError;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingProfileSummary;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.RoutingProxy;
import com.lorrero.otc.utils.StringsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered on the proxy as its observer by setProxy, and an observable itself for
 * RoutingMgrObserver listeners.
 */
public class RoutingMgr extends OtcObservable implements RoutingProxy.RoutingProxyObserver
{
	private final String TAG = "RoutingMgr";
	private ContactMgr contactMgr;
	private RoutingProxy routingProxy;
	/**
	 * Last valid state received from the proxy; it is null until the first valid
	 * onRoutingStateChanged and after reset, so most readers guard against null.
	 */
	private RoutingState routingState;
	/**
	 * A single object refreshed in place by updateCustomProfile, so the entry held in profiles
	 * always shows the latest routes; only reset and the constructor replace it.
	 */
	private RoutingProfile customProfile;
	private ArrayList<RoutingProfile> profiles;
	/**
	 * Applied-profile summary saved before an optimistic change; the error callbacks write it back
	 * into routingState to undo a failed apply.
	 */
	private RoutingProfileSummary lastAppliedProfile;
    private int requestCounter;
    private int profileRequestCount;
    /**
     * Set when onRoutingProfileError asks for the full list, so a further error with an empty list
     * does not ask again; cleared when a valid profile arrives.
     */
    private boolean profilesRequested;
    /**
     * Id that updateCustomProfile gives the custom profile; getName, deleteProfiles and
     * applyProfile test for it.
     */
    public static final String   CUSTOM_PROFILE_ID          = "CUSTOM_PROFILE_ID";
    
    
    /**
     * {@link RoutingMgrObserver} Interface to notify observers when routing states
     * changed or an error occurred.
     */
    public interface RoutingMgrObserver extends OtcObserver
    {

        void onRoutingProfileError(RoutingError error);
        void onRoutingProfileUpdate(RoutingProfile profile);
        void onRoutingStateUpdate(RoutingState presence);
        void onRoutingSuccess(String req);


    }

    public RoutingMgr(ContactMgr cmgr, ConnectionMgr connectionMgr)
    {
        OLog.getLogger().verbose(TAG, "<lc> MeetingMgr constructor");

        // The proxy is set later through setProxy.
        routingProxy = null;
        routingState = null;
        customProfile = new RoutingProfile();
        profiles = new ArrayList<RoutingProfile>();
        requestCounter = 0; 
        profileRequestCount = 0;
        profilesRequested = false;
        contactMgr = cmgr; 
      
    }
    
    /**
     * Returns the data to its constructed state, but keeps the proxy, contactMgr and
     * lastAppliedProfile.
     */
    public void reset()
    {
    	profiles.clear(); 
        routingState = null; 
        customProfile = new RoutingProfile();
        requestCounter = 0; 
        profilesRequested = false;
        profileRequestCount = 0;
    }
    
    /**
     * True once any profile is held, including a custom profile added by updateCustomProfile.
     */
    public boolean dataReceivedFromMW()
    {
    	return profiles.size()!=0;
    }
    
    public void setProxy(RoutingProxy proxy)
    {
        routingProxy = proxy;
        routingProxy.addObserver(this);
    }
    
    /**
     * Gives the display name, so DEFAULT comes back localized; an applied summary that is not
     * valid means custom routing; null when no state has arrived.
     */
    public String getCurrentRoutingProfileName()
    {
    	String res = null; 
    	if(routingState != null)
    	{
	    	if(routingState.getAppliedProfile().isValid())
	    	{
	    		res = getName(routingState.getAppliedProfile().getName());
	    	}
	    	else 
	    	{
	    		res = OtcApplication.getInstance().getResources().getString(R.string.custom_profile);
	    	}
    	}
    	else
    	{
    		OLog.getLogger().warn(TAG, " getCurrentRoutingProfileName No current Profile");
    	}
    	
    	return res; 
    }
    
    
    public RoutingProfile getCurrentProfile()
    {
    	// A null name means no state yet, so the custom profile is returned; otherwise the display
    	// name is mapped back to a profile, which can still be null if the list lacks it.
    	return (getCurrentRoutingProfileName() != null ? getRoutingProfileByName(getCurrentRoutingProfileName()) : customProfile);
    }
    
    public RoutingProfile getDefaultProfile()
    {
        // First profile flagged default in list order; null when none is flagged or the list is
        // empty.
        for(RoutingProfile profile : profiles)
        {
            if(profile.isDefault())
            {
                return profile;
            }
        }
        return null;

    }
    
    public RoutingProfile getRoutingProfileByName(String name)
    {
    	// name must not be null. The localized custom name short-circuits to customProfile; any
    	// other display name is converted by getInternalName, so the localized my_office_devices
    	// string matches the profile named "DEFAULT".
    	if(!name.equals(OtcApplication.getInstance().getResources().getString(R.string.custom_profile)))
    	{
    		for(RoutingProfile profile : profiles)
    		{
    			if(profile.getName().equals(getInternalName(name)))
    			{
    				return profile;
    			}
    		}
    	}
    	else 
    	{
    		return customProfile; 
    	}
    	OLog.getLogger().warn(TAG, " getRoutingProfileByName No Profile found for: " + name);
    	return null;
    }
    
    public RoutingProfile getRoutingProfileById(String profileId)
    {
        for(RoutingProfile profile : profiles)
        {
            // Exact, case-sensitive id match; the first match in list order wins.
            if(profile.getId().equals(profileId))
            {
                return profile;
            }
        }
        OLog.getLogger().warn(TAG, "no profile for id="+profileId);
        return null;

    }

    @Override
    public boolean equals(OtcObserver observer)
    {
        return this == observer;
    }
    
    private void notifyRoutingStateUpdate(RoutingState routingState)
    {
        OLog.getLogger().verbose(TAG, "notifyObserversRoutingStateUpdate()");

        // Each observer is cast, so a registered observer that does not implement
        // RoutingMgrObserver would throw ClassCastException here.
        for (OtcObserver observer : getObservers())
                ((RoutingMgrObserver)observer).onRoutingStateUpdate(routingState);
    }

    private void notifyRoutingProfileUpdate(RoutingProfile routingProfile)
    {
        OLog.getLogger().verbose(TAG, "notifyObserversRoutingProfileUpdate()");

        for (OtcObserver observer : getObservers())
            ((RoutingMgrObserver)observer).onRoutingProfileUpdate(routingProfile);
    }

    private void notifyRoutingSuccess(String req)
    {
        OLog.getLogger().error(TAG, "notifyObserversSetRoutesSuccess()");

        for (OtcObserver observer : getObservers())
            ((RoutingMgrObserver)observer).onRoutingSuccess(req);
    }
    
    private void notifyRoutingProfileError( RoutingError routingError)
    {
        OLog.getLogger().error(TAG, "routing profile error :" +routingError);

        for (OtcObserver observer : getObservers())
            ((RoutingMgrObserver)observer).onRoutingProfileError(routingError);
    }

    @Override
    public void onRoutingStateError(RoutingError error)
    {
        OLog.getLogger().error(TAG, "onRoutingStateError for profile : " +error);

        notifyRoutingProfileError(error); 
    }

    @Override
    public void onRoutingStateChanged(String usrReq, RoutingState state)
    {
    	// An invalid state is only logged; the previous routingState and custom profile stay as
    	// they were.
    	if(state.isValid())
    	{
    		routingState = state; 
    		// Snapshot taken so a later failed apply can fall back to the server's last confirmed
    		// choice.
    		lastAppliedProfile = routingState.getAppliedProfile();
    		// The custom profile is refreshed and added or removed before observers are told, so
    		// listeners reading the list see it consistent with the new state.
    		updateCustomProfile(state); 
    		notifyRoutingStateUpdate(state);
    	}
    	else 
    	{
    		OLog.getLogger().error(TAG, " Invalid Routing state : " + state.toString());
    	}
    	
    }

    @Override
    public void onRoutingProfileChanged(String usrReq, RoutingProfile profile)
    {
    	// Position of an equal profile, found before the validity check; -1 means a new entry.
    	int index = profiles.indexOf(profile); 
    	if(profile.isValid())
    	{
	    	// Resolves the profile's selected OTHER_USER forward destination into a contact before
	    	// the profile is stored.
	    	updateUser(profile);
	    	profilesRequested = false; 
	        if((index == -1) )
	        {
	        	int i =0; 
	        	// New non-DEFAULT profiles go in sorted by display name; the scan skips a DEFAULT
	        	// entry at index 0 so it stays first.
	        	if (!profile.getName().equals("DEFAULT")&&(profiles.size()!=0))
	        	{
		        	i = profiles.get(0).getName().equals("DEFAULT") ? 1 : 0; 
		        	// Advances past each entry for which StringsUtil.compare returns a positive
		        	// value; with [DEFAULT, A, B] and a positive result only against A, i goes 1
		        	// to 2 and the profile lands between A and B.
		        	while((i<profiles.size()) && (StringsUtil.compare(getName(profile),getName(profiles.get(i)))>0))
		        	{
		        		i++; 
		        	}
		        	profiles.add(i,profile);
	        	}
	        	else 
	        	{
	        		// A DEFAULT profile, or any profile arriving into an empty list, goes to index
	        		// 0.
	        		profiles.add(i,profile);    		
	        	}	            
	            OLog.getLogger().verbose(TAG, " Routing Profile added : " + profile.getName());
	        }
	        else
	        {
	            // An existing entry is replaced at the same index, so the sorted order is kept.
	            profiles.set(index, profile);
	            OLog.getLogger().verbose(TAG, " Routing Profile updated : " + profile.getName());
	
	        }
	        OLog.getLogger().verbose(TAG, " Routing Profile added : " + profile.getName());
	        notifyRoutingProfileUpdate(profile);
    	}
    	else
    	{
    		OLog.getLogger().error(TAG, "onRoutingProfileChanged: Bad profile");
    	}
    }
   
    @Override
	public void onRoutingProfilesChanged(String req, List<RoutingProfile> profileList) 
    {
    	// An empty reply while a state is known triggers one fetch per activable summary; each
    	// result comes back on its own through onRoutingProfileChanged. With no state, an empty
    	// reply takes the else branch instead.
    	if( profileList.size()==0 && (routingState!=null))
    	{
    		OLog.getLogger().error(TAG, "onRoutingProfilesChanged profile list empty");
    		List<com.lorrero.otc.infra.data_model.RoutingProfileSummary> summaryProfilesList = routingState.getActivableProfiles();
    		for(com.lorrero.otc.infra.data_model.RoutingProfileSummary summary : summaryProfilesList)
    		{
    			routingProxy.getRoutingProfile(summary.getId());
    		}

    	}
    	else
    	{
    		OLog.getLogger().info(TAG, "onRoutingProfilesChanged profile list contains profiles");
	    	// Releases the contact references taken by updateUser and createNewProfile before the
	    	// list is dropped; the custom profile is skipped.
	    	for(RoutingProfile profile : profiles)
	    	{
	    		if( profile != customProfile && profile.getUser().isValid())
	    		{
	    			profile.getUser().removeRef();
	    		}    		
	    	}
	    	profiles.clear(); 
	    	// Puts the custom profile back, when needed, before the sorted inserts below; with a
	    	// null state this does nothing and observers are then notified with null.
	    	updateCustomProfile(routingState);
	    	boolean reask = false; 
	    	for(int i=0; i < profileList.size(); i++)
	    	{
	    		RoutingProfile profile = profileList.get(i); 
	    		if(profile.isValid())
	    		{
	    			onRoutingProfileChanged(req,profile);
	    		}
	    		else
	    		{
	    		  // Invalid entries are skipped; one flag collects them so the whole list is asked
	    		  // for again once, after observers are notified.
	    		  reask = true; 	
	    		}  		
	    	}
	    	notifyRoutingStateUpdate(routingState);
	    	if(reask)
	    	{
	    		routingProxy.getAllRoutingProfiles();
	    	}
    	}
	}

	@Override
	public void onRoutingProfileError(String req, RoutingError error) 
	{
        OLog.getLogger().error(TAG, "onRoutingProfileError for profile : " +error + "profileError = :"+profilesRequested);	
	
        // A profile error re-queries the state when a valid one is known, and asks for the full
        // list once if nothing is held yet.
        if((routingState!=null) && (routingState.isValid()))
        {
        	routingProxy.getRoutingState();
        }
       
        if( (profiles.size()==0) && (profilesRequested == false))
        {
        	profilesRequested = true; 
        	routingProxy.getAllRoutingProfiles();
        }
        notifyRoutingProfileError(error);
	}
	
    
    @Override
    public void onSetRouteSuccess(String req)
    {
        OLog.getLogger().verbose(TAG, "onSetRouteSuccess req= " + req);
        notifyRoutingSuccess(req);
    }
    
    
    @Override
    public void onRoutingProfilesError(RoutingError routingError)
    {
        OLog.getLogger().error(TAG, " onRoutingProfilesError:   Error code: " + routingError);

        // Requests the state again so the UI can recover from a failed list request.
        routingProxy.getRoutingState();
        notifyRoutingProfileError(routingError);
       
    }

   
    
    @Override
    public void onRoutingErrorOccured(MwError error)
    {
        OLog.getLogger().error(TAG, " onRoutingProfilesError:   Error code: " + error);

        // Converts the middleware error into a RoutingError, using its label key as the cause, so
        // observers need only one error type.
        RoutingError routingError = new RoutingError();
        routingError.setComment(error.getComment());
        routingError.setCause(error.getLabelKey());
        notifyRoutingProfileError(routingError);
        // Undoes the optimistic applied-profile change made by setActiveProfile, after observers
        // have already received the error.
        if(lastAppliedProfile != null)
        {
        	
        	if(routingState == null){
        		OLog.getLogger().warn(TAG, "onRoutingErrorOccured no routing state ");
        	}
        	else 
        	{
        		routingState.setAppliedProfile(lastAppliedProfile);
        		notifyRoutingStateUpdate(routingState);
        	}
        }
    }

    @Override
    public void onRoutingProfilesSuccess()
    {
        OLog.getLogger().verbose(TAG, " onRoutingProfilesSuccess");

    }

    
    public ArrayList<String> getActivableRoutingProfilesName()
    {
    	// Display names of the state's activable summaries, in state order; empty when no state
    	// has arrived.
    	ArrayList<String> list = new ArrayList<String>();
    	if(routingState == null)
    	{
    		OLog.getLogger().warn(TAG, "getActivableRoutingProfilesName no routing state ");
    	}
    	else 
    	{
	        for(RoutingProfileSummary routingProfileSummary : routingState.getActivableProfiles())
	        {
	        	String name = getName(routingProfileSummary.getName());
	        	list.add(name);
	        }
    	}
        return list;
    }
    
    public ArrayList<RoutingDestination.DestinationType>getAvailableDialFrom(RoutingProfile profile)
    {
        ArrayList<RoutingDestination.DestinationType> destinations =new ArrayList<RoutingDestination.DestinationType>();
    	if(profile != null)
    	{
	        // Reads only the first presentation route, so the profile must have at least one; the
	        // loop keeps the type of each destination whose device id is not empty.
	        for( RoutingDestination routingDestination : ((PresentationRoute) profile.getPresentationRoutes().get(0)).getDestinations())
	        {
	        	if ( !routingDestination.getDeviceId().isEmpty())
	        	{
	        	    destinations.add(routingDestination.getType());
	        	}
	        }	
	        OLog.getLogger().warn(TAG, " No dial from getAvailableDialFrom : " + profile.getName());
    	}
    	else 
    	{
    		OLog.getLogger().warn(TAG, " Profile null for getAvailableDialFrom");
    	}
    	
    	return destinations;
    }

    
    // Returns the ORDERED profiles list. 
    public ArrayList<RoutingProfile> getRoutingProfiles()
    {
        // Returns the live list, not a copy, so a caller that changes it changes this manager's
        // data.
        return profiles;
    }
    
    public boolean isCurrentProfile(String name)
    {
    	boolean res = false; 
		if(routingState == null)
		{
			OLog.getLogger().warn(TAG, "isCurrentProfile no routing state ");
		}
		else 
		{
			if(routingState.getAppliedProfile().isValid())
			{
				// The argument is compared, ignoring case, with the applied profile's id; with no
				// named profile applied it is compared with the custom profile's id.
				res =  (routingState.getAppliedProfile().getId().equalsIgnoreCase(name));
			}
			else 
			{		
				res = customProfile.getId().equalsIgnoreCase(name);
			}
		}
		
		return res; 
    }
    
    
    public String getName(RoutingProfile routingProfile)
    {
    	String res; 
    	if ( routingProfile == null )
    	{
    		OLog.getLogger().warn(TAG, " getName profile is null");
    		// A null profile is shown as the office-devices name, the same as DEFAULT.
    		res = OtcApplication.getInstance().getResources().getString(R.string.my_office_devices);
    	}
    	else if(routingProfile.getId().equals(CUSTOM_PROFILE_ID))
    	{
    		res = OtcApplication.getInstance().getResources().getString(R.string.custom_profile);
    	}
    	else 
    	{
    		res = getName(routingProfile.getName());
    	}
    	return res; 
    }
    
    public String getName(String name)
    {
    	// name must not be null; any name other than the two reserved internal ones comes back
    	// unchanged.
    	String res = name; 
    	if(res.equals("DEFAULT"))
    	{
    		res = OtcApplication.getInstance().getResources().getString(R.string.my_office_devices);
    	}
    	else if(res.equals("CUSTOMPROFILE"))
    	{
    		res = OtcApplication.getInstance().getResources().getString(R.string.custom_profile);
    	}
    	return res; 
    }
    
    public String getInternalName(String name)
    {
    	String res = name;
    	// Inverse of getName(String): null or empty maps to "DEFAULT", and the localized
    	// custom_profile text maps to "CUSTOMPROFILE".
    	if((res == null) || (res.isEmpty()))
    	{
    		res = "DEFAULT"; 
    	}
    	else if(res.equals(OtcApplication.getInstance().getResources().getString(R.string.my_office_devices)))
    	{
    		res = "DEFAULT"; 
    	}
    	else if(res.equals(OtcApplication.getInstance().getResources().getString(R.string.custom_profile)))
    	{
    		res = "CUSTOMPROFILE"; 
    	}
    	return res; 
    }
    
    private void updateCustomProfile(RoutingState state)
    {
    	// A null state leaves the custom profile and list untouched.
    	if(state != null)
    	{
	    	customProfile.setActivable(true);
	    	customProfile.setCurrentDeviceId(state.getCurrentDeviceId());
	    	customProfile.setDefault(false);
	    	customProfile.setForwardRoutes(state.getForwardRoutes());
	    	customProfile.setId("CUSTOM_PROFILE_ID");
	    	// Tested after setForwardRoutes, so the voicemail variant of the name follows the
	    	// routes just copied from the state.
	    	if (customProfile.isForwardRouteActivated(RoutingDestination.DestinationType.VOICEMAIL))
	    	{
	    		customProfile.setName(OtcApplication.getInstance().getResources().getString(R.string.custom_profile_voicemail));
	    	}
	    	else
	    	{
	    		customProfile.setName(OtcApplication.getInstance().getResources().getString(R.string.custom_profile));
	    	}
	    	customProfile.setPresentationRoutes(state.getPresentationRoutes());
	    	customProfile.setRemovable(true);
	    	customProfile.setRenameable(false);
	    	customProfile.setUpdatable(true);
	    	updateUser(customProfile);
	    	// The custom profile belongs in the list only while the applied summary is not valid,
	    	// meaning routing does not match a named profile.
	    	if(!state.getAppliedProfile().isValid())
	    	{
	    		if(!profiles.contains(customProfile))
	    		{
	    			profiles.add(customProfile);
	    		}
	    	}
	    	else 
	    	{
	    		profiles.remove(customProfile);
	    	}
    	}
    }
    
    public void setActiveProfile(String name)
    {
    	String internalName = getInternalName(name);
    	// Requires a state, because the change is optimistic: the state is updated and observers
    	// are told before the proxy confirms, and the error callbacks restore lastAppliedProfile.
    	if(routingState == null)
    	{
    		OLog.getLogger().warn(TAG, "setActiveProfile no routing state ");
    	}
    	else 
    	{
	    	for(RoutingProfile profile : profiles)
	    	{
	    		// There is no break, so each profile whose internal name matches triggers its own
	    		// notification and apply request.
	    		if(profile.getName().equals(internalName))
	    		{
	    			lastAppliedProfile = routingState.getAppliedProfile();
	    			// The summary keeps the display name passed in, not the internal one.
	    			routingState.setAppliedProfile(new RoutingProfileSummary(profile.getId(), name, profile.isDefault()));
	    			notifyRoutingStateUpdate(routingState);
	    			routingProxy.applyProfileRoutes(internalName,profile.getId(),generateRequestId());
	    		}
	    	}
    	}
    	
    }
    
    public String getDestinationNumber(RoutingProfile profile, RoutingDestination.DestinationType type)
    {
   		 // Returns the number of the first selected destination of the given type in the first
   		 // presentation route; "" when none is selected.
   		 for( RoutingDestination routingDestination : ((PresentationRoute) profile.getPresentationRoutes().get(0)).getDestinations())
   		 {
   			 if((routingDestination.getType() == type) &&
   					 (routingDestination.isSelected()))
   			 {
   		     	 return routingDestination.getNumber(); 
   			 }
   		 }	
    	return ""; 
    }
    
    
    public void deleteProfiles(List<RoutingProfile> profilesToDelete)
    {
    	boolean refused = false; 
    	int i =0; 
    	while(i<profilesToDelete.size())
    	{
    		RoutingProfile profile = profilesToDelete.get(i);
    		// Deleting the custom profile first switches to "DEFAULT", which getInternalName
    		// leaves unchanged.
    		if(profile.getId().equals(CUSTOM_PROFILE_ID))
    		{
    			setActiveProfile("DEFAULT");
    		}
    		if(!profile.isRemovable())
    		{
    			// Removes non-removable profiles from the caller's own list; i does not advance,
    			// because the next item shifts into slot i.
    			profilesToDelete.remove(i);
    			refused   = true; 
    		}
    		else
    		{
    			i++;
    		}
    	}
    	if( profilesToDelete.size() > 0 )
    	{
    		// The remaining profiles are removed locally right after the request, without waiting
    		// for a reply.
    		routingProxy.deleteProfiles(profilesToDelete); 
    		profiles.removeAll(profilesToDelete);
    	}
    	if(refused)
    	{
    		// Refusals are reported once with the cause PROFILE_NOT_REMOVABLE, however many
    		// profiles were refused.
    		RoutingError error = new RoutingError();
    		error.setCause("PROFILE_NOT_REMOVABLE");
            notifyRoutingProfileError(error);
    	}
    }
    
    
    public RoutingProfile createNewProfile(String name)
    {
    	String internalName = getInternalName(name);
    	RoutingProfile newProfile = null; 
    	// Copies the named profile as a template: its user is resolved and referenced, and the
    	// copy is marked as new with id "NEWPROFILE" and an empty name for the caller to fill in;
    	// null when no profile has that name.
    	for(RoutingProfile profile : profiles)
    	{
    		if(profile.getName().equals(internalName))
    		{ 
    			profile.setUser(contactMgr.resolveContact(profile.getUser()));
    			profile.getUser().addRef(); 
    			newProfile = RoutingProfile.newInstance(profile);
    			newProfile.setDefault(false);
    			newProfile.setUpdatable(true);
    			newProfile.setRemovable(true);
    			newProfile.setRenameable(true);
    			newProfile.setId("NEWPROFILE");
    			newProfile.setName("");
    			return newProfile;    			
    		}
    	}
    	OLog.getLogger().warn(TAG, " No profile found for: " + name + " "+ "(" + internalName + ")");
		return newProfile;

    }
    
    public void applyProfile(RoutingProfile profile)
    {
        // The custom profile is applied directly; other profiles are updated when their id is
        // already known and created otherwise.
        if (profile.getId().equals(CUSTOM_PROFILE_ID)) {
            routingProxy.applyCustomProfile(profile, generateRequestId());
            return;
        }
        // Update the profile if one with the same id exists, else create it
    	for(RoutingProfile profileFromList : profiles)
    	{
            if(profileFromList.getId().equals(profile.getId()))
    	    {
    		    routingProxy.updateProfile(profile);
    		    return; 
    	    }
    	} 
        routingProxy.createProfile(profile);
    }

    public String applyCustomProfile(RoutingProfile profile)
    {
    	// The generated id goes to the proxy and back to the caller, so the caller can match later
    	// callbacks that carry a request id.
    	String req = generateRequestId();
    	routingProxy.applyCustomProfile(profile,req);
    	return req;
    }
    
    private String generateRequestId() {
    	// Ids run "Otc_Android_Routing_Mgr1", "...2" and so on; reset sets the counter back to 0,
    	// so ids repeat across resets.
    	requestCounter++; 
        return "Otc_Android_Routing_Mgr" + requestCounter;
    }

    
    
    
    public void onLoginSuccess(boolean isDeviceReLogin) {
        // Both branches end without a request; only the logging differs.
        if(dataReceivedFromMW() && !isDeviceReLogin) {
            OLog.getLogger().verbose(TAG, "<lc> onLoginSuccess data already received, profile not asked");
            return;
        }
    }

    
	@Override
	public void onRoutingApplyProfileRouteError(String req,
			RoutingError routingError) {
		
		// Restores the previous applied profile before reporting the error; with no state the
		// method returns early and observers get no error.
		if(lastAppliedProfile != null)
        {  
			if(routingState == null){
        		OLog.getLogger().warn(TAG, "onRoutingApplyProfileRouteError no routing state ");
        		return; 
        	}
			
    		routingState.setAppliedProfile(lastAppliedProfile);
    		notifyRoutingStateUpdate(routingState);
        }
	
        notifyRoutingProfileError(routingError);
		
	}
	
	@Override
	public void onGetRoutingProfileError(String requestId,RoutingError routingError)
	{
		notifyRoutingProfileError(routingError);
	}
    
    
    public RoutingState getRoutingState()
    {
    	return routingState; 
    }
    
    public void updateUser(RoutingProfile profile)
    {
    	Contact user;
		 // Reads only the first forward route, so the profile must have one; each selected
		 // OTHER_USER destination becomes a contact resolved by its work number, and the last one
		 // wins.
		 for( RoutingDestination routingDestination : ((ForwardRoute) profile.getForwardRoutes().get(0)).getDestination())
		 {
			 if((routingDestination.getType() == RoutingDestination.DestinationType.OTHER_USER) &&
					 (routingDestination.isSelected()))
			 {
           		user = new Contact();
           		user.addOtPhoneNumber(routingDestination.getNumber(), Contact.PhoneType.WORK);
           		user = OtcApplication.getContactMgr().resolveContact(user);
        		// A reference is added only when the user changes, so a repeat call with the same
        		// contact does not count it twice.
        		if(!user.equals(profile.getUser()))
        		{
        			profile.setUser(user);
        			user.addRef();
        		}
			 }
		 }	
     	
    }
   
}
