/*
 * Tracks which contacts are the current user's managers and assistants, and works out whether call
 * delegation is active. The manager watches the user contact, and a misc change asks the proxy for
 * filtering levels while filtering is on. Proxy callbacks update the lists, contact roles and
 * filtering levels, then tell registered ManagerAssistantMgrObserver instances. Contacts held in
 * the lists are counted through addRef/removeRef, and those counts are released on reset and on
 * each list refresh. setProxy has to run before setFilteringLevel or a misc change, because proxy
 * starts null and both dereference it.
 */
package com.lorrero.otc.infra.manager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.mw_proxy.ManagerAssistantProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

import java.util.ArrayList;
import java.util.List;

public class ManagerAssistantMgr extends OtcObservable implements Contact.ContactObserver, ManagerAssistantProxy.ManagerAssistantProxyObserver
{/*
  * Start enum
  */
  public enum MgrAssistantRole
  {
    NONE        ("none"),
    MANAGER     ("manager"),
    ASSISTANT   ("assistant");

    /**
     * Lowercase label returned by toString.
     */
    private String level;

    private MgrAssistantRole(String level)
    {
        this.level = level;
    }

    @Override
    public String toString()
    {
        return level;
    }
  }

  public enum FilteringLevel
  {
    NO_FILTER                   ("NO_FILTER"),
    ASSISTANT_NOTIFICATION      ("ASSISTANT_NOTIFICATION"),
    MANAGER_NOTIFICATION        ("MANAGER_NOTIFICATION"),
    FORWARD_TO_ASSISTANT        ("FORWARD_TO_ASSISTANT");

    /**
     * Same text as the constant name; setFilteringLevel sends this string to the proxy.
     */
    private String level;

    private FilteringLevel(String level)
    {
        this.level = level;
    }

    @Override
    public String toString()
    {
        return level;
    }
  }

 /*
  *  Start protected and private variables
  */
  private ArrayList<Contact>  managers;
  private ArrayList<Contact>  assistants;
  private User                user;
  private final String TAG = this.getClass().getSimpleName();
  private ManagerAssistantProxy proxy = null;
  /**
   * Restarts at 0 on every init, so request ids begin again after reset.
   */
  private int requestCounter;
  /**
   * Recomputed from scratch by notifyCallDelegationStatus, never set elsewhere.
   */
  boolean callDelegationActivated = false;

  /*
   * Observer pattern for Manager/Assistant
  */
  public interface ManagerAssistantMgrObserver extends OtcObserver {
	  public void onManagerAssistantListChange();
	  public void onManagerAssistantCallDelegationActivated(boolean callDelegationStatus);
  }
  /*
   * END observer pattern
   */

 /*
  *  Start public methods
 */

  public ManagerAssistantMgr()
  {
    OLog.getLogger().verbose(TAG, "<lc> ManagerAssistant constructor");
    init();
  }

  public List<Contact> getMyAssistants()
  {
    // Returns the field itself, so callers see later additions and clears; after reset it points
    // at a new list.
    return assistants;
  }

  public ArrayList<Contact> getMyManagers()
  {
    return managers;
  }

  public void reset()
  {  
    // Releases held contact refs, builds empty lists, zeroes the request counter and re-reads the
    // current user.
    init();
  }
  
  public boolean isCallDelegationActivated()
  {	  
	  return callDelegationActivated;
  }
  

  public void setProxy(ManagerAssistantProxy proxy)  
  {
    this.proxy=proxy;
    // Registers for the proxy's filtering level and list callbacks handled below.
    this.proxy.addObserver(this);
  }

  public void setFilteringLevel(Contact dest,FilteringLevel filteringLevel)
  {  
    // A null destination is ignored; otherwise the current user, dest, the level's name and a
    // fresh request id go to the proxy.
    if (dest != null)
    {
      proxy.setFilteringLevel(OtcApplication.getInstance().getUser_2(), dest, filteringLevel.toString(), createRequestId());  
    }	
  }

/*
   *  Start private methods
 */
  private void init()  
  {
    requestCounter = 0;

    // Balances the addRef done when contacts were added; on the first call both lists are still
    // null and releaseRefs skips them.
    releaseRefs(managers);
    releaseRefs(assistants);
    managers = new ArrayList<Contact>();
    assistants = new ArrayList<Contact>();
    user = OtcApplication.getInstance().getUser_2();
    // Subscribes to the user contact so onMiscContactChange and the other ContactObserver handlers
    // fire.
    user.addObserver(this);
  }

  private void releaseRefs(List<Contact> contacts)
  {
    if (contacts != null)
    {
      for (Contact contact : contacts)
      {
        contact.removeRef();
      }
    }
  }
  
  private String createRequestId()
  {
	  // Pre-incrementing makes the first id after init "Ot_Android_MA_Mgr1", then
	  // "Ot_Android_MA_Mgr2".
	  requestCounter++;
	  return "Ot_Android_MA_Mgr" + requestCounter ;
  }
  /*
   * Start observer pattern 
   */
  @Override
  public boolean equals(OtcObserver other)
  {
    // Reports no observer as equal, whatever is passed.
    return false;
  }

  @Override
  public void onMiscContactChange()
  {
    // Only queries the proxy while the user's filtering level is something other than NO_FILTER.
    if (OtcApplication.getInstance().getUser_2().getFilteringLevelMgrAssistant() != FilteringLevel.NO_FILTER)
    {
      proxy.getFilteringLevel(OtcApplication.getInstance().getUser_2(), createRequestId());         
    }
  }

  /**
   * Photo, presence, counter, local and favourite changes don't touch roles or delegation, so
   * these handlers are empty.
   */
  @Override
  public void onPhotoChanged()
  {

  }

  @Override
  public void onPresenceChanged(Presence presence)
  {

  }
  
  @Override
  public void onNbrVMsNotReadChanged(int vmCount)
  {

  }
  
  @Override
  public void onIsLocalChanged(boolean isLocal)
  {

  }
  
  @Override
  public void onIsFavouriteChanged(boolean isFavourite)
  {

  }
  
  @Override
  public void onNbrMissedCallsNotReadChanged(int missedCallsCount)
  {

  }

  @Override
  public void onFilteringLevelSuccess(String level)
  {
	  // Recomputes the delegation flag from the roles and levels already stored on the contacts.
	  notifyCallDelegationStatus();        
  }
 
  @Override
  public void onErrorOccurred(MwError error)    
  {
    // Errors are only logged; observers get no notification.
    OLog.getLogger().error(TAG, "onErrorOccurred" + error.toString());
  }
  
  @Override
  public void onNbrMissedIMsNotReadChanged(int IMsCount)
  {

  }    

  /*
   * Start of protected and private methods
   */
  private void notifyListChanged()
  {
    // Each registered observer must implement ManagerAssistantMgrObserver, or the cast throws
    // ClassCastException.
    for (OtcObserver otcObserver : getObservers())
    {
      ((ManagerAssistantMgrObserver)otcObserver).onManagerAssistantListChange();
    }
  }

  // Call delegation is active when I am a filtering manager, or an assistant of at least one filtering manager
  private void notifyCallDelegationStatus()
  {
	  // Starts false so each call derives the flag only from current state.
	  callDelegationActivated = false;
	  switch (user.getRoleMgrAssistant())
      {
        case MANAGER :
        	if (user.getFilteringLevelMgrAssistant() != FilteringLevel.NO_FILTER)
        		callDelegationActivated = true;
        break;
          case ASSISTANT:
            // Example: managers A at NO_FILTER and B at MANAGER_NOTIFICATION; A is skipped, B sets
            // the flag and the inner break stops the loop.
            for (Contact managerContact: getMyManagers())
            {
              if (managerContact.getFilteringLevelMgrAssistant() != FilteringLevel.NO_FILTER)
              {
            	  callDelegationActivated = true;
                  break;
              }
            }
        break;
        // With role NONE the flag stays false, yet observers below are still notified.
        default:
        	OLog.getLogger().error(TAG, "Can not send notification for call delegation status because I not manager neither assistant!");
      }    	
	  
	  // Every observer is told the result, even when it did not change.
	  for (OtcObserver otcObserver : getObservers())
      {
        ((ManagerAssistantMgrObserver)otcObserver).onManagerAssistantCallDelegationActivated(callDelegationActivated);        
      }
  }

  /*
   *   Start Proxy Observer implementation
  */
  @Override
  public void onFilteringLevelUpdate(Contact target, Contact sender, FilteringLevel level)
  {
    // resolveContact yields the shared contact instance, so level and role are stored where other
    // code reads them.
    Contact targetCt = OtcApplication.getContactMgr().resolveContact(target);
    targetCt.setFilterLevelMgrAssistant(level);
    
    targetCt.setRoleMgrAssistant(MgrAssistantRole.MANAGER);    
    // The sender of a filtering update is marked as assistant while the target is marked manager.
    OtcApplication.getContactMgr().resolveContact(sender).setRoleMgrAssistant(MgrAssistantRole.ASSISTANT);

    notifyCallDelegationStatus();            
  }
  
  @Override
  public void OnAssistantListUpdated(Contact target, List<Contact> assistantList)   
  {	  
	  Contact contactTarget = OtcApplication.getContactMgr().resolveContact(target);
	  // Only a non-empty list aimed at the current user replaces the assistants; otherwise the
	  // list is kept but observers are still notified.
	  if (contactTarget.equals(user) && assistantList.size() != 0)
	  {
	     user.setRoleMgrAssistant(MgrAssistantRole.MANAGER);
         // Each old entry gives back its ref before the list is cleared, keeping counts balanced.
         for (Contact contact : assistants)
         {                
           contact.removeRef();
         }
         assistants.clear();
    
         // One entry or fewer logs "is", more logs "are".
         OLog.getLogger().info(TAG,  " My assistant" + (assistantList.size() <= 1 ? " is :" : "s are :"));
         for (Contact list : assistantList)
         {
        	Contact assistant = OtcApplication.getContactMgr().resolveContact(list);
     	    // Duplicates in the incoming list are skipped, so each contact appears once and holds
     	    // a single ref.
     	    if (!assistants.contains(assistant))
			{      	
       	        assistants.add(assistant);       	        
                assistant.addRef();
                OLog.getLogger().info(TAG,  "  -->  " + assistant.toString());
			}
        }    	   
      }
	  notifyListChanged();
  }
  
  @Override
  public void OnManagerListUpdated(Contact target, List<Contact> managerList)    
  {
	  Contact contactTarget = OtcApplication.getContactMgr().resolveContact(target);
	  if (contactTarget.equals(user) && managerList.size() != 0)
	  {
		// Receiving managers makes the current user an assistant, which notifyCallDelegationStatus
		// uses to scan managers' filtering levels.
		user.setRoleMgrAssistant(MgrAssistantRole.ASSISTANT);
		for (Contact manager : managers)
        {                
          manager.removeRef();
        }
        managers.clear();
    
        OLog.getLogger().info(TAG,  " My manager" + (managerList.size() <= 1 ? " is :" : "s are :"));        
        for (Contact list : managerList)
        {
          Contact manager = OtcApplication.getContactMgr().resolveContact(list);
          // Same dedup as assistants: each manager is added and referenced once.
          if (!managers.contains(manager))
          {                        	                       	        
       	    managers.add(manager);
     	    manager.addRef();
     	    OLog.getLogger().info(TAG,  "  -->  " + manager.toString());
          }
         }
        }
	  // Fires for every update, including ones that left the list unchanged.
	  notifyListChanged();
  }
  
  /*
   * END of Proxy Observer implemetation
   */
  @Override
  public void addToFavouriteFailed()
  {
    
  }

  @Override
  public void deleteFromFavouriteFailed()
  {
    
  }
  
  @Override
  public void onOtPhoneNumbersChanged(MultiMap<Contact.PhoneType, String> otPhoneNumbers)  {

  }
}
