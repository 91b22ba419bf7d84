/*
 * Runs the state-pattern context for the main screen, holding one current OnScreenDisplayState and
 * forwarding each UI, login, wall, meeting and multi-select event to it, sometimes after hiding
 * the soft keyboard first. The constructor enters Init before any activity exists. onPortraitMode
 * and onLandscapeMode bind a MainActivity, which builds a DisplayHandler from the panes layout and
 * reloads the favourites grid preference. onMainActivityPause unbinds it again. The context also
 * keeps the values that states and managers share: the multi-select adapter, the favourites grid
 * flag, the portrait flag and the spinner state, which it pushes to the action bar and wall
 * managers.
 */
package com.lorrero.otc.gui.state_machine;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewFlipper;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.animation.DisplayHandler;
import com.lorrero.otc.gui.animation.ThreePanesContainerLayout;
import com.lorrero.otc.gui.animation.ThreePanesDisplayHandler;
import com.lorrero.otc.gui.animation.ViewFlipperDisplayHandler;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.gui.me_area.RoutingProfileDetailsFragment;
import com.lorrero.otc.gui.stage.VmPlayer;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.Init;
import com.lorrero.otc.gui.state_machine.states.SettingsDisplayed;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.List;

/**
 * OnScreenDisplayStateContext is the context of the stateful object OnScreenDisplayState:
 * it is mandatory to implement the state pattern
 */
public class OnScreenDisplayStateContext implements IMultiSelectListener {

	/** The current state */
	OnScreenDisplayState currentState;
	/**
	 * Built from the runtime class, so a subclass logs under its own simple name.
	 */
	private final String TAG = "<GUI STATE MACHINE> " + this.getClass().getSimpleName();
	private final CallIdentifiers callIdentifiers = null;
	/** MAIN Activity*/	
	MainActivity activity;
	/** The fragment manager used to transact */
	FragmentManager fragmentManager;
	/** Wake lock */
	private PowerManager.WakeLock wakeLock;
    /** Tells if the device is currently running on portrait mode */
    boolean portraitMode;
	/** The multi-select adapter to control*/
	private MultiSelectAdapter multiSelectAdapter;

	/**
	 * Stays true until bindActivity reads the stored preference or setDisplayFavouritesAsGrid
	 * overrides it.
	 */
	private boolean favouritesAsGrid = true;

	/** Current display handler */
    private DisplayHandler displayHandler;

	private final boolean showHeaderFlag = false;
	
	private final boolean showFooterFlag = false;
	/**
	 * Starts at 0; setSpinnerState compares each new value with it to decide whether the managers
	 * must be updated.
	 */
	private int spinnerState = 0;

	/**
	 * Sets and stores the reference to the adapter to be controlled by this. 
	 * If a new adapter is set while the current one has a current multi-selection, the selection is reset.
	 * If the same adapter passed again, nothing is done.
	 * 
	 * @param adapter adapter
	 */
	public void setMsAdapter(MultiSelectAdapter adapter) {
		// This compares references, not equals. The old adapter's selection is reset before it is
		// replaced, and passing null resets and then drops the current adapter.
		if (adapter != multiSelectAdapter) {
			resetMultiSelection();
			OLog.getLogger().verbose(TAG, "setMsAdapter("+adapter+")");
			multiSelectAdapter = adapter;
		}else {
			OLog.getLogger().verbose(TAG, "setMsAdapter("+adapter+") : no effect: adapter is the same");
		}
	}

	/**
	 * Cancels the current multi-select if an adapter has been set.
	 */
	public void resetMultiSelection() {
		if (multiSelectAdapter != null) {
			OLog.getLogger().verbose(TAG, "resetMultiSelection() ["+multiSelectAdapter+"]");
			multiSelectAdapter.reset();
		}
	}

	/**
	 * Set the current state and execute the entry action
	 * @param state
	 */
	public void setState(OnScreenDisplayState state) {
		// The state must be non-null: getClass() would throw here before the old state is exited
		// or replaced.
		OLog.getLogger().verbose(TAG, "<lc> setState("+state.getClass().getSimpleName()+")");
		
		// Null only on the first call, from the constructor, so Init gets an entry action but no
		// prior exit.
		if (currentState != null) {
			currentState.onStateExit();
		}
		currentState = state;
		// Runs after currentState is assigned because setBackgroundColor checks the new state's
		// type, and before onStateEnter so the entry action sees the updated colour.
		setBackgroundColor();
		currentState.onStateEnter();
	}


	/**
	 * Create state machine and set initial state.
	 */
	public OnScreenDisplayStateContext() {
		// No activity or display handler is bound yet, so setBackgroundColor does nothing for the
		// initial Init state.
		setState(new Init(this)); // default
	}

	public void onStart() {
		currentState.onStart();
	}
	
	public void onStop() {
		currentState.onStop();		
	}
	
	public void onExit() {
		currentState.onExit();
	}
	public void onSignOut() {
		currentState.onSignOut();
	}

	public void onLoginRequest() {
		currentState.onLoginRequest();
	}
	
	public void onLoginFailed(String username, String token, String message) {
		currentState.onLoginFailed(username, token, message);
	}


	public void onShowConnection() {
		currentState.onShowConnection();
	}


	public void onWallEntrySelected(WallItem wallItem) {
        // The keyboard is hidden before the state reacts, so a soft keyboard opened in one pane
        // does not cover the item being shown.
        hideKeyboard();
        currentState.onWallEntrySelected(wallItem);
	}
	public void onImReceived(Conversation conv) {
		currentState.onImReceived(conv);
	}

	public void onDetailSelected(WallItem selectedItem) {
		currentState.onDetailSelected(selectedItem);
	}

	public void onBackPressed() {
		currentState.onBackPressed();
	}

	public void onAllCallsSelected(WallItem wallItem) {
		currentState.onAllCallsSelected(wallItem);
	}

	public void onCommunicationDelete(Conversation commToDelete, Conversation upperComm) {
		currentState.onCommunicationDelete(commToDelete, upperComm);
	}

	public void onMissedCallsSelected(WallItem wallItem) {
		currentState.onMissedCallsSelected(wallItem);
	}

	public void onMeetingsSelected(WallItem wallItem) {
		currentState.onMeetingsSelected(wallItem);
	}

	public void onVoiceMessagesSelected(WallItem wallItem) {
		currentState.onVoiceMessagesSelected(wallItem);
	}

	public void onInstantMessagesSelected(WallItem wallItem) {
		currentState.onInstantMessagesSelected(wallItem);
	}

    /**
     * Binding comes first so the state's orientation handler sees the new fragment manager and
     * display handler. If a pane is missing, NullViewException skips both the flag and the state
     * call.
     */
    public void onPortraitMode(final MainActivity activity) throws NullViewException {
        bindActivity(activity);
        portraitMode = true;
        currentState.onPortraitMode();
    }

    public void onLandscapeMode(final MainActivity activity) throws NullViewException {
        bindActivity(activity);
        portraitMode = false;
        currentState.onLandscapeMode();
    }

	public void onMainActivityFocusGained() {
        // The handler is null until an activity has been bound through an orientation event.
        if (displayHandler != null) {
            displayHandler.initialize();
        }else {
            OLog.getLogger().warn(TAG, "onMainActivityFocusGained():displayHandler is null");
        }

		currentState.onMainActivityFocusGained();
	}

	public void onMainActivityPause() {
        try {
            // Unbinding clears the activity reference before the state's pause handler runs, so
            // getActivity() returns null inside it. The null path of bindActivity throws nothing,
            // and the catch exists only for the declared exception.
            bindActivity(null);
            currentState.onMainActivityPause();
        } catch (NullViewException e) {
            e.printStackTrace();
        }
	}

    public void onHideLeftPanel() {
        currentState.onHideLeftPanel();
    }

    public void onShowLeftPanel() {
        currentState.onShowLeftPanel();
    }


	public void onHideRightPanel() {
		hideKeyboard();
		currentState.onHideRightPanel();
	}

	public void onShowRightPanel() {
		currentState.onShowRightPanel();
	}

	/**
	 * Every IMultiSelectListener query is answered by the current state, so selectable types and
	 * allowed actions change with each state transition.
	 */
	@Override
	public Class<?> getSelectableItemType(Object item) {
		return (currentState.getSelectableItemType(item));
	}

	@Override
	public boolean isMultiSelectAllowed() {
		return (currentState.isMultiSelectAllowed());
	}

	@Override
	public boolean hasActionsOnMultipleSelection(Object item) {
		return (currentState.hasActionsOnMultipleSelection(item));
	}

	@Override
	public List<Integer> getAllowedMsActions(List<IMultiSelectable> listOfItems) {
		return (currentState.getAllowedMsActions(listOfItems));
	}

	@Override
	public void onMsActionClicked(List<IMultiSelectable> selectedItems, int actionId) {
        // The keyboard is hidden before the chosen action runs on the selected items.
        hideKeyboard();
		currentState.onMsActionClicked(selectedItems, actionId);
	}

	@Override
	public boolean onMsItemClicked(IMultiSelectable clicked, boolean isLongPress) {
		return (currentState.onMsItemClicked(clicked, isLongPress));
	}

	public void onShowHideSearchContacts() {
		hideKeyboard();
		currentState.onShowHideSearchContacts();
	}
	
	public void onShowHideFavourites() {
		hideKeyboard();
		currentState.onShowHideFavourites();		
	}


    /**
     * The flag is stored and pushed to the action bar first, so the state sees the new value
     * through isDisplayFavouritesAsGrid.
     */
    public void onToggleFavouritesDisplayMode(boolean isGrid) {
        setDisplayFavouritesAsGrid(isGrid);

        currentState.onToggleFavouritesDisplayMode(isGrid);
    }

	public void onWallUpdated() {
		currentState.onWallUpdated();

	}

	public void onWallItemRemoved() {
		currentState.onWallItemRemoved();
	}

	public void onActionButtonPressed() {
		currentState.onActionButtonPressed();
	}

    public void onRoutingProfileSelected(RoutingProfile routingProfile, RoutingProfileDetailsFragment.RoutingProfileAction routingProfileAction) {
        currentState.onRoutingProfileSelected(routingProfile, routingProfileAction);
    }

    public void onMeetingEdition(MeetingWallItem meeting) {
        currentState.onMeetingEdition(meeting);
    }

    /**
     * This forwards to the state's onUserPresenceSelected, whose name differs from this method's.
     */
    public void onUserRoutingPresenceSelected() {
        currentState.onUserPresenceSelected();
    }
 
    public void onUserChangePhotoSelected() {
        currentState.onUserChangePhotoSelected();
    }

    public void onUserInfoSelected() {
        currentState.onUserInfoSelected();
    }

    public void onUserConfigureVoiceMailSelected() {
        currentState.onUserConfigureVoiceMailSelected();
    }

    /**
     * Forwards the selected phone number to the current state.
     */
    public void onPhoneNumberSelected(final String phoneNumber) {
        currentState.onPhoneNumberSelected(phoneNumber);
    }

	/**
	 * Set only when an activity is bound, and not cleared on unbind, so after a pause it still
	 * returns the last activity's manager.
	 */
	public FragmentManager getFragmentManager() {
		return (fragmentManager);
	}

	/**
	 * Null before the first orientation event and after onMainActivityPause.
	 */
	public MainActivity getActivity() {
		return (activity);
	}

	/**
	 * Does nothing without a bound activity or a focused view. HIDE_NOT_ALWAYS leaves the keyboard
	 * up if it was opened with SHOW_FORCED.
	 */
	public void hideKeyboard() {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);

			View v = activity.getCurrentFocus();

			if (v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

    public DisplayHandler getDisplayHandler() {
        return(displayHandler);
    }

    public boolean isPortraitMode() {
        return(portraitMode);
    }

    public void onWallScrollToNowRequested()  {
        currentState.onWallScrollToNowRequested();
    }
    /**
     * A null activity unbinds and a non-null one rebuilds the display handler. Both paths store
     * the argument in the activity field first.
     */
    private void bindActivity(final MainActivity activity) throws NullViewException {
        this.activity = activity;

        if (this.activity == null) { // unbind activity: invalidate the display handler, release the player unless playing
            // The existing handler is invalidated but kept, so getDisplayHandler still returns it
            // while no activity is bound.
            displayHandler.invalidate();

            // A voice message that is playing keeps playing across the pause; in any other player
            // state its resources are released.
            if (OtcApplication.getVmPlayer().getState() != VmPlayer.VmPlayerState.PLAYING) {
                OtcApplication.getVmPlayer().release();
            }
        }else {
            fragmentManager = activity.getFragmentManager();
            View container = activity.findViewById(R.id.panesContainer);
            View leftPane = activity.findViewById(R.id.leftPane);
            View centerPane = activity.findViewById(R.id.centerPane);
            View rightPane = activity.findViewById(R.id.rightPane);
            View titleBar = activity.findViewById(R.id.titleBar);

            // Only the three panes are required, and the title bar may be null. The activity and
            // fragment manager are already stored when this throws.
            if ((leftPane == null) || (centerPane == null) || (rightPane == null)) {
                throw new NullViewException(this.getClass().getName());
            }

            // A ThreePanesContainerLayout gets a handler that controls all three panes and calls
            // back into this context. Any other non-null container is cast to ViewFlipper, and a
            // different view type raises ClassCastException.
            if (container instanceof ThreePanesContainerLayout) {
                displayHandler = new ThreePanesDisplayHandler((ThreePanesContainerLayout) container, leftPane, centerPane, rightPane, titleBar,this);
            } else { // must be a view flipper
                displayHandler = new ViewFlipperDisplayHandler((ViewFlipper) container, titleBar);
            }
            // read stored preference setting : list or grid for favorites
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
            // The preference is a string: a missing value or "0" means grid, and any other value
            // means list. For example, "1" sets favouritesAsGrid to false.
            favouritesAsGrid = sp.getString("pref_favorites_list_grid", "0").equals("0");
            OLog.getLogger().verbose(TAG, "read preferences : pref_favorites_list_grid="+favouritesAsGrid);

            // The flag is pushed to the action bar manager, and its visibility is reapplied on
            // every bind.
            OtcApplication.getActionBarMgr().setDisplayFavouritesAsGrid(favouritesAsGrid);
            OtcApplication.getActionBarMgr().applyVisibility();
        }
    }

    /**
     * SettingsDisplayed gets White and every other state gets BackgroundColorInactive. Nothing
     * happens until both a display handler and an activity are available.
     */
    public void setBackgroundColor() {
        if (getDisplayHandler() != null && getActivity() != null) {
            if(currentState instanceof SettingsDisplayed) {
                getDisplayHandler().setBackgroundColor(getActivity().getResources().getColor(R.color.White));
            }
            else {
                getDisplayHandler().setBackgroundColor(getActivity().getResources().getColor(R.color.BackgroundColorInactive));
            }
        }
    }

    /**
     * Picks a photo in this order: a meeting's owner, then the item's first contact, then the
     * signed-in user for a Conversation that has no contacts. A Conversation with contacts takes
     * the contact branch. If nothing is found, the default avatar is decoded, which needs a bound
     * activity.
     */
    private Bitmap resolvePhoto(WallItem wallItem) {
        Bitmap photo = null;

        if (wallItem instanceof MeetingWallItem) {
            if (((MeetingWallItem)wallItem).getOwner() != null) {
                photo = ((MeetingWallItem)wallItem).getOwner().getBigPhoto();
            }
        }else if (!wallItem.getContacts().isEmpty()) {
            Contact aContact = (Contact) wallItem.getContacts().get(0);

            if (aContact != null) {
                photo = aContact.getBigPhoto();
            }
        }else if (wallItem instanceof Conversation) {
            photo = OtcApplication.getInstance().getUser_2().getBigPhoto();		// WhoAmI
        }

        if (photo == null) {
            photo = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.big_avatar0);
        }
        return(photo);
    }
    
	public void onLogoutSuccess(String user, String error) {
		currentState.onLogoutSuccess(user, error);
	}

	public void onShowIM(Conversation conversation) {
		currentState.onShowIM(conversation);
	}
	
	public void onShowHideIM(Conversation conversation){
		currentState.onShowHideIM(conversation);
	}
	
	public void onShowHidePresentation(Conversation conversation) {
		currentState.onShowHidePresentation(conversation);
	}

	public void onShowHideParticipantsList(Conversation conversation) {
		currentState.onShowHideParticipantsList(conversation);
	}

	public void onShowHideIMLog(WallItem item) {
		currentState.onShowHideIMLog(item);
	}

	public void onShowHideFullScreenPresentation() {
		currentState.onShowHideFullScreenPresentation();
	}

	/**
	 * Answered by the current state, so the value can change on any transition.
	 */
	public boolean isFullScreenPresentation() {
		return(currentState.isFullScreenPresentation());
	}



	public boolean isDisplayFavouritesAsGrid() {
		return favouritesAsGrid;
	}

	/**
	 * Only the local flag and the action bar change here; the state is told only through
	 * onToggleFavouritesDisplayMode.
	 */
	public void setDisplayFavouritesAsGrid(boolean asGrid) {
		this.favouritesAsGrid = asGrid;
        OtcApplication.getActionBarMgr().setDisplayFavouritesAsGrid(this.favouritesAsGrid);
	}

	public OnScreenDisplayState getCurrentState() {
		return(currentState);
	}

	public void updateSearchAndFavouritesIcons(boolean showSearch, boolean showFavorite) {
        OtcApplication.getActionBarMgr().updateSearchAndFavouritesIcons(showSearch, showFavorite);
	}

	/** Returns the actual spinner state */
	public int getSpinnerState() {
		return(spinnerState);
	}

	/**
	 * Sets the spinner state.
	 *
	 * @param state the spinner state
	 */
	public void setSpinnerState(int state) {
        // The meeting button is refreshed on every call, including when the value is unchanged.
        OtcApplication.getActionBarMgr().updateMeetingButtonState();

		// The state is notified in both branches; only the manager updates are skipped for an
		// unchanged value. With spinnerState 2, setSpinnerState(2) only notifies the state, while
		// setSpinnerState(3) stores 3, updates the action bar and wall managers, then notifies.
		if (spinnerState == state) {
			OLog.getLogger().verbose(TAG, "setSpinnerState("+state+") unchanged => no action");
			currentState.onSpinnerStateChanged(state);
		}else {
			OLog.getLogger().verbose(TAG, "setSpinnerState("+state+") : change from "+spinnerState+" to "+state);
			spinnerState = state;
            OtcApplication.getActionBarMgr().setSpinnerState(state);
            OtcApplication.getWallMgr().setSpinnerState(state);
			currentState.onSpinnerStateChanged(state);
		}
	}

	public void onForceLogin() {
	}

	public void onForceReconnect() {
		currentState.onForceReconnect();
	}

	public void onLoginSuccess() {
		currentState.onLoginSuccess();
	}

    public void onCredentialsXmlLoaded(final String xmlString) {
		currentState.onCredentialsXmlLoaded(xmlString);
	}

	public void showHideScrollbarProgress(boolean isVisible) {
		currentState.showHideScrollbarProgress(isVisible);
	}

	public void onQrCodeRequest() {
		currentState.onQrCodeRequest();
	}

    public void onSupervisionStateSelected() {
        currentState.onSupervisionStateSelected();
    }

    public void onManagerAssistantSelected() {
        currentState.onManagerAssistantSelected();
    }
    public void onMeetingUpdate(MeetingWallItem wallItem) {
        currentState.onMeetingUpdate(wallItem);
    }

    public void cancelMeetingEdition() {
        currentState.cancelMeetingEdition();
    }

    public void applyMeetingEdition() {
        currentState.applyMeetingEdition();
    }

    /**
     * Delegated to the current state, so the result depends on which state is active.
     */
    public MeetingWallItem getMeetingInEdition() {
        return(currentState.getMeetingInEdition());
    }

	public void onCopyIMToClipboard() {
		currentState.onCopyIMToClipboard();
	}

}
