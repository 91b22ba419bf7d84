package com.lorrero.otc.gui.state_machine.states;

import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.actionbar.AbAction;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.conversation.im.HistoryLogListFragment;
import com.lorrero.otc.gui.conversation.im.ImSessionLauncher;
import com.lorrero.otc.gui.details.conference.DetailsConferenceFragment;
import com.lorrero.otc.gui.details.contacts.DetailsContactFragment;
import com.lorrero.otc.gui.details.contacts.data_model.HistoryDetailsEntryDataModel;
import com.lorrero.otc.gui.details.meeting.DetailsMeetingFragment;
import com.lorrero.otc.gui.directory.DirectorySearchFragment;
import com.lorrero.otc.gui.favourites.FavouritesGridFragment;
import com.lorrero.otc.gui.favourites.FavouritesListFragment;
import com.lorrero.otc.gui.me_area.RoutingProfileDetailsFragment;
import com.lorrero.otc.gui.stage.StageFragment;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.gui.wall.WallFragment;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.IMHistoryLog;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.PastWallItem;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.StageWallItem;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.ContactMgr;
import com.lorrero.otc.utils.DocumentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * State showing the wall (left), the stage (center) and the details pane (right). The three flags
 * record the intended pane visibility that the handlers read to choose the next layout, and
 * rightPaneContent selects what the right pane holds.
 */
public class StageDisplayed extends OnScreenDisplayState implements IMultiSelectListener
{
	private DownloadManager downloadManager;
    
    WallFragment wallFragment;
    StageFragment stageFragment;
    HistoryLogListFragment historyLogFragment;
    FavouritesGridFragment favouritesGridFragment;
    FavouritesListFragment favouritesListFragment;
    DirectorySearchFragment directorySearchFragment;
    DetailsContactFragment detailsContactFragment;
    DetailsMeetingFragment detailsMeetingFragment;
    DetailsConferenceFragment detailsConferenceFragment;
    
    int position;
    
   	RightPaneContent rightPaneContent = RightPaneContent.DEFAULT;
   	boolean leftPaneShown = true;
   	boolean stageShown = true;
   	boolean rightPaneShown = false;
   	
   	WallItem selectedItem;
   	
   	private final long unsetId = -1;

	public StageDisplayed(OnScreenDisplayStateContext context, WallItem selectedItem, WallFragment wallFragment)
	{
		super(context);
		this.wallFragment = wallFragment;
		this.selectedItem = selectedItem;	
			
		// If the application was in the dashboard state, it may have been entered because
		// there was a specific item selected. The right panel must
		// be visible in these cases
		switch (context.getSpinnerState())
		{
		case 3:
		case 2:
		case 4:
			rightPaneShown = true;
			break;
		}
	}
	
	@Override
	public void onStateEnter()
	{
		// With no selection, onWallUpdated picks an item from the wall and selects it. The call
		// below then selects that same item again.
		if (selectedItem == null)
		{
			onWallUpdated();
		}

		if (context.getActivity()!=null)
		{
			// Update the actionBar
			OtcApplication.getActionBarMgr().init(context.getActivity());

			OtcApplication.getActionBarMgr().updateSearchAndFavouritesIcons(false, false);
			
			// Make sure the right pane starts off with the standard width
			context.getDisplayHandler().setRightPaneWeight(.246f);
		
		}
		OtcApplication.getActionBarMgr().setFields(AbAction.SET, 35);
		boolean addActionShown = false;
		if(OtcApplication.getOnScreenDisplayStateContext().getSpinnerState()==1)
		{
			//display the add button only in spinner state 1
			addActionShown = true;
		}
		OtcApplication.getActionBarMgr().setButtonVisibilty(addActionShown, R.id.action_add);

		onWallEntrySelected(selectedItem);
	}
	
	
	
	@Override
	public void onWallEntrySelected(WallItem wi)
	{
		OLog.getLogger().verbose(TAG, "onWallEntrySelected(" + wi + ")");
		this.selectedItem = wi;
		context.resetMultiSelection();

		// A conversation is displayed in its own state
		if (wi instanceof Conversation)
		{
			context.setSpinnerState(0);
			context.setState(new ConversationDisplayed(context, (Conversation) wi, wallFragment));
			return;
		}
		
		// Special case for a selected meeting item under creation
		else if (wi instanceof MeetingWallItem)
		{
			if (OtcApplication.getMeetingMgr().isMeetingUnderCreation(((MeetingWallItem)wi).getMeetingItem()))
			{
				context.setState(new MeetingEditionDisplayed(context, (MeetingWallItem)wi));
				return;
			}
		}
		
		// Set up the wallFragment
		prepareWall(wi);
		
		// Set up the stage
		displayStage2(wi);

		// Check if we need to display the details panel
		if (wi == null)
		{
			rightPaneShown = false;
		}
		else if (wi instanceof VoiceMessagingWallItem || wi.isMissedCall() || wi instanceof MeetingWallItem)
		{
			rightPaneShown = true;
		}
		
		// Configure the display accordingly
		if (context.isPortraitMode())
		{
			// Portrait shows the stage alone, so the flags are forced to match that layout.
			setPanelLayout(false,  true,  false);
			stageShown = true;
			leftPaneShown = false;
			rightPaneShown = false;
		}
		
		else  // Landscape mode
		{
        	stageShown = true;
        	if (rightPaneShown)
        	{
            	// In landscape a HISTORY pane is reset to DEFAULT so the new item's details
            	// replace any IM log.
            	if (rightPaneContent == RightPaneContent.HISTORY)
        		{
            		rightPaneContent = RightPaneContent.DEFAULT;
        		}
            	displayDetails3(wi, false);
				setPanelLayout(true, true,  true);
        	}
        	else	// Remove details Panel
        	{
				setPanelLayout(true, true, false);
        	}
        }
	}
	

	/**
	 * Ask for the online status of a contact
	 */
	private void loadContactPresence(WallItem wi)
	{
		if (wi != null)
		{
			// Presence is requested only for one-participant items, using their first contact.
			// Null items are ignored.
			if (wi.isSingleParticipants())
			{
				OtcApplication.getContactMgr().getCollaborationPresence(wi.getContacts().get(0));
			}
		}
	}
	
		
	/* ****************************************************************************************************
	 * User multi selection management
	 ******************************************************************************************************/

	/* (non-Javadoc)
	 * @see com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener#getAllowedMsActions(java.util.List)
	 */
	@Override
	public List<Integer> getAllowedMsActions(List<IMultiSelectable> items)
	{
		List<Integer> actions = new ArrayList<Integer>();
		if (items.size() > 0)
		{
			// The action set is decided by the type of the first item only. An empty list yields
			// no actions.
			if (items.get(0) instanceof Contact)
			{
				actions.add(R.id.contact_action_im); 
				if (items.size() == 1)
				{
					// Putting contacts on stage is offered only for a single selected contact.
					actions.add(R.id.contact_action_stage);
				}
			}
			else if (items.get(0) instanceof Document)
			{
				if (!(selectedItem instanceof MeetingWallItem))
				{
					actions.add(R.id.ms_action_delete);
				}
				boolean isDownloadable = false;
				// Download is offered when at least one selected document is downloadable.
				for (IMultiSelectable item: items)
				{
					if (item instanceof Document)
						if (((Document)item).isDownloadable())
							isDownloadable = true;
				}
				if (isDownloadable)
				{
					actions.add(R.id.document_action_download);
				}
			}
			else if (items.get(0) instanceof HistoryDetailsEntryDataModel)
			{
				actions.add(R.id.ms_action_delete);
			}
		}
		return actions;
	}

	/* (non-Javadoc)
	 * @see com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener#getSelectableItemType(java.lang.Object)
	 */
	@Override
	public Class<?> getSelectableItemType(Object object)
	{
		if (object instanceof Contact)
		{
			return Contact.class;
		}
		else if (object instanceof Document)
		{
			return Document.class;
		}
		else if (object instanceof HistoryDetailsEntryDataModel )
		{
			return HistoryDetailsEntryDataModel.class;
		}
		else
		{
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener#isMultiSelectAllowed()
	 */
	@Override
	public boolean isMultiSelectAllowed()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener#hasActionsOnMultipleSelection(java.lang.Object)
	 */
	@Override
	public boolean hasActionsOnMultipleSelection(Object object)
	{
		// Only types known to getSelectableItemType have actions in multi-selection.
		if (getSelectableItemType(object) != null)
		{
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener#onMsActionClicked(java.util.List, int)
	 */
	@Override
	public void onMsActionClicked(List<IMultiSelectable> items, int actionId)
	{
		if (items != null && items.size() != 0)
		{
			if (context.getActivity() != null)
			{
				// /////////////////////////////////////////////////////////////////////
				// IMultiSelectable is a contact
				if (items.get(0) instanceof Contact)
				{
					// Only the first item was type-checked, so contacts are filtered again before
					// use.
					List<Contact> contacts = new ArrayList<Contact>();
					for (IMultiSelectable item : items)
					{
						if (item instanceof Contact)
						{
							contacts.add((Contact) item);
						}
					}
					switch (actionId)
					{
					case R.id.contact_action_stage:
						OLog.getLogger().info(TAG, "<From GUI> Put Contact on Stage");
						setStageWallItem(new StageWallItem(contacts));
						break;
					case R.id.contact_action_im:
						OLog.getLogger().info(TAG, "<From GUI> Start IM session");
						new ImSessionLauncher(context.getActivity(), contacts);
						break;
					default:
						OLog.getLogger().warn(TAG, "onMsActionClicked() unexpected actionId:" + actionId);
						break;
					}
				}
	
				// /////////////////////////////////////////////////////////////////////
				// IMultiSelectable is a document
				else if (items.get(0) instanceof Document)
				{
					OLog.getLogger().info(TAG, "<From GUI> Download document");
					DocumentUtil.downloadDocuments(context.getActivity(), items);
				}
				
				// /////////////////////////////////////////////////////////////////////
				// IMultiSelectable is a call log
				else if (items.get(0) instanceof HistoryDetailsEntryDataModel)
				{
					OLog.getLogger().verbose(TAG, "onMsActionClicked(HistoryDetailsEntryDataModel) : " +
							items.size() + " items;  action=" + actionId);
					switch (actionId)
					{
					case R.id.ms_action_delete:
						OLog.getLogger().info(TAG, "<From GUI> Delete log");
						// The only action we currently allow for these objects is to delete the log
						List<WallItem> logList = new ArrayList<WallItem>();
						for (IMultiSelectable item : items)
						{
							if (item instanceof HistoryDetailsEntryDataModel)
							{
								logList.add(((HistoryDetailsEntryDataModel)item).getWallItem());
							}
						}
						OtcApplication.getHistoryMgr().deletelogs(logList);
						break;
					default:
						OLog.getLogger().warn(TAG, "HistoryDetailsListener onMsActionClicked() unexpected actionId:" + actionId);
						break;
					}
				}

				stageShown = true;
			}
		}
	}
	

	
	/* (non-Javadoc)
	 * @see com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener#onMsItemClicked(com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable, boolean)
	 */
	@Override
	public boolean onMsItemClicked(IMultiSelectable item, boolean isTrash)
	{
		boolean handled = false;

		if (stageFragment != null)
		{
			if (context.getActivity() != null)
			{
				// ***************************************
				// Selected an empty object
				if (item == null)
				{
					// A null item clears the voicemail shown on the stage. handled stays false,
					// and the fallback below ignores null.
					stageFragment.onDetailsContactHistorySelected((VoiceMessagingWallItem)null);
				}
				
				// ***************************************
				// Selected a log object
				else if (item instanceof HistoryDetailsEntryDataModel)
				{
					WallItem wallItem = ((HistoryDetailsEntryDataModel) item).getWallItem();
					if (wallItem instanceof VoiceMessagingWallItem)
					{
						stageFragment.onDetailsContactHistorySelected((VoiceMessagingWallItem)wallItem);
						handled = true;
					}
					else
					{
						if (wallItem instanceof IMWallItem && isTrash)
						{
							OLog.getLogger().info(TAG, "<From GUI> Show IM call log content");
							OtcApplication.getOnScreenDisplayStateContext().onShowHideIMLog(wallItem);
							// If the IM is unseen, we need to acknowledge it
							OtcApplication.getHistoryMgr().acknowledgeIM(wallItem);
							handled = true;
						}
						else
						{
							stageFragment.onDetailsContactHistorySelected((VoiceMessagingWallItem)null);
							// Non-voicemail logs other than an IM opened with isTrash return false
							// at once, skipping the contact fallback below.
							return false;
						}
					}
				}
			}
		
		}

		// ***************************************
		// Put a selected contact on stage
		if (!handled)
		{
			if (item != null)
			{
				// Contacts go on stage even when there is no stage fragment or activity. Documents
				// are not handled and return false.
				if (item instanceof Contact)
				{
					List<Contact> contacts = new ArrayList<Contact>();
					contacts.add((Contact) item);
					setStageWallItem(new StageWallItem(contacts));
					handled = true;
				}
				else if (item instanceof Document)
				{
				}
			}
		}
		
		return handled;

	}
	

	
	/**
	 * The StageWallItem replaces the wall selection. In landscape, the wall choice is cleared
	 * because no wall row matches the stage content any more.
	 */
	private void setStageWallItem(WallItem wi)
	{
		// Configure the display
		selectedItem = wi;
		displayStage2(wi);
		
		if (context.isPortraitMode())
		{
			setPanelLayout(false,  true,  false);
			leftPaneShown = false;
		}
		else // Landscape mode
		{
			// Clear the selection in the wall
			wallFragment.clearChoices();
		}
	}
	
	

	
	/* ****************************************************************************************************
	 * Details panel management
	 ******************************************************************************************************/

	/* (non-Javadoc)
	 * @see com.lorrero.otc.gui.state_machine.OnScreenDisplayState#onDetailSelected(com.lorrero.otc.infra.data_model.WallItem)
	 */
	@Override
	public void onDetailSelected(WallItem wi)
	{
		// wi must not be null, since toString is called on it. A second call while details or the
		// log are open closes the pane.
		OLog.getLogger().verbose(TAG, "onDetailSelected(" + wi.toString() + ") [toggle]");

		// Toggle the right panel if it is already open with details contents
		if (rightPaneShown && (rightPaneContent == RightPaneContent.HISTORY || rightPaneContent == RightPaneContent.DEFAULT))
		{
			onHideRightPanel();
		}
		else
		{
			// Configure the display
			rightPaneContent = RightPaneContent.DEFAULT;
			context.updateSearchAndFavouritesIcons(false, false);
			displayDetails3(wi, false);

			if (context.isPortraitMode())
			{
				// In portrait, only the details pane is shown, replacing the stage.
				setPanelLayout(false,  false,  true);
				stageShown = false;
			}
			else
			{
				if (leftPaneShown)
				{
					setPanelLayout(true, true, true);
				}
				else
				{
					setPanelLayout(false, true, true);
				}
			}
		}		
	}
	

	/**
	 * Handle the pressing of the back button
	 */
	@Override
	public void onBackPressed()
	{
		// In landscape mode, if the left panel is hidden, show it again
		if (leftPaneShown == false && !context.isPortraitMode())
		{
            if (rightPaneShown)
            {
				setPanelLayout(true, true, true);

            }
            else
            {
				setPanelLayout(true, true, false);

            }
            leftPaneShown = true;
		}
		// If the right panel is shown, hide it
		else if (rightPaneShown)
        {
			// Remove the call log view from the right panel if it is currently
			// showing
        	if (rightPaneContent == RightPaneContent.HISTORY)
        	{
				rightPaneShown = false;
        		rightPaneContent = RightPaneContent.DEFAULT;
            	// displayDetails3 sets rightPaneShown back to true, so the pane stays open and
            	// switches from the IM log to the default details of the selected item.
            	displayDetails3(selectedItem, false); // Recover contact details if any were being displayed before
        	}
        	else
        	{
				if (leftPaneShown && !context.isPortraitMode())
				{
					setPanelLayout(true, true, false);
				}
				else
				{
					setPanelLayout(false, true, false);
				}

        		stageShown = true;
				rightPaneShown = false;
	
				// Remove the multi-selection action bar if it is being used.
				context.resetMultiSelection();
        	}
        }
		// Otherwise go back to the dashboard
        else
        {
			context.setState(new DashboardDisplayed(context));
        }
	}

	
	/**
	 * Handle a request to hide the left panel
	 */
	@Override
	public void onHideLeftPanel()
	{
		if (leftPaneShown)
		{
			if (context.getActivity() != null)
			{
				if (context.isPortraitMode())
				{
					setPanelLayout(false,  true,  false);
					stageShown = true;
				}
				else
				{
					if(rightPaneShown)
					{
		        		
						setPanelLayout(false,  true,  true);			}
					else
					{
						setPanelLayout(false,  true,  false);
					}
				}
			}
			
			// The flag changes even when there is no activity and no layout change.
			leftPaneShown = false;
		}
	}
	

	/**
	 * Handle the double tap on the stage
	 */
	@Override
	public void onShowLeftPanel()
	{
		if (!leftPaneShown)
		{
			if (context.getActivity() != null)
			{
				if (context.isPortraitMode())
				{
					// In portrait, showing the wall hides the stage and right pane.
					setPanelLayout(true,  false,  false);
					
					// The selected item must be shown highlighted, in blue color
					wallFragment.highlightSelectedItem(selectedItem);
				}
				else
				{
					if(rightPaneShown)
					{
						setPanelLayout(true,  true,  true);			}
					else
					{
						setPanelLayout(true,  true,  false);
					}
				}
			}
			
			leftPaneShown = true;
		}
	}
	

	/**
	 * Handle the hiding of the right panel
	 */
	@Override
	public void onHideRightPanel()
	{
		if (rightPaneShown)
		{
			if (context.getActivity() != null)
			{
				if (context.isPortraitMode())
				{
					setPanelLayout(false,  true,  false);
				}
				else
				{
					if (leftPaneShown)
					{
						setPanelLayout(true, true, false);
					}
					else
					{
						setPanelLayout(false, true, false);
					}
				}
				context.updateSearchAndFavouritesIcons(false, false);
			}
			
			// Remove the call log view from the right panel (if it is currently displayed)
			if (rightPaneContent==RightPaneContent.HISTORY)
			{
				OtcApplication.getActionBarMgr().setFields(AbAction.SET, 96);
				rightPaneContent = RightPaneContent.DEFAULT;
			}

			// Remove the multi-selection action bar if it is being used.
			context.resetMultiSelection();
			rightPaneShown = false;
		}
	}
	

	/**
	 * Does the same as onDetailSelected, except this method does not toggle view if already shown
	 */
	@Override
	public void onShowRightPanel()
	{
		if (!rightPaneShown)
		{
			if (context.getActivity() != null)
			{
				displayDetails3(selectedItem, false);
				// The weight is read after displayDetails3, which may change rightPaneContent. The
				// log view gets 0.32 and all other contents get 0.246.
				if (rightPaneContent == RightPaneContent.HISTORY)
				{
					context.getDisplayHandler().setRightPaneWeight(.32f);
				}
				else
				{
					context.getDisplayHandler().setRightPaneWeight(.246f);
				}
				if (context.isPortraitMode())
				{
					setPanelLayout(false,  false,  true);
					stageShown = false;
				}
				else
				{
					if (leftPaneShown)
					{
						setPanelLayout(true, true, true);
					}
					else
					{
						setPanelLayout(false, true, true);
					}
				}
			}
		}
	}

	
	/**
	 * Hide or show the room call log
	 * if rightPaneContent is set to RightPaneContent.HISTORY
	 */
	@Override
	public void onShowHideIMLog(WallItem wi)
	{
		if (context.getActivity() != null)
		{
			context.updateSearchAndFavouritesIcons(false, false);
			
			if (rightPaneShown && rightPaneContent == RightPaneContent.HISTORY)
			{
				rightPaneContent = RightPaneContent.DEFAULT;
				onHideRightPanel();
			}
			else
			{
				rightPaneShown = false;
				rightPaneContent = RightPaneContent.HISTORY;
				displayDetails3(wi, false);
			}
		}
	}
	


	/**
	 * Hide or show the details panel with search contacts contents
	 */
	@Override
	public void onShowHideSearchContacts()
	{
		if (context.getActivity() != null)
		{
			if (rightPaneShown && rightPaneContent == RightPaneContent.SEARCH)
			{
				rightPaneContent = RightPaneContent.DEFAULT;
				onHideRightPanel();
				context.updateSearchAndFavouritesIcons(false, false);
			}
			else
			{
				// Clearing rightPaneShown lets the guard in onShowRightPanel pass, so the pane is
				// shown with the new content.
				rightPaneShown = false;
				rightPaneContent = RightPaneContent.SEARCH;
				onShowRightPanel();
			}
		}
	}	
	
	
	/**
	 * Displays or hides the details panel with favourites contents
	 */
	@Override
	public void onShowHideFavourites()
	{
		if (context.getActivity() != null)
		{
			if (rightPaneShown && rightPaneContent == RightPaneContent.FAVOURITES)
			{
				rightPaneContent = RightPaneContent.DEFAULT;
				onHideRightPanel();
				context.updateSearchAndFavouritesIcons(false, false);
			}
			else
			{
				// Clearing rightPaneShown lets the guard in onShowRightPanel pass.
				rightPaneShown = false;
				rightPaneContent = RightPaneContent.FAVOURITES;
				onShowRightPanel();
			}
		}
	}
			
	
	/* ****************************************************************************************************
	 * State management
	 ******************************************************************************************************/

	/**
	 * Perform some tasks when exiting from the state.
	 */
	@Override
	public void onStateExit() 
	{
		super.onStateExit();
		context.resetMultiSelection();
		if (context.getActivity() != null)
		{
			// Remove the details fragments and stage fragment in order to redraw them when re-entering the state
			OLog.getLogger().verbose(TAG, "<u> onStateExit() removing all fragments from the fragment manager");
			FragmentManager fm = context.getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			if (stageFragment != null)
			{
				transaction.remove(stageFragment);
			}
			if (detailsContactFragment != null)
			{
				transaction.remove(detailsContactFragment);
			}
			if (detailsMeetingFragment != null)
			{
				transaction.remove(detailsMeetingFragment);
			}
			if (detailsConferenceFragment != null)
			{
				transaction.remove(detailsConferenceFragment);
			}
			if (historyLogFragment != null)
			{
				transaction.remove(historyLogFragment);
			}
			if (favouritesGridFragment != null)
			{
				transaction.remove(favouritesGridFragment);
			}
			if (favouritesListFragment != null)
			{
				transaction.remove(favouritesListFragment);
			}
			if (directorySearchFragment != null)
			{
				transaction.remove(directorySearchFragment);
			}
			transaction.commit();
		}
	}

	
	/**
	 * Redisplays the favourites in the current display mode (grid or list)
	 */
	@Override
	public void onToggleFavouritesDisplayMode(boolean asList)
	{
		//display the favorites only if the right pane content is about favorites
		if (context.getActivity() != null && rightPaneShown && rightPaneContent==RightPaneContent.FAVOURITES)
		{
			showFavourites4();
		}
	}
	

	/**
	 * Updates the wall and the details panel when the spinner state changes
	 */
	@Override
	public void onSpinnerStateChanged(int newState)
	{
		if (context.getActivity() != null)
		{
			if (wallFragment != null)
			{
				wallFragment.update();
			}
		}

		reselectWallItem();

		// Spinner states 1 and 2 reset the right pane to default details. Other states only
		// refresh a contact fragment already attached.
		if ((newState == 1) || (newState == 2))
		{
			rightPaneContent = RightPaneContent.DEFAULT;
			displayDetails3(selectedItem, false); // Recover contact details if any were being displayed before
			OtcApplication.getActionBarMgr().setFields(AbAction.ADD, 1);

		}
		
		else 
		{
			// If the right panel is showing a contact in the wall, update it
			if (rightPaneShown && detailsContactFragment != null
					&& detailsContactFragment.isAdded())
			{
				detailsContactFragment.update();
			}
		}
	}
	
	
	
	/**
	 * Sets up the wall, highlights the given item and sets the standard background
	 */
	private void prepareWall(WallItem wi)
	{
		ensureWallFragment();
		wallFragment.highlightSelectedItem(wi);
		context.setBackgroundColor();
	}
	
	
	private void ensureWallFragment()
	{
		// The flag is set even when there is no activity to attach the fragment to.
		leftPaneShown = true;

		if (context.getActivity() != null)
		{
			if (wallFragment == null)
			{
				wallFragment = new WallFragment();
			}

			// Check if the wall fragment is added
			context.getFragmentManager().executePendingTransactions();
			if (!wallFragment.isAdded())
			{
				// Replace other contents
				FragmentManager fragmentManager = context.getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.leftPane, wallFragment, WallFragment.class.toString());
				transaction.commit();
				context.setBackgroundColor();
			}
		}
	}
	
	
	@Override
	public void onWallUpdated()
	{
		if (context.getActivity() != null)
		{
			reselectWallItem();
		}
	}

	
	/**
	 * Keep the same wallitem selected if the wall was updated. If the same
	 * wallitem is not any more in the wall, select another one
	 */
	private void reselectWallItem()
	{
		if (context.getActivity() == null)
		{
			return;
		}
		// wallFragment must be non-null here; prepareWall recreates it only on the path where the
		// item is found.
		List<Object> wallList = wallFragment.getList();
		boolean foundList = wallList.contains(selectedItem);
		if (foundList)
		{
			prepareWall(selectedItem);
		}
		else 
		{
			// If selectedItem is a StageWallItem, then this is an item that we selected, but does
			// not exist on the wall
			if (selectedItem instanceof StageWallItem)
			{
				// setStageWallItem puts a StageWallItem on stage that never appears in the wall
				// list. Returning here keeps it selected across wall updates instead of replacing
				// it with a wall entry.
				return;
			}
			Date d1 = null;
			WallItem foundWallItem = null;
			// For a past item with one participant, the first past item on the wall with an equal
			// single contact takes over the selection. The date search below runs only if none
			// matches.
			if (selectedItem instanceof PastWallItem)
			{
				if (selectedItem.isSingleParticipants())
				{
					Contact c1 = selectedItem.getContacts().get(0);
					// Check if a peer contact is present on the wall to select
					for (Object wallObject : wallList)
					{
						if (wallObject instanceof PastWallItem)
						{
							WallItem candidate = (WallItem)wallObject;
							if (candidate.isSingleParticipants())
							{
								Contact c2 = candidate.getContacts().get(0);
								if (c2.equals(c1))
								{
									foundWallItem = candidate;
									break;
								}
							}
						}
					}
				}
			}
			if (foundWallItem == null)
			{
				// If there is no previously selected item, use the current date as a reference
				if (selectedItem == null)
				{
					d1 = new Date();
				}
				else
				{
					// Get the date of the receiving message
					d1 = selectedItem.getBeginDate();
				}
				// Loop over all the received message until finding one whose
				// date is just before
				for (Object wallObject : wallList)
				{
					if (wallObject instanceof WallItem
							&& !(wallObject instanceof Conversation))
					{
						foundWallItem = (WallItem) wallObject;
						Date d2 = foundWallItem.getBeginDate();
						// This picks the first non-conversation item dated before the reference.
						// If none is earlier, the loop ends on the last such item in the list. For
						// a list ordered 10:00, 9:00, 8:00, a reference of 9:30 picks 9:00 and a
						// reference of 7:00 picks 8:00. An empty wall leaves foundWallItem null.
						if (d2.compareTo(d1) < 0)
						{
							break;
						}
					}
				}
			}
			
			// foundWallItem can be null if the wall has no suitable item
			onWallEntrySelected(foundWallItem);
		}
	}
	
	
	/* ****************************************************************************************************
	 * Rebuild the state when the state was kept in memory when navigating between applications
	 ******************************************************************************************************/
	
	@Override
    public void rebuildState()
	{
		boolean rebuildState = true;
		prepareWall(selectedItem);
		boolean leftPane;
		boolean middlePane;
		boolean rightPane;
		
		// Right panel
		if (rightPaneShown)
		{
			displayStage2(selectedItem);
			displayDetails3(selectedItem, rebuildState);
			if (context.isPortraitMode())
			{
				leftPane = false;
				middlePane = false;
				rightPane = true;
				
				setPanelLayout(leftPane,  middlePane,  rightPane);
				
				leftPaneShown = false;
				stageShown = false;
			}
			else
			{
				leftPane = true;
				middlePane = true;
				rightPane = true;

				setPanelLayout(leftPane,  middlePane,  rightPane);

				leftPaneShown = true;
				stageShown = true;
			}
		}
		
		// The right panel was not shown but the center panel
		// was (because the user was showing the stage
		else if (stageShown)
		{
			displayStage2(selectedItem);
			if (context.isPortraitMode())
			{
				leftPane = false;
				middlePane = true;
				rightPane = false;

				setPanelLayout(leftPane, middlePane, rightPane);

				leftPaneShown = false;
			}
			else
			{
				leftPane = true;
				middlePane = true;
				rightPane = false;

				setPanelLayout(leftPane, middlePane, rightPane);

				leftPaneShown = true;
			}
		}
		
		// Left panel was shown
		else
		{
			if (context.isPortraitMode())
			{	
				leftPane = true;
				middlePane = false;
				rightPane = false;

				setPanelLayout(leftPane, middlePane, rightPane);

				leftPaneShown = true;
				stageShown = false;
			}
			else
			{
				displayStage2(selectedItem);
				leftPane = true;
				middlePane = true;
				rightPane = false;

				setPanelLayout(leftPane, middlePane, rightPane);

				leftPaneShown = true;
				stageShown = true;
			}
		}
		
		// Update the search and favorites action buttons
		context.updateSearchAndFavouritesIcons(rightPaneShown && rightPaneContent == RightPaneContent.SEARCH, 
				rightPaneShown && rightPaneContent == RightPaneContent.FAVOURITES);
	}

	
	/* ****************************************************************************************************
	 * Dashboard entries selection.
	 ******************************************************************************************************/
	
	@Override
	public void onWallScrollToNowRequested()
	{
		// The wall is scrolled before the state switches to the dashboard with spinner state 0.
		wallFragment.scrollToNow();
		context.setState(new DashboardDisplayed(context, 0));
	}
	

	public WallFragment getWallFragment()
	{
		return wallFragment;
	}
	

	void selectWallItem(WallItem item)
	{
		if (item != null)
		{
			onWallEntrySelected(item);
		}
	}

	
	/* ****************************************************************************************************
	 * Selection of dashboard entries
	 ******************************************************************************************************/
	@Override
	public void onAllCallsSelected(WallItem selectedItem)
	{
		// Nothing happens if the spinner is already in state 0.
		if (context.getSpinnerState() != 0)
		{
			context.setState(new DashboardDisplayed(context, 0));
		}
	}

	@Override
	public void onMissedCallsSelected(WallItem selectedItem)
	{
		this.selectedItem = selectedItem;
		// A null item goes back to the dashboard. Otherwise the spinner switches and the right
		// pane is forced open for the item.
		if (this.selectedItem == null)
		{
			context.setState(new DashboardDisplayed(context, 3));
		}
		else if (context.getSpinnerState() != 3)
		{
			context.setSpinnerState(3);
			// Clearing the wall fragment makes ensureWallFragment build a new one for the new
			// spinner state. If the spinner already matches, only selectedItem changes and nothing
			// is redisplayed.
			wallFragment = null;
			rightPaneShown = true;
			onWallEntrySelected(this.selectedItem);
		}
	}

	

	@Override
	public void onMeetingsSelected(WallItem selectedItem)
	{
		this.selectedItem = selectedItem;
		if (this.selectedItem == null)
		{
			context.setState(new DashboardDisplayed(context, 1));
		}
		else
		{
			// Only execute the following code if the spinner state changes
			if (context.getSpinnerState() != 1)
			{
				context.setSpinnerState(1);
				wallFragment = null;
				rightPaneShown = true;
				onWallEntrySelected(this.selectedItem);
			}
		}
	}
	
	
	@Override
	public void onVoiceMessagesSelected(WallItem selectedItem)
	{
		this.selectedItem = selectedItem;
		if (this.selectedItem == null)
		{
			context.setState(new DashboardDisplayed(context, 2));
		}
		else
		{
			if (context.getSpinnerState() != 2)
			{
				context.setSpinnerState(2);
				wallFragment = null;
				rightPaneShown = true;
				onWallEntrySelected(this.selectedItem);
			}
		}
	}
	
	
	
	@Override
	public void onInstantMessagesSelected(WallItem selectedItem)
	{
		this.selectedItem = selectedItem;
		if (this.selectedItem == null)
		{
			context.setState(new DashboardDisplayed(context, 4));
		}
		else
		{
			if (context.getSpinnerState() != 4)
			{
				context.setSpinnerState(4);
				wallFragment = null;
				rightPaneShown = true;
				onWallEntrySelected(this.selectedItem);
			}
		}
	}
	
	
	/**
	 * Selection of a routing profile produces a state change to show the routing profile screen
	 */
	@Override
	public void onRoutingProfileSelected(RoutingProfile rp, RoutingProfileDetailsFragment.RoutingProfileAction action)
	{
		// Switch to the settings state and forward the selection
		SettingsDisplayed ds = new SettingsDisplayed(context);
		// The new state is set before the selection is forwarded, so it handles the selection
		// after it has been entered.
		context.setState(ds);
		ds.onRoutingProfileSelected(rp, action);
	}
	
	
	/**
	 * Copy the whole IM content into the clipboard of the device
	 */
	@Override
	public void onCopyIMToClipboard()
	{
		if (historyLogFragment != null && rightPaneContent == RightPaneContent.HISTORY)
		{
	        List<IMHistoryLog> historyList = historyLogFragment.getIMHistoryLogs();
		
			StringBuilder history = new StringBuilder();
			for (IMHistoryLog entry : historyList)
			{
				// Each entry becomes "05/03 14:07 - <sender>", then the message on its own line,
				// then a blank line. Nothing is copied unless the log view is open.
				history.append(entry.getTime().format("%d/%m %H:%M"));
				history.append(" - ");
				history.append(entry.getSender().getDisplayName());
				history.append("\n");
				history.append(entry.getLog());
				history.append("\n\n");
			}
			final ClipboardManager clipboard = (ClipboardManager) context.getActivity().getSystemService(
					Context.CLIPBOARD_SERVICE);

			ClipData clip = ClipData.newPlainText(context.getActivity().getString(R.string.pref_im),
					history.toString());

			clipboard.setPrimaryClip(clip);

			Toast.makeText(context.getActivity(), context.getActivity().getString(R.string.export_chat_success), Toast.LENGTH_SHORT).show();

		}
	}
	
	/* ****************************************************************************************************
	 * Other UI management
	 ******************************************************************************************************/
	@Override
	public void onLandscapeMode()
	{
		onOrientationChanged2();
	}
	
	
	@Override
	public void onPortraitMode()
	{
		onOrientationChanged2();
	}
	
	/* ****************************************************************************************************
	 * Common function used when changing orientation to reposition fragments into the proper panes
	 ******************************************************************************************************/

	void onOrientationChanged2()
	{
		OLog.getLogger().verbose(TAG, "onOrientationChanged()");
		// Rebind all the fragments related to VIEWS in this state
		FragmentManager fm = context.getFragmentManager();
		// These tags must equal the ones passed to every replace call (the class toString).
		// Otherwise findFragmentByTag returns null and the field loses the fragment the manager
		// still holds.
		wallFragment = (WallFragment) fm.findFragmentByTag(WallFragment.class.toString());
		stageFragment = (StageFragment) fm.findFragmentByTag(StageFragment.class.toString());
		detailsContactFragment = (DetailsContactFragment) fm.findFragmentByTag(DetailsContactFragment.class.toString());
		detailsConferenceFragment = (DetailsConferenceFragment) fm.findFragmentByTag(DetailsConferenceFragment.class.toString());
		detailsMeetingFragment = (DetailsMeetingFragment) fm.findFragmentByTag(DetailsMeetingFragment.class.toString());
		favouritesGridFragment = (FavouritesGridFragment) fm.findFragmentByTag(FavouritesGridFragment.class.toString());
		favouritesListFragment = (FavouritesListFragment) fm.findFragmentByTag(FavouritesListFragment.class.toString());
		historyLogFragment = (HistoryLogListFragment) fm.findFragmentByTag(HistoryLogListFragment.class.toString());
		directorySearchFragment = (DirectorySearchFragment) fm.findFragmentByTag(DirectorySearchFragment.class.toString());

		rebuildState();
		OtcApplication.getActionBarMgr().updateMeetingButtonState();
		
	}
	
	
	/**
	 * Display a contact or group of contacts in the stage fragment
	 */
	private void displayStage2(WallItem item)
	{
        if (context.getActivity() == null)
        {
    		OLog.getLogger().verbose(TAG, "<lc> displayStage() : no action because context.getActivity() is null");
        	return;
        }
		// Avoid creating it again if it already exists
		if (stageFragment == null)
		{
    		OLog.getLogger().verbose(TAG, "<lc> displayStage() : stageFragment is null; instantiate a new one");
			stageFragment = new StageFragment();
		}
    	// The content is set before the fragment is attached, so a newly added stage starts with
    	// this item.
    	stageFragment.setContent(item);
		loadContactPresence(item);
		
		context.getFragmentManager().executePendingTransactions();
        if (!stageFragment.isAdded())
    	{
    		FragmentManager fragmentManager = context.getFragmentManager();
    		FragmentTransaction transaction = fragmentManager.beginTransaction();
    		transaction.replace(R.id.centerPane, stageFragment, StageFragment.class.toString());
        	transaction.commit();		
    	}
	}
	

	/**
	 * Displays details of various types in the right pane, according to rightPaneContent.
	 * If rebuildState is true, a previous search query is reloaded.
	 */
	private void displayDetails3(WallItem item, boolean rebuildState)
	{
		// The flag is set even with no activity and without touching the layout; callers apply
		// setPanelLayout themselves. DOCUMENTS and PARTICIPANTS display nothing, and a null item
		// in DEFAULT displays nothing.
		rightPaneShown = true;
		OtcApplication.getActionBarMgr().setFields(AbAction.SET, 96);
		if (context.getActivity() != null)
		{
			OLog.getLogger().verbose(TAG, "displayDetails() rightPaneContent=" + rightPaneContent.toString());
			switch (rightPaneContent)
			{
			case HISTORY: // Log view
				displayHistory(item);
				OtcApplication.getActionBarMgr().setFields(AbAction.SET, 576);
				break;
			case SEARCH:
				// Display the contacts searched if they exist
				showSearch4(rebuildState, item);
				break;
			case FAVOURITES: // Favourites
				showFavourites4();
				break;
			case DOCUMENTS:
				OLog.getLogger().warn(TAG, "displayDetails() called w/ document");
				break;
			case PARTICIPANTS:
				OLog.getLogger().warn(TAG, "displayDetails() called w/ participants");
				break;
			case DEFAULT:
			default:
				if(item!=null)
				{
					if (item instanceof MeetingWallItem)
					{
						displayMeetingDetails(item);
					}
					else
					{
						displayContactDetails2(item);
					}
				}
			}
		}
	}
	
	/**
	 * Show details concerning a particular meeting in the right pane
	 */
	private void displayMeetingDetails(WallItem item)
	{
		// Avoid creating it again if it already exists
		if (detailsMeetingFragment == null)
		{
			detailsMeetingFragment = new DetailsMeetingFragment();
		}
		detailsMeetingFragment.setContent((MeetingWallItem) item);
		context.getFragmentManager().executePendingTransactions();
		if (!detailsMeetingFragment.isAdded())
		{
			FragmentManager fm = context.getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.rightPane, detailsMeetingFragment, DetailsMeetingFragment.class.toString());
			transaction.commit();
		}
	}

	
	
	/**
	 * Displays the history log fragment
	 */
	private void displayHistory(WallItem item)
	{
		// Items that are not IM leave the right pane unchanged. rightPaneContent is still whatever
		// the caller set.
		if (item != null)
		{
			// Show the log of an IM item
			if (item instanceof IMWallItem)
			{
				rightPaneContent= RightPaneContent.HISTORY;
				// Avoid creating it again if it already exists
				if (context.getActivity() != null)
				{
					if (historyLogFragment == null)
					{
						historyLogFragment = new HistoryLogListFragment();
					}
					historyLogFragment.update((IMWallItem) item);
					context.getFragmentManager().executePendingTransactions();
					if (!historyLogFragment.isAdded())
					{
						FragmentManager fm = context.getFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						transaction.replace(R.id.rightPane, historyLogFragment, HistoryLogListFragment.class.toString());
						transaction.commit();
					}
				}
			}
		}
	}
	
	
	/**
	 * Switch state into the Meeting edition state.
	 */
	@Override
	public void onMeetingEdition(MeetingWallItem meetingWallItem)
	{
		if (context.getActivity() != null)
		{
			context.setState(new MeetingEditionDisplayed(context, meetingWallItem));
		}
	}
	

	/**
	 * Display a contact in the detailsContactsFragment
	 */
	private void displayContactDetails2(WallItem item)
	{
		if (context.getActivity() != null)
		{
			if (item.isSingleParticipants())
			{
				// Avoid creating it again if it already exists
				if (detailsContactFragment == null)
				{
					OLog.getLogger().verbose(TAG, "<u> displayContactDetails() create new detailsContactFragment:" +detailsContactFragment);
					detailsContactFragment = new DetailsContactFragment();
					// The listener is set only when the fragment is created, and reused instances
					// keep it.
					detailsContactFragment.setMsListener(this);
				}
				else
				{
					OLog.getLogger().verbose(TAG, "<u> displayContactDetails() reuse existing detailsContactFragment:" +detailsContactFragment);
				}
				
				// Send the selected item to the fragment
				if (item.getContacts().isEmpty())
				{
					OLog.getLogger().warn(TAG, "<u> displayDetails() warning : wallItem has no contacts: " + item.toString());
				}
				else
				{
					OLog.getLogger().verbose(TAG, "<u> displayContactDetails() ... calling setContact()");
					detailsContactFragment.setContact(item.getContacts().get(0));
				}

				context.getFragmentManager().executePendingTransactions();
				if (!detailsContactFragment.isAdded())
				{
					OLog.getLogger().verbose(TAG, "<u> displayContactDetails() detailsContactFragment not yet added; call fragmentmanager");
					FragmentManager fm = context.getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
	    			transaction.replace(R.id.rightPane, detailsContactFragment, DetailsContactFragment.class.toString());
					// commit throws IllegalStateException once the activity has saved its state.
					// The failure is only logged, and the pane keeps its old content.
					try
					{
		    			transaction.commit();
					}
	    			catch(Exception e)
	    			{
	    				OLog.getLogger().warn(TAG, "displayContactDetails() replace right pane detailsContactFragment failed " + e.toString());
	    			}
					OLog.getLogger().verbose(TAG, "<u> displayContactDetails() after calling Fragmentmanager,detailsContactFragment detailsContactFragment.getView()) returns:" + detailsContactFragment.getView());
				}
				OLog.getLogger().verbose(TAG, "details contact fragment is: " + (detailsContactFragment.isHidden()?"":"not") + " hidden, " 
						+ (detailsContactFragment.isVisible()?"":"not") + " visible.");

			}
			
			else
			{
				if (detailsConferenceFragment == null)
				{
					detailsConferenceFragment = new DetailsConferenceFragment();
				}
				// Send the selected item to the fragment if it exists
				if (item.getContacts().isEmpty())
				{
					OLog.getLogger().warn(TAG, "displayDetails() warning : wallItem has no contacts: " + item.toString());
				}
				else
				{
					detailsConferenceFragment.update(item);

					context.getFragmentManager().executePendingTransactions();
					if (!detailsConferenceFragment.isAdded())
					{
						FragmentManager fm = context.getFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						transaction.replace(R.id.rightPane, detailsConferenceFragment, DetailsConferenceFragment.class.toString());
						transaction.commit();
					}
				}
			}
		}
	}
	
	
	/**
	 * Displays the favourites users as a grid or a list
	 */
	private void showFavourites4()
	{
		rightPaneContent = RightPaneContent.FAVOURITES;
		
		if (context.isDisplayFavouritesAsGrid())
		{
			if (favouritesGridFragment == null)
			{
				favouritesGridFragment = new FavouritesGridFragment();
			}

			// Check if the fragment is already added
			context.getFragmentManager().executePendingTransactions();
			if (!favouritesGridFragment.isAdded())
			{
				FragmentManager fm = context.getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.rightPane, favouritesGridFragment, FavouritesGridFragment.class.toString());
				OLog.getLogger().verbose(TAG, "showFavourites() < commit FragmentTransaction: replace(R.id.rightPane, new FavouritesGridFragment()");
				transaction.commit();
			}
		}
		else
		{
			if (favouritesListFragment == null)
			{
				favouritesListFragment = new FavouritesListFragment();
			}

			// Check if the fragment is already added
			context.getFragmentManager().executePendingTransactions();
			if (!favouritesListFragment.isAdded())
			{
				FragmentManager fm = context.getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.rightPane, favouritesListFragment, FavouritesListFragment.class.toString());
				OLog.getLogger().verbose(TAG, "showFavourites() < commit FragmentTransaction: replace(R.id.rightPane, new FavouritesListFragment()");
				transaction.commit();
			}
		}
		// Update the action bar icons
		context.updateSearchAndFavouritesIcons(false, true);
	}


	
	
	/**
	 * Displays the directory search in the right pane
	 * 
	 * @param rebuildState reload the previous query made
	 * @param item 
	 */
	private void showSearch4(boolean rebuildState, WallItem item)
	{
		rightPaneContent = RightPaneContent.SEARCH;
		
		if (directorySearchFragment == null)
		{
			directorySearchFragment = new DirectorySearchFragment();
		}

		// Check if the fragment is already added
		context.getFragmentManager().executePendingTransactions();
		if (!directorySearchFragment.isAdded())
		{
			// Remove other elements if necessary
			FragmentManager fm = context.getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.rightPane, directorySearchFragment, DirectorySearchFragment.class.toString());

			// Load the keyboard of the search fragment
			directorySearchFragment.loadKeyboard();

			// reload previous query made
			if (rebuildState)
			{
				ContactMgr contactMgr = OtcApplication.getContactMgr();
				directorySearchFragment.fillQuery(contactMgr.getQuery(), contactMgr.getSearchResults(), contactMgr.getSearchType());
			}
			
			OLog.getLogger().verbose(TAG, "< commit FragmentTransaction: replace(R.id.rightPane, new DirectorySearchFragment()");
			transaction.commit();
		}
		else
		{
			OLog.getLogger().verbose(TAG, "showSearch() < no fragment replacement because rebuildState is false and contactsContainsSearch is already true");
		}
		
		// Unselect the previously selected item
		if (item != null)
		{
			directorySearchFragment.unselectItem();
		}
		// Update the action bar icons
		context.updateSearchAndFavouritesIcons(true, false);
	}
	

	/**
	 * Action bar field 1 follows the left pane: it is added when the pane is visible and removed
	 * when it is hidden.
	 */
	private void setPanelLayout(boolean left, boolean center, boolean right)
	{
		if(left)
		{
			OtcApplication.getActionBarMgr().setFields(AbAction.ADD, 1);
		}
		else
		{
			OtcApplication.getActionBarMgr().setFields(AbAction.REMOVE, 1);
		}
		context.getDisplayHandler().setVisibility(left, center, right);
	}

}
