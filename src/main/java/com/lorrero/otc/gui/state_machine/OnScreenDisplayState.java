/*
 * Defines the abstract base for the states of the GUI display state machine, plus the
 * RightPaneContent enum of what the right pane can show. Each state holds the shared
 * OnScreenDisplayStateContext and moves the machine by passing a new state to context.setState, as
 * onExit and onSignOut do to reach LogoutDisplayed. Building any state makes the context's display
 * handler, when there is one, skip its next animation and allow swiping again. The query methods
 * and the IMultiSelectListener methods return neutral defaults: false, null or an empty list.
 * extractContact is a helper for subclasses that finds the contact behind a wall item.
 */
package com.lorrero.otc.gui.state_machine;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.animation.DisplayHandler;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.me_area.RoutingProfileDetailsFragment;
import com.lorrero.otc.gui.state_machine.states.LogoutDisplayed;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the states of the on-screen display state machine.
 * 
 * Every event handler has a default implementation that only logs that the event
 * has no effect in the current state; concrete states override the events they handle.
 */
public abstract class OnScreenDisplayState implements IMultiSelectListener {
	
	/**
	 * Log tag holding the runtime subclass name, set once in the constructor.
	 */
	protected final String TAG;

	/**
	 * Kinds of content the right pane can show; toString gives each constant's description, so
	 * SEARCH prints as "contact search".
	 */
	public enum RightPaneContent {
		DEFAULT("default panel"),
		FAVOURITES("favourites list"),
		SEARCH("contact search"),
		DOCUMENTS("shared documents list"),
		HISTORY("IM and history logs"),
		PARTICIPANTS("participants of the conversation");
		// Note: add new elements here if a new type of content can be displayed in the right pane
		
		private String name;
		private RightPaneContent(String name) {
			this.name = name;
		}
		@Override
    	public String toString() {
			return name;
		}
	}

	// At initialization time, the context used by the state machine is provided
	protected OnScreenDisplayStateContext context; 

	/**
	 * Every state built on the same context shares it, and each state changes the current state
	 * through it.
	 */
	public OnScreenDisplayState(OnScreenDisplayStateContext context) {
		this.context = context;
		// getClass() returns the concrete subclass, so a LogoutDisplayed state logs under "<GUI
		// STATE MACHINE> LogoutDisplayed".
		this.TAG = "<GUI STATE MACHINE> "+OnScreenDisplayState.this.getClass().getSimpleName();

		// On initialization of a new state, skip the next animation and re-enable swiping
		DisplayHandler aDh = this.context.getDisplayHandler();
		// When the context has no display handler, the animation and swipe settings are left as
		// they are.
		if (aDh != null) {
			OLog.getLogger().verbose(TAG, "OnScreenDisplayState() skipNextAnimation");
			aDh.skipNextAnimation();
			aDh.setSwipeDisabled(false);
		}
	}

	public void onStart() {
		OLog.getLogger().verbose(TAG, "onStart() : no effect in this state");
	}

	/**
	 * Logout at any time.
	 */
	public void onExit() {
		OLog.getLogger().verbose(TAG, "<c> onExit()");
		//    state <-- LogoutDisplayed 
		OtcApplication.getSipMgr().unRegisterUser();
		OtcApplication.getConnectionMgr().logout();
		OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(0);
		OtcApplication.getInstance().stopService();
		context.setState(new LogoutDisplayed(context, true));
		// Runs only after setState, so the LogoutDisplayed transition is made before the
		// application is ended.
		OtcApplication.getInstance().killApplication();
	}

	public void onSignOut() {
		OLog.getLogger().verbose(TAG, "<c> onSignOut()");
		//    state <-- LogoutDisplayed
		OtcApplication.getConnectionMgr().logout();
		OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(0);
		OtcApplication.getSipMgr().unRegisterUser();
		OtcApplication.getSipMgr().clearConfiguration();
		context.setState(new LogoutDisplayed(context, false));
	}

	public void onLoginRequest() {
		OLog.getLogger().verbose(TAG, "onLoginRequest() : no effect in this state");
	}

	public void onLoginFailed(String trace, String error, String message) {
		OLog.getLogger().verbose(TAG, "onLoginFailed() : no effect in this state");
	}

	public void onShowConnection() {
		OLog.getLogger().verbose(TAG, "onShowConnection() : no effect in this state");
	}

	public void onWallEntrySelected(WallItem wallItem) {
		OLog.getLogger().verbose(TAG, "onWallEntrySelected() : no effect in this state");
	}

	public void onUserPresenceSelected(){
		OLog.getLogger().verbose(TAG, "onUserPresenceSelected() : no effect in this state");
	}

	public void onUserChangePhotoSelected(){
		OLog.getLogger().verbose(TAG, "onUserChangePhotoSelected() : no effect in this state");
	}

	public void onUserConfigureVoiceMailSelected(){
		OLog.getLogger().verbose(TAG, "onUserConfigureVoiceMailSelected() : no effect in this state");
	}

	public void onDetailSelected(WallItem wallItem) {
		OLog.getLogger().verbose(TAG, "onDetailSelected() : no effect in this state");
	}

	public void onBackPressed() {
		OLog.getLogger().verbose(TAG, "onBackPressed() : no effect in this state");
	}

	public void onStop() {
		OLog.getLogger().verbose(TAG, "onStop() : no effect in this state");
	}

	public void onAllCallsSelected(WallItem wallItem) {
		OLog.getLogger().verbose(TAG, "onAllCallsSelected() : no effect in this state");
	}

	public void onCommunicationDelete(Conversation communicationInProgress,
			Conversation foregroundIM) {
		OLog.getLogger().verbose(TAG, "onCommunicationDelete() : no effect in this state");
	}


	public void onMissedCallsSelected(WallItem wallItem) {
		OLog.getLogger().verbose(TAG, "onMissedCallsSelected() : no effect in this state");
	}

	public void onMeetingsSelected(WallItem wallItem) {
		OLog.getLogger().verbose(TAG, "onMeetingsSelected() : no effect in this state");
	}

	public void onUserInfoSelected(){
		OLog.getLogger().verbose(TAG, "onUserInfoSelected() : no effect in this state");
	}

	public void onVoiceMessagesSelected(WallItem wallItem) {
		OLog.getLogger().verbose(TAG, "onVoiceMessagesSelected() : no effect in this state");
	}

	public void onInstantMessagesSelected(WallItem wallItem) {
		OLog.getLogger().verbose(TAG, "onInstantMessagesSelected() : no effect in this state");
	}	

	public void onPortraitMode() {
		OLog.getLogger().verbose(TAG, "onPortraitMode() : no effect in this state");
	}
	
	public void onLandscapeMode() {
		OLog.getLogger().verbose(TAG, "onLandscapeMode() : no effect in this state");
	}	
	
	public void onHideLeftPanel() {
		OLog.getLogger().verbose(TAG, "onHideLeftPanel() : no effect in this state");
	}
	
	public void onShowLeftPanel() {
		OLog.getLogger().verbose(TAG, "onShowLeftPanel() : no effect in this state");
	}
	
	public void onHideRightPanel() {
		OLog.getLogger().verbose(TAG, "onHideRightPanel() : no effect in this state");
	}
	
	public void onShowRightPanel() {
		OLog.getLogger().verbose(TAG, "onShowRightPanel() : no effect in this state");
	}
	
	public void onShowHideSearchContacts() {
		OLog.getLogger().verbose(TAG, "onShowSearchContacts() : no effect in this state");
	}

	public void onShowHideFavourites() {
		OLog.getLogger().verbose(TAG, "onShowFavourites() : no effect in this state");
	}
	
	public void onRoutingProfileSelected(RoutingProfile routingProfile, RoutingProfileDetailsFragment.RoutingProfileAction action){
		OLog.getLogger().verbose(TAG, "onRoutingProfileSelected() : no effect in this state");
	}

	public void onImReceived(Conversation newCommunication) {
		OLog.getLogger().verbose(TAG, "onImReceived() : no effect in this state");
	}

	public void onShowIM(Conversation imForegroundMeeting) {
		OLog.getLogger().verbose(TAG, "onShowHideIM() : no effect in this state");
	}	
	
	public void onShowHideIM(Conversation imForegroundMeeting) {
		OLog.getLogger().verbose(TAG, "onShowHideIM() : no effect in this state");
	}
	
	public void onShowHidePresentation(Conversation presForegroundMeeting) {
		OLog.getLogger().verbose(TAG, "onShowHidePresentation() : no effect in this state");
	}
	
	public void onShowHideParticipantsList(Conversation meetingForeground) {
		OLog.getLogger().verbose(TAG, "onShowHideParticipantsList() : no effect in this state");
	}
	
	public void onShowHideIMLog(WallItem wallItemIM) {
		OLog.getLogger().verbose(TAG, "onShowHideIMLog() : no effect in this state");
	}
	
	public void onShowHideFullScreenPresentation() {
		OLog.getLogger().verbose(TAG, "onShowFullScreenPresentation() : no effect in this state");
	}
	
	/**
	 * Default false, so callers see no full-screen presentation unless a state overrides this.
	 */
	public boolean isFullScreenPresentation() {
		OLog.getLogger().verbose(TAG, "isFullScreenPresentation() : no effect in this state");
		return false;
	}

	public void onSpinnerStateChanged(int spinnerState) {
		OLog.getLogger().verbose(TAG, "onSpinnerStateChanged() : no effect in this state");
	}

	public void showHideScrollbarProgress(boolean isPositioning) {
		OLog.getLogger().verbose(TAG, "showHideScrollbarProgress() : no effect in this state");
	}


	public void onWallUpdated() {
		OLog.getLogger().verbose(TAG, "onWallUpdated() : no effect in this state");
	}


	public void onWallItemRemoved() {
		OLog.getLogger().verbose(TAG, "onWallItemRemoved() : no effect in this state");
	}
	
	public void onActionButtonPressed() {
		OLog.getLogger().verbose(TAG, "onActionButtonPressed() : no effect in this state");
	}

	public void onQrCodeRequest() {
		OLog.getLogger().verbose(TAG, "onQrCodeRequest() : no effect in this state");
	}
	
	public void onCopyIMToClipboard() {
		OLog.getLogger().verbose(TAG, "onCopyIMToClipboard() : no effect in this state");
	}

	// utilities
	// contact linked to a wall item
	Contact extractContact(WallItem wallItem) {
		// Returns null for a null item and for any item that is not a call, voice messaging or
		// meeting item.
		Contact contact = null;
		if (wallItem != null) {
			if (wallItem instanceof CallWallItem || wallItem instanceof VoiceMessagingWallItem) {
				// first contact of the entry
				contact = wallItem.getContacts().get(0);
			} else if (wallItem instanceof MeetingWallItem) {
				// the meeting owner is a contact
				contact = ((MeetingWallItem)wallItem).getOwner(); 
			}
		}
		return contact;
	}

	//--------------------------------
	// implementation of IMultiSelectListener
	
	@Override
	public Class<?> getSelectableItemType(Object arg0) {
		OLog.getLogger().verbose(TAG, "getSelectableItemType() : no result in this state");
		// Null means no selectable item type in this state, and callers must handle that.
		return null;
	}

	@Override
	public boolean isMultiSelectAllowed() {
		OLog.getLogger().verbose(TAG, "isMultiSelectAllowed() : no effect in this state");
		// Multi-select is off unless a state overrides this.
		return false;
	}
	
	@Override
	public boolean hasActionsOnMultipleSelection(Object arg0) {
		OLog.getLogger().verbose(TAG, "hasActionsOnMultipleSelection() : no effect in this state");
		return false;
	}

	@Override
	public List<Integer> getAllowedMsActions(List<IMultiSelectable> arg0) {
		OLog.getLogger().verbose(TAG, "getAllowedMsActions() : no effect in this state");
		// Returns a new empty list rather than null, so callers can iterate the result without a
		// null check.
		return new ArrayList<Integer>();
	}

	@Override
	public void onMsActionClicked(List<IMultiSelectable> arg0, int arg1) {
		OLog.getLogger().verbose(TAG, "onMsActionClicked() : no effect in this state");
	}

	@Override
	public boolean onMsItemClicked(IMultiSelectable arg0, boolean arg1) {
		OLog.getLogger().verbose(TAG, "onMsItemClicked() : no effect in this state");
		return false;
	}

	public void onLogoutSuccess(String cause, String comment) {
		OLog.getLogger().verbose(TAG, "onLogoutSucces() : no effect in this state");
	}
	
	public void onCredentialsXmlLoaded(String xml) {
		OLog.getLogger().verbose(TAG, "onQrCodeLoaded(() : no effect in this state");
	}

	public void onSupervisionStateSelected() {
		OLog.getLogger().verbose(TAG, "onSupervisionStateSelected(() : no effect in this state");
	}

	public void onManagerAssistantSelected() {
		OLog.getLogger().verbose(TAG, "onManagerAssistantSelected() : no effect in this state");
	}

	// Default implementation can be overriden to perform specific processing 
	// depending of the state
	public void onStateEnter() {
	}

	public void onStateExit() {
		OLog.getLogger().verbose(TAG, "onStateExit() : no effect in this state");
	}

	public void onPhoneNumberSelected(String phoneNumber) {
		OLog.getLogger().verbose(TAG, "onPhoneNumberSelected() : no effect in this state");
	}

	public RightPaneContent getRightPaneContent() {
		OLog.getLogger().verbose(TAG, "getRightPaneContent() : no result in this state");
		// Null when the state reports no right-pane content.
		return null;
	}

	public void onMainActivityFocusGained() {
		OLog.getLogger().verbose(TAG, "onMainActivityFocusGained() : no result in this state");
	}

	public void rebuildState() {
		OLog.getLogger().verbose(TAG, "onOrientationChanged() : no effect in this state");
	}

	public void onWallScrollToNowRequested() {
		OLog.getLogger().verbose(TAG, "onScrollWallToNowRequested() : no effect in this state");
	}

	public void onToggleFavouritesDisplayMode(boolean mChecked) {
		OLog.getLogger().verbose(TAG, "onToggleFavouritesDisplayMode() : no effect in this state");
	}

	public void onMeetingEdition(MeetingWallItem meetingInEdition) {
		OLog.getLogger().verbose(TAG, "onMeetingEdition() : no effect in this state");
	}

	public void onMeetingUpdate(MeetingWallItem meetingUpdate) {
		OLog.getLogger().verbose(TAG, "onMeetingUpdate() : no effect in this state");
	}

	public void cancelMeetingEdition() {
		OLog.getLogger().verbose(TAG, "cancelMeetingEdition() : no effect in this state");
	}

	public void applyMeetingEdition() {
		OLog.getLogger().verbose(TAG, "applyMeetingEdition() : no effect in this state");
	}

	public void onMainActivityPause() {
		OLog.getLogger().verbose(TAG, "onMainActivityPause() : no effect in this state");
	}
    
	public MeetingWallItem getMeetingInEdition() {
		OLog.getLogger().verbose(TAG, "getMeetingInEdition() : no effect in this state");
		// Null means no meeting is being edited in this state.
		return null;
	}


	public void onForceReconnect() {
		OLog.getLogger().verbose(TAG, "<c> onForceReconnect()");
		// Delegates to the connection manager's loginIfNotDone; every state that does not override
		// this shares the same behaviour.
		OtcApplication.getConnectionMgr().loginIfNotDone();
	}

	/**
	 * A callback that takes no arguments, separate from the ConnectionMgr observer's
	 * onLoginSuccess(boolean).
	 */
	public void onLoginSuccess() {
		OLog.getLogger().verbose(TAG, "onLoginSuccess() : no effect in this state");
	}	
}
