/*
 * Runs the main dashboard with three panes: the wall on the left, the dashboard on the center, and
 * either favourites or directory search on the right. Boolean flags record which panes are open
 * and what the right pane holds. setPanelVisibility pushes each layout to the display handler and
 * the action bar. Wall selections, spinner changes and contact clicks move to StageDisplayed,
 * ConversationDisplayed, SettingsDisplayed or MeetingEditionDisplayed, and several of these
 * transitions pass the wall fragment on. After a rotation, fragments are found again by their
 * class-name tags and the panel layout is rebuilt from the flags.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.app.FragmentTransaction;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.actionbar.AbAction;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.conversation.im.ImSessionLauncher;
import com.lorrero.otc.gui.dashboard.DashboardFragment;
import com.lorrero.otc.gui.directory.DirectorySearchFragment;
import com.lorrero.otc.gui.favourites.FavouritesGridFragment;
import com.lorrero.otc.gui.favourites.FavouritesListFragment;
import com.lorrero.otc.gui.me_area.RoutingProfileDetailsFragment;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.gui.wall.WallFragment;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.StageWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.ContactMgr;

import java.util.ArrayList;
import java.util.List;

public class DashboardDisplayed extends OnScreenDisplayState {

    /**
     * Each fragment is created lazily by its show method and added under a tag made from its
     * class's toString.
     */
    private WallFragment wallFragment;

    private DashboardFragment dashboardFragment;

    private FavouritesGridFragment favouritesGridFragment;
    private FavouritesListFragment favouritesListFragment;
    private DirectorySearchFragment directorySearchFragment;

    /**
     * leftPanelShown and rightPanelShown mirror which side panes are meant to be open. In
     * portrait, some handlers update the flags without changing the display.
     */
    boolean leftPanelShown = false;
    boolean panelRestorePending = false;
	boolean rightPanelShown = false;
	
	/**
	 * These choose the right pane's content. The search and favourites toggles set one and clear
	 * the other.
	 */
	boolean searchContactsShown = false;
	boolean favouritesShown = false;

	public DashboardDisplayed(OnScreenDisplayStateContext context) {
        super(context);
        init();
    }
	
	public DashboardDisplayed(OnScreenDisplayStateContext context,
            int spinnerState) {
        super(context);
        // The spinner state is applied to the context before init builds the panes.
        context.setSpinnerState(spinnerState);
        init();
	}

	private void init() {
		// Action bar setup, the icon reset and the right pane weight run only with an activity.
		// The show methods make their own activity checks.
		if (context.getActivity() !=null ){
			OtcApplication.getActionBarMgr().init(context.getActivity());
			
			context.updateSearchAndFavouritesIcons(false, false);
			
			context.getDisplayHandler().setRightPaneWeight(0.246F);		
		}

		OtcApplication.getActionBarMgr().setFields(AbAction.SET, 35);
		showWallFragment();
		showDashboardFragment();
		// The right pane starts hidden. Portrait shows only the left pane and landscape adds the
		// center pane. onStateEnter opens the right pane afterwards.
		if (context.isPortraitMode()) {
		    setPanelVisibility(true, false, false);
		} else {
		    setPanelVisibility(true, true, false);
		}
		
	}

	
	@Override
	public void onWallEntrySelected(WallItem stageWallItem) {
		// A Conversation resets the spinner to 0 and opens ConversationDisplayed. Any other item
		// opens StageDisplayed. Both get the current wall fragment.
		if (stageWallItem instanceof Conversation) {
            context.setSpinnerState(0); 
            context.setState(new ConversationDisplayed(context, (Conversation)stageWallItem, wallFragment));
		} else {
		    context.setState(new StageDisplayed(context, stageWallItem, wallFragment));
		}

	}

    @Override
	public void onMsActionClicked(List<IMultiSelectable> elements, int actionId) {
        // Non-contact selections are dropped. If no contacts remain, the action does nothing.
        List<Contact> contacts = new ArrayList<Contact>();
        for(IMultiSelectable element : elements) {
            if (element instanceof Contact) {
                contacts.add((Contact)element);
            }
        }
        if (contacts.size() > 0) {
            if (context.getActivity()!=null )
            {
                switch (actionId){
                    case R.id.contact_action_im:
                    	
                    	OLog.getLogger().info (TAG,"<From GUI> Start IM session with multiple contacts");
                        new ImSessionLauncher(context.getActivity(), contacts);
                        
                        break;

                    case R.id.contact_action_stage:
                    	
                    	OLog.getLogger().info (TAG,"<From GUI> Put Contact on Stage");
                        // Staging uses only the first contact. getAllowedMsActions offers this
                        // action only when exactly one item is selected.
                        onMsItemClicked(contacts.get(0), true );
                        
                        break;
                    default:
                        OLog.getLogger().warn (TAG,"onMsActionClicked() unexpected actionId:" + actionId);
                }
            }

        }
    }

	@Override
	public boolean onMsItemClicked(IMultiSelectable element, boolean initiateCall) {

	    boolean handled = false;
	    // a clicked contact is put on stage
	    if (element != null && element instanceof Contact) {
	        
	        List<Contact> contacts = new ArrayList<Contact>();
	        ContactMgr contactMgr = OtcApplication.getContactMgr();
	        // The clicked contact is resolved through ContactMgr and then wrapped as a one-contact
	        // StageWallItem. Returns true only for contacts, so callers can handle any other
	        // element themselves.
	        Contact contact = contactMgr.resolveContact((Contact)element);
	        contacts.add(contact);
	        StageWallItem stageWallItem = new StageWallItem(contacts);
	    	context.setState(new StageDisplayed(context, stageWallItem, wallFragment));	            	            
            handled = true;
	    }
    
	    return handled;
	}

	@Override
	public void onMissedCallsSelected(WallItem stageWallItem) {
	    // Each filter handler sets its own spinner value (0x3 here, and 0x1, 0x2 and 0x4 below). A
	    // null item keeps this state and shows the wall. Any other item opens StageDisplayed with
	    // no wall fragment, unlike onWallEntrySelected.
	    context.setSpinnerState(0x3);
	    if (stageWallItem == null) {
	        showWallFragment();
	    } else {
        	context.setState(new StageDisplayed(context, stageWallItem, null));
	    }

	}

	@Override
	public void onMeetingsSelected(WallItem stageWallItem) {
	    context.setSpinnerState(0x1);
	    if (stageWallItem == null) {
            showWallFragment();
        } else {
            context.setState(new StageDisplayed(context, stageWallItem, null));
        }
	}

	@Override
	public void onVoiceMessagesSelected(WallItem stageWallItem) {
	    context.setSpinnerState(0x2);
	    if (stageWallItem == null) {
            showWallFragment();
        } else {
            context.setState(new StageDisplayed(context, stageWallItem, null));
        }
	}

	@Override
	public void onInstantMessagesSelected(WallItem stageWallItem) {
	    context.setSpinnerState(0x4);
	    if (stageWallItem == null) {
            showWallFragment();
        } else {
            context.setState(new StageDisplayed(context, stageWallItem, null));
        }
	}

	@Override
	public void onAllCallsSelected(WallItem stageWallItem) {
	    // The item is ignored. The spinner returns to 0 and the wall is shown.
	    context.setSpinnerState(0);
	    showWallFragment();
	}

    @Override
	public void onRoutingProfileSelected(RoutingProfile routingProfile,
	        RoutingProfileDetailsFragment.RoutingProfileAction action) {
	    // The state is switched first, and the selection is then forwarded to the new settings
	    // state to handle.
	    SettingsDisplayed state = new SettingsDisplayed(context);
	    context.setState(state);
	    state.onRoutingProfileSelected(routingProfile, action);
	}

	@Override
	public void onHideLeftPanel() {

		// Hiding takes effect only in landscape with an activity. In portrait the flag stays true.
		// The right pane keeps its current visibility.
		if (leftPanelShown )
		{
			if (context.getActivity() !=null )
			{
				
				if (!context.isPortraitMode() )
				{
					if(rightPanelShown){
						setPanelVisibility(false, true, true);
					} else {
						setPanelVisibility(false, true, false);
					}					
					leftPanelShown = false;
				}
			}
		} 
	}

	@Override
	public void onShowLeftPanel() {

		// The flag becomes true even without an activity or in portrait, where no visibility
		// change is made.
		if (! leftPanelShown )
		{
			if (context.getActivity() !=null )
			{
				if (!context.isPortraitMode() )
				{
				
					if(rightPanelShown){
						setPanelVisibility(true, true, true);
					} else {
						setPanelVisibility(true, true, false);
					}
				}
			}
			leftPanelShown = true;
		} 
	}

	@Override
	public void onHideRightPanel() {

		// Portrait goes back to the left pane alone. Landscape keeps the center pane, and the left
		// pane follows its flag. The flag is cleared even without an activity.
		if (rightPanelShown )
		{

			if (context.getActivity() != null )
			{
				if (context.isPortraitMode() )
				{
					setPanelVisibility(true, false, false);
				}
				else {
					if( leftPanelShown ) {
						setPanelVisibility(true, true, false);
					} else {
						setPanelVisibility(false, true, false);						
					}
				}
			}
			rightPanelShown = false;

			if(searchContactsShown || favouritesShown) {
			    context.updateSearchAndFavouritesIcons(false, false);
			}
		} 
	}

	@Override
	public void onShowRightPanel() {

		// displayDetails fills the right pane before it is made visible. In portrait the right
		// pane is shown alone.
		if (! rightPanelShown)
		{
			if (context.getActivity() !=null )
			{
				displayDetails( /* prefillQuery=*/false);

				if (context.isPortraitMode())
				{
					setPanelVisibility(false, false, true);		
					panelRestorePending = false;
				} else {
					if( leftPanelShown ) {
						setPanelVisibility(true, true, true);
					} else {
						setPanelVisibility(false, true, true);	
					}
				}
			}
			rightPanelShown = true;
		}
	}

	
	/**
	 * Toggles the search contacts pane in the right panel.
	 */
	@Override
	public void onShowHideSearchContacts() {

	    if (context.getActivity() != null) {
            // Closes only when the right pane is open on search. Otherwise rightPanelShown is
            // forced to false so the guard in onShowRightPanel passes. For example, with
            // favourites open, search swaps the pane's content instead of doing nothing.
            if (rightPanelShown && searchContactsShown) {
                searchContactsShown = false;
                onHideRightPanel();
                context.updateSearchAndFavouritesIcons(false, false);

            } else {
                rightPanelShown = false;
                searchContactsShown = true;
                favouritesShown = false;
                onShowRightPanel();
            }
	    }
	}
	
	@Override
	public void onShowHideFavourites() {	    
	    if (context.getActivity() != null) {
	        // Same toggle pattern as search, with the roles swapped.
	        if (rightPanelShown && favouritesShown) {
	            favouritesShown = false;
	            onHideRightPanel();
	            context.updateSearchAndFavouritesIcons(false, false);
	            
	        } else {
	            rightPanelShown = false;
	            favouritesShown = true;
	            searchContactsShown = false;
	            onShowRightPanel();
	        }
	    }
	}
	
	@Override
    public void onStateEnter() {
        
	    // In help mode the state moves straight to HelpDisplayed, and the right pane, the buttons
	    // and super.onStateEnter are skipped.
	    if ( OtcApplication.isDisplayHelp ())
        {
            
            context.setState(new HelpDisplayed(context));
            
        } else {
            if (context.getActivity() !=null ){
                // showFavourites sets favouritesShown first. onShowRightPanel then acts only if
                // rightPanelShown is false, and displayDetails picks search instead if
                // searchContactsShown is set.
                showFavourites();
                onShowRightPanel();
            }
            OtcApplication.getActionBarMgr().setButtonVisibilty(false, R.id.action_add_meeting);
            OtcApplication.getActionBarMgr().setButtonVisibilty(true, R.id.action_meeting);
            super.onStateEnter();
            
        } 

	}
	
	@Override
	public void onStateExit() {
		// The wall fragment is not removed here, since several transitions hand it to the next
		// state.
		if (context.getActivity() != null ){
			FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
			if (dashboardFragment!=null){
				fragmentTransaction.remove(dashboardFragment);
			}
			if (favouritesGridFragment!=null){
				fragmentTransaction.remove(favouritesGridFragment);
			}
			if (favouritesListFragment!=null){
				fragmentTransaction.remove(favouritesListFragment);
			}
			if (directorySearchFragment!=null){
				fragmentTransaction.remove(directorySearchFragment);
			}

			fragmentTransaction.commit();
		}
	}

	@Override
	public void onToggleFavouritesDisplayMode (boolean displayAsGrid)
	{

	    // Re-shown only while favourites are visible. showFavourites reads the mode from the
	    // context, and replacing rightPane swaps grid and list.
	    if (context.getActivity() != null && rightPanelShown && favouritesShown) {
            showFavourites();		
		}
	}

	@Override
	public void onLandscapeMode() {
		
		refreshFragmentReferences();
	
	}


    @Override
    public void onPortraitMode() {

    	refreshFragmentReferences();
    }

	@Override
	public void onBackPressed() {

		// Back first reveals a hidden left pane in landscape, then closes an open right pane, and
		// only then exits. For example, in landscape with both side panes open, the first press
		// closes the right pane and the second exits.
		if ( (!leftPanelShown ) && (!context.isPortraitMode() ) )
		{

			if (rightPanelShown){
				setPanelVisibility(true, true, true);
			}
			else{
				setPanelVisibility(true, true, false);
			}
			leftPanelShown = true;			
		}
		else if ( (rightPanelShown )  )
		{
			if (context.isPortraitMode()){
				setPanelVisibility(true, false, false);
				panelRestorePending = false;
			} else {
				setPanelVisibility(true, true, false);
				panelRestorePending = true;
			}

			context.updateSearchAndFavouritesIcons(false, false);

			rightPanelShown = false;
		} 
		else 
		{

            // The exit is skipped while there is no activity.
            if (context.getActivity() != null) {
                context.getActivity().onExit();
            }
            
		}

	}
	
	@Override
	public void onWallScrollToNowRequested() {
	    // Reveals the wall, resets the spinner to 0, then scrolls the wall.
	    onShowLeftPanel();
	    context.setSpinnerState(0);
	    wallFragment.scrollToNow();
	}

	private void refreshFragmentReferences() {
		
		OLog.getLogger().verbose(TAG, "onOrientationChanged()");
	    // Every reference is looked up again by tag, and then the layout is rebuilt from the
	    // flags.
	    wallFragment = (WallFragment) context.getFragmentManager().findFragmentByTag(WallFragment.class.toString());
 	    dashboardFragment = (DashboardFragment) context.getFragmentManager().findFragmentByTag(DashboardFragment.class.toString());
 	   
 	   favouritesGridFragment = (FavouritesGridFragment) context.getFragmentManager().findFragmentByTag(FavouritesGridFragment.class.toString());
 	   favouritesListFragment = (FavouritesListFragment) context.getFragmentManager().findFragmentByTag(FavouritesListFragment.class.toString());
 	   
 	   directorySearchFragment = (DirectorySearchFragment) context.getFragmentManager().findFragmentByTag(DirectorySearchFragment.class.toString());
       rebuildState();	
	}

	
	@Override
	public void rebuildState() {
		showWallFragment();
		
		// Landscape always shows the left and center panes and sets the right pane from its flag.
		// Portrait changes visibility only when the right pane is open, and then shows it alone.
		if (!context.isPortraitMode()) {	
		    showDashboardFragment();
	        panelRestorePending = true;

            setPanelVisibility(true, true, rightPanelShown);
		} else {
		    if(rightPanelShown) {
			setPanelVisibility(false, false, true);
		    }
		}
		
		OtcApplication.getActionBarMgr().setFields(AbAction.SET, 35);
		// The icons are lit only for the content that is actually visible in an open right pane.
		context.updateSearchAndFavouritesIcons(rightPanelShown && searchContactsShown, rightPanelShown && favouritesShown);			
	}

	@Override
	public void onSpinnerStateChanged(int newSpinnerState) {
	    // Spinner 0 stays in this state and refreshes the wall. Any other value opens
	    // StageDisplayed with a null item but the current wall fragment.
	    if (newSpinnerState == 0x0) {
            showWallFragment();

            if (context.getActivity() != null && wallFragment != null) {
                wallFragment.update();
            }
            
	        showDashboardFragment();

	    } else {
	        context.setState(new StageDisplayed(context, (WallItem)null, wallFragment));
	    }
	}
	
	private void showWallFragment() {
	    // The flag is set even when no activity exists.
	    leftPanelShown = true;
	    if ( context.getActivity() != null ) {
	        if (wallFragment == null ){
	            wallFragment = new WallFragment();        
            }
	         
		    // Pending commits are flushed so isAdded is accurate. Without this, the wall could be
		    // committed twice.
		    context.getFragmentManager().executePendingTransactions();
		
		    if (! wallFragment.isAdded() ) {
		        FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
		        fragmentTransaction.replace(R.id.leftPane, wallFragment, WallFragment.class.toString());
		        fragmentTransaction.commit();
		    }
		    context.setBackgroundColor();
		}
	}
	
	private void showDashboardFragment() {
	    if ( context.getActivity() != null ) {
            if (dashboardFragment == null ){
                dashboardFragment = new DashboardFragment();
            }
            context.getFragmentManager().executePendingTransactions();
        
            if (! dashboardFragment.isAdded() ) {
                FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.centerPane, dashboardFragment, DashboardFragment.class.toString());
                fragmentTransaction.commit();
            }
        }
	}

	
	
	
	
    /**
	 * Displays the search or the favourites pane in the right panel.
	 * 
	 */
	private void displayDetails(boolean prefillQuery) {
	    
	    // Sets rightPanelShown before the activity check. Search is shown if searchContactsShown
	    // is set, and favourites otherwise.
	    rightPanelShown=true;
	    if (context.getActivity() !=null ){
	        OLog.getLogger().verbose (TAG,"displayDetails()" );

	        if (searchContactsShown) {
	            showSearch(prefillQuery);
	        }
	        else {
	            showFavourites ();
	        }
	    }
    
	}	

	/**
	 * Loads and displays the favourites fragment, as a grid or as a list
	 * depending on the display mode.
	 * 
	 */
	private void showFavourites() {
       
       if (context.getActivity() != null) {
           favouritesShown=true;
           // The context decides grid or list. Replacing rightPane ensures only one of the two
           // occupies it.
           if (context.isDisplayFavouritesAsGrid()) {
               if (favouritesGridFragment == null) {
                   favouritesGridFragment = new FavouritesGridFragment();
               }
               context.getFragmentManager().executePendingTransactions();
               if (!favouritesGridFragment.isAdded()) {
                   FragmentTransaction fragmentTransaction = context
                           .getFragmentManager().beginTransaction();

                   fragmentTransaction.replace(R.id.rightPane,
                           favouritesGridFragment,
                           FavouritesGridFragment.class.toString());
                   OLog.getLogger().verbose (TAG,"showFavourites() "
                           + "< commit FragmentTransaction: "
                           + "replace(R.id.contactsPane, new FavouritesGridFragment()");
 
                   fragmentTransaction.commit();
               }
           } else {
               if (favouritesListFragment == null) {
                   favouritesListFragment = new FavouritesListFragment();
               }

               context.getFragmentManager().executePendingTransactions();
               if (!favouritesListFragment.isAdded()) {
                   FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
                   fragmentTransaction.replace(R.id.rightPane,
                           favouritesListFragment,
                           FavouritesListFragment.class.toString());
                   OLog.getLogger().verbose (TAG,"showFavourites() "
                           + "< commit FragmentTransaction: "
                           + "replace(R.id.contactsPane, new FavouritesListFragment()");

                   fragmentTransaction.commit();

               }
           }         
           
           // The favourites icon is lit and the search icon is cleared.
           context.updateSearchAndFavouritesIcons(false, true);
       }

	}

	/**
	 * Loads and displays the the Directory search fragment
	 */
	private void showSearch(boolean prefillQuery) {
	    
        // There is no activity check here. The only caller in this class, displayDetails, makes
        // that check first.
        searchContactsShown=true;
        if (directorySearchFragment==null) {
            directorySearchFragment = new DirectorySearchFragment();
        }
        context.getFragmentManager().executePendingTransactions();
        if (!directorySearchFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.rightPane, directorySearchFragment,
                    DirectorySearchFragment.class.toString());
            // Keyboard loading and any prefill happen only when the fragment is first added,
            // before the commit.
            directorySearchFragment.loadKeyboard();
            if (prefillQuery) {
                ContactMgr contactMgr = OtcApplication.getContactMgr();
                directorySearchFragment.fillQuery(contactMgr.getQuery(), contactMgr.getSearchResults(), contactMgr.getSearchType());
            }

            OLog.getLogger().verbose (TAG,"< commit FragmentTransaction: "
                    + "replace(R.id.contactsPane, new DirectorySearchFragment()");

            fragmentTransaction.commit();
        } else {
            OLog.getLogger().verbose (TAG,"showSearch() < no fragment replacement because rebuildState is false and contactsContainsSearch is already true" );
        }

        // The search icon is lit and the favourites icon is cleared.
        context.updateSearchAndFavouritesIcons(true, false);

	}

	/**
	 * Changes the visibility of the main three panels: left, center and right.
	 */
	private void setPanelVisibility(boolean leftVisible, boolean dashboardVisible, boolean rightVisible) {
	    // Left pane visibility also drives the action bar fields, with ADD or REMOVE and the value
	    // 1.
	    if (leftVisible) {
	        OtcApplication.getActionBarMgr().setFields(AbAction.ADD, 1);
	    } else {
            OtcApplication.getActionBarMgr().setFields(AbAction.REMOVE, 1);
	    }
	    
	    context.getDisplayHandler().setVisibility(leftVisible, dashboardVisible, rightVisible);
	}
	
	

    @Override
    public List<Integer> getAllowedMsActions(List<IMultiSelectable> selectedItemsList) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // IM is always offered. Staging is offered only for exactly one selected item.
        list.add(R.id.contact_action_im);
        if (selectedItemsList.size() == 1) {
            list.add(R.id.contact_action_stage);
        }
        return list;
    }

	
    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }

    @Override
    public Class<?> getSelectableItemType(Object item) {
        
        // Only contacts are selectable, and any other item returns null.
        if (item instanceof Contact) {
            return Contact.class;
        }
        
        return null;
    }

    @Override
    public boolean hasActionsOnMultipleSelection(Object item) {
        if (item instanceof Contact) {
            return true;
        }
        return false;
    }

    @Override
    public void onMeetingEdition(MeetingWallItem item) {
    	// The meeting editor is opened only while an activity exists.
    	if (context.getActivity() !=null ){	    	
	    	context.setState(new MeetingEditionDisplayed(context, item));
    	}
    }

}
