/*
 * Edits one meeting, with the wall in the left pane and a tabbed meeting edition fragment in the
 * center pane; a right pane opens only for the participants tab. Three flags record which panes
 * should show. setPanelVisibility writes them and pushes them to the display handler and the
 * action bar. rebuildState replays them after rotation and collapses to a single pane in portrait.
 * applyMeetingEdition copies the fragment's edits, validates them and sends the meeting to the
 * meeting manager. cancelMeetingEdition asks for confirmation, drops the draft and returns to the
 * stage state with the same wall fragment.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.actionbar.AbAction;
import com.lorrero.otc.gui.meeting_edition.MeetingEditionFragment;
import com.lorrero.otc.gui.meeting_edition.MeetingEditionTabFragment;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.gui.wall.WallFragment;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.Calendar;
import java.util.Locale;

/**
 * MeetingEditionDisplayed GUI state
 */
public class MeetingEditionDisplayed extends OnScreenDisplayState {

    /**
     * Passed on to StageDisplayed and ConversationDisplayed when leaving, and not removed in
     * onStateExit.
     */
    private WallFragment              wallFragment;         //The wall
    private MeetingEditionTabFragment tabFragment;          //The meeting edition content
    /**
     * The meeting being edited. Incoming wall selections and onMeetingUpdate replace it, and the
     * tab fragment and wall highlight are fed from it.
     */
    private MeetingWallItem           meetingWallItem;      //The meeting item selected
    /**
     * These flags hold the last visibility requested. showWallFragment, displayTabContent and the
     * portrait branches of onShowLeftPanel and onShowRightPanel change a flag without calling
     * setPanelVisibility, so a flag can differ from the screen until the next setPanelVisibility
     * or rebuildState.
     */
    boolean leftPanelVisible        = false;
    boolean tabContentVisible       = false;
    boolean rightPanelVisible       = false;

    public MeetingEditionDisplayed( OnScreenDisplayStateContext context, MeetingWallItem wallItem ) {
        super( context );
        meetingWallItem = wallItem;

        // Initial layout is the center pane only in portrait, and wall plus center in landscape.
        if ( context.isPortraitMode() ) {
            setPanelVisibility( false, true, false );
        }
        else {
            setPanelVisibility( true, true, false );
        }
        OtcApplication.getActionBarMgr().setFields(AbAction.SET, 128);
        OtcApplication.getActionBarMgr().updateMeetingButtonState();
        // meetingWallItem already equals wallItem, so for a meeting this takes the else branch of
        // onWallEntrySelected. That shows the wall and the settings tab without leaving the state.
        onWallEntrySelected( wallItem );
    }

    /***** Orientation Events *****/
    @Override
    public void onPortraitMode() {
        restoreFragments();
    }

    @Override
    public void onLandscapeMode() {
        restoreFragments();
    }

    /**
     * Restore the wall and meeting tab fragments
     */
    private void restoreFragments() {
        OLog.getLogger().verbose( TAG, "onOrientationChanged()" );
        FragmentManager fm = context.getFragmentManager();
        // These lookups find fragments the system recreated after rotation by their class-name
        // tags. Null results make rebuildState create a new tab fragment and showWallFragment a
        // new wall.
        wallFragment = (WallFragment) fm.findFragmentByTag( WallFragment.class.toString() );
        tabFragment = (MeetingEditionTabFragment)fm.findFragmentByTag(MeetingEditionTabFragment.class.toString());
        rebuildState();
    }

    @Override
    public void onActionButtonPressed() {
        // Only the settings tab saves data on the action button; other tabs ignore it.
        if ( tabFragment.getContentType() == MeetingEditionTabFragment.MeetingEditionContent.SETTINGS ) {
            tabFragment.updateSettingMeetingData();
        }
    }

    /**
     * Rebuild dashboard pane state (called when switching orientation for example)
     */
    @Override
    public void rebuildState() {
        // The wall is shown first, which also sets leftPanelVisible to true, so in landscape the
        // wall always comes back after a rebuild.
        showWallFragment();
        if ( context.getActivity() != null ) {
            if ( tabFragment == null ) {
                tabFragment = new MeetingEditionTabFragment();
            }
            // Content is set before adding, so a recreated fragment shows the current meeting.
            tabFragment.setContent(meetingWallItem);

            //Make sure all pending fragment transactions have been executed
            context.getFragmentManager().executePendingTransactions();

            if( !tabFragment.isAdded() ) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.centerPane, tabFragment, MeetingEditionTabFragment.class.toString());
                ft.commit();
            }

            // Portrait shows a single pane, choosing right over center over the wall. For example,
            // with the right flag set after rotation, only the right pane appears.
            if ( context.isPortraitMode() ) {
                if( rightPanelVisible ) {
                    setPanelVisibility( false, false, true );
                }
                else if( tabContentVisible ) {
                    setPanelVisibility( false, true, false );
                }
                else {
                    setPanelVisibility( true, false, false );
                }
            }
            else {
                setPanelVisibility( leftPanelVisible, tabContentVisible, rightPanelVisible );
            }

            if (context.getActivity() != null)
				OtcApplication.getActionBarMgr().init( context.getActivity() );

			OtcApplication.getActionBarMgr().setFields( AbAction.SET, 128);
			// The action bar follows the tab currently shown, which may have been changed before
			// rotation.
			OtcApplication.getActionBarMgr().setMeetingEditionContent(tabFragment.getContentType() ) ;
        }
    }

    /**
     * Set the visibility of the three panels of the dashboard. Implications on fragment status
     * (visible/invisible) is expected when visibility changes for the involved panel.
     * @param left     visibility of the left pane (wall)
     * @param center   visibility of the center pane (interaction)
     * @param right    visibility of the right pane (details)
     */
    private void setPanelVisibility( boolean left, boolean center, boolean right ) {

        // The flags are stored before the screen changes, so later calls and rebuilds start from
        // this request.
        leftPanelVisible    = left;
        tabContentVisible   = center;
        rightPanelVisible   = right;

        // The same action bar field is added or removed in step with the wall pane.
        if( left ) {
            OtcApplication.getActionBarMgr().setFields(AbAction.ADD, 1);
        }
        else {
            OtcApplication.getActionBarMgr().setFields( AbAction.REMOVE, 1);
        }
        context.getDisplayHandler().setVisibility( left, center, right );
    }

    /**
     * Back button click action
     */
    @Override
    public void onBackPressed() {

        // Portrait Back steps down one level per press. Right pane goes to the center. A
        // non-settings tab goes to the settings tab. Settings goes to the wall. The wall goes to
        // the dashboard.
        if (context.isPortraitMode()) {
            if (tabFragment != null) {
                tabFragment.hideSearchView();
            }
            if(rightPanelVisible) {
                setPanelVisibility(false, true, false);
            }
            else if(tabContentVisible) {
                // displayTabContent always selects the settings tab, so a second Back from there
                // reaches the wall.
                if (tabFragment.getContentType() != MeetingEditionTabFragment.MeetingEditionContent.SETTINGS) {
                    displayTabContent();
                }
                else {
                    setPanelVisibility(true, false, false);
                }
            }
            else {
                context.setState(new DashboardDisplayed(context));
            }
        }
        else {
            // In landscape, Back closes the right pane first, then returns a non-settings tab to
            // settings, and from settings asks to cancel the edition.
            if (rightPanelVisible) {
                if (tabFragment != null) {
                    tabFragment.hideSearchView();
                }
                setPanelVisibility(true, true, false);
            } else if (tabFragment.getContentType() != MeetingEditionTabFragment.MeetingEditionContent.SETTINGS) {
                displayTabContent();
            }
            else {
                cancelMeetingEdition();
            }
        }
    }

    @Override
    public void cancelMeetingEdition() {
        //Ask user confirmation (cancel)
        AlertDialog.Builder builder = new OtcAlertDialog.Builder( context.getActivity() );
        // Yes removes the request from the meetings under creation and deletes the meeting locally
        // if it was never valid, then shows the stage with the same wall fragment. No leaves
        // everything unchanged.
        builder.setMessage(R.string.meeting_creation_confirmation_exit)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        OLog.getLogger().info( TAG, "<From GUI> Cancel meeting edition" );
                        //Remove local meeting we were creating
                        OtcApplication.getMeetingMgr().deleteFromMeetingsUnderCreation( meetingWallItem.getMeetingItem().getRequestId() );
                        //if meeting is not yet confirmed then delete it locally
                        if(!meetingWallItem.getMeetingItem().isValid()){
                            OtcApplication.getMeetingMgr().deleteLocalMeeting(meetingWallItem.getMeetingItem());
                        }
                        //back to stage
                        context.setState( new StageDisplayed(context, meetingWallItem, wallFragment) );
                    }
                })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Create the meeting following the creation process done
     */
    @Override
    public void applyMeetingEdition() {

        // The fragment's edits are copied into the meeting item before the checks, so the checks
        // run on what the user entered. The checks run in order and only the first failure is
        // reported: a weekly meeting with no day and an empty subject shows only the no-day error.
        tabFragment.updateMeetingData();

        //Last controls before editing
        if ( meetingWallItem.getType() != MeetingItem.MeetingType.RESERVATIONLESS &&
             meetingWallItem.getMeetingItem().getDuration() == 0L ) {
            // Reservationless meetings skip the zero-duration check; any other type with duration
            // 0 is rejected here.
            showErrorResource(R.string.meeting_edition_error_null_duration);
        } else if ( meetingWallItem.getMeetingItem().getEndDate().before( Calendar.getInstance( Locale.getDefault() ) )) {
            showErrorResource(R.string.meeting_edition_error_end_date_in_past);
        } else if ( meetingWallItem.getMeetingItem().getEndDate().before( meetingWallItem.getMeetingItem().getStartDate() )) {
            showErrorResource(R.string.meeting_edition_error_end_date_before_start);
        } else if ( meetingWallItem.getMeetingItem().isMaxDurationExceeded() ) {
            String size = meetingWallItem.getMeetingItem().getMaxDateConferenceString();
            // The maximum-duration text from the meeting item fills the placeholder in the
            // resource string.
            showErrorText( String.format( context.getActivity().getString( R.string.meeting_edition_error_end_date_exceeds_maximum), size ));
        } else if ( meetingWallItem.getMeetingItem().isWeekly() && !meetingWallItem.getMeetingItem().getRecurrence().isValidWeekly() ) {
            showErrorResource(R.string.meeting_edition_error_no_day_selected);
        } else if ( meetingWallItem.getMeetingItem().getSubject().equals( "" )) {
            showErrorResource(R.string.meeting_edition_error_no_subject);
        } else {
            //Apply modification and close fragment and go back to dashboard
            OtcApplication.getMeetingMgr().createUpdateMeeting( meetingWallItem.getMeetingItem() );
            // The meeting is sent for creation or update first, then dropped from the
            // under-creation list, before the state returns to the dashboard.
            OtcApplication.getMeetingMgr().deleteFromMeetingsUnderCreation( meetingWallItem.getMeetingItem().getRequestId() );
            context.setState( new DashboardDisplayed( context ));
        }
    }

    /**
     * Shows a one-button dialog whose button only dismisses it, leaving the user in edition to fix
     * the field.
     */
    private void showErrorResource(int resource) {
        AlertDialog.Builder builder = new OtcAlertDialog.Builder( context.getActivity() );

        builder.setMessage( resource )
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
        builder.show();
    }

    /**
     * Same as showErrorResource, for text already formatted by the caller.
     */
    private void showErrorText(String text) {
        AlertDialog.Builder builder = new OtcAlertDialog.Builder( context.getActivity() );

        builder.setMessage( text )
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
        builder.show();
    }

    /********************************** HOME life-cycle callbacks **************************************/
    @Override
    public void onStateEnter() {
        // The action bar is bound to the activity each time the state is entered.
        if (context.getActivity() != null) {
			OtcApplication.getActionBarMgr().init( context.getActivity() );
        }
    }

    /**
     * On MeetingEdition GUI state exit operations
     */
    @Override
    public void onStateExit() {
        // Here the base exit runs before the tab fragment is removed. The wall fragment stays,
        // since it is handed to the next state.
        super.onStateExit();
        if ( context.getActivity() != null ) {
            final FragmentTransaction ft = context.getFragmentManager().beginTransaction();
            if ( tabFragment != null ) {
                ft.remove( tabFragment );
            }
            ft.commit();
        }
    }


    /**
     * When an wall element is selected (call/conversation/meeting), the related interaction page is displayed
     * @param data   The element related to the wall selection
     */
    @Override
    public void onWallEntrySelected( WallItem data ) {
        OLog.getLogger().verbose(TAG, "onWallEntrySelected(" + data + ")");
        if( data instanceof Conversation ) {
            context.setSpinnerState(0);
            // The current wall fragment is passed to the conversation state.
            context.setState( new ConversationDisplayed( context, (Conversation) data, wallFragment ));
        }
        else if( data instanceof MeetingWallItem ) {
            // A different meeting keeps this state only if it is itself under creation; otherwise
            // the stage state shows it. meetingWallItem is replaced in both cases. The same
            // meeting, or none selected yet, just refreshes the wall and the tab.
            if( (meetingWallItem != null) && (meetingWallItem.equals(data) == false)) {
                meetingWallItem = (MeetingWallItem) data;
                if ( OtcApplication.getMeetingMgr().isMeetingUnderCreation( meetingWallItem.getMeetingItem() )) {
                    showWallFragment();
                    displayTabContent();
                }
                else {
                    context.setState( new StageDisplayed( context, data, wallFragment ));
                }
            }
            else {
                meetingWallItem = (MeetingWallItem) data;
                showWallFragment();
                displayTabContent();
            }
        }
        else {
            // Any other wall item is shown in the stage state with the current wall fragment.
            context.setState( new StageDisplayed( context, data, wallFragment ));
        }
    }

    /*************************************** Wall *************************************/
    /**
     * Restore the wall fragment
     */
    private void showWallFragment() {

        // This flag is set before the activity check, so it reports the wall as shown even in
        // portrait or without an activity; rebuildState relies on it in landscape.
        leftPanelVisible = true;

        if ( context.getActivity() != null ) {
            if ( wallFragment == null ) {
                wallFragment = new WallFragment();
            }
            //Make sure all pending fragment transactions have been executed
            context.getFragmentManager().executePendingTransactions();
            if( !wallFragment.isAdded() ) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace( R.id.leftPane, wallFragment, WallFragment.class.toString() );
                ft.commit();
            }
            //Update the wall fragment with additional data
            wallFragment.highlightSelectedItem( meetingWallItem );
        }
    }

    @Override
    public void onWallScrollToNowRequested() {
        context.setState( new DashboardDisplayed( context, 0 ));
    }

    /************************************** Meeting Edition Events ****************************************/
    @Override
    public void onShowLeftPanel() {
        // In portrait only the flag changes, and the single visible pane stays until the next
        // rebuild or Back.
        if( !leftPanelVisible && (context.getActivity() != null)) {

            leftPanelVisible = true;
            if( !context.isPortraitMode() ) {
                setPanelVisibility( leftPanelVisible, true, rightPanelVisible);
            }
        }
    }

    @Override
    public void onHideLeftPanel() {

        // Mirror of onShowLeftPanel: in portrait only the flag is cleared.
        if( leftPanelVisible && (context.getActivity() != null)) {

            leftPanelVisible = false;
            if( !context.isPortraitMode() ) {
                setPanelVisibility(leftPanelVisible, true, rightPanelVisible);
            }
        }
    }

    @Override
    public void onShowRightPanel() {

        // Only the participants tab opens the right pane together with its search view; other tabs
        // ignore the request.
        if(tabFragment.getContentType() == MeetingEditionTabFragment.MeetingEditionContent.PARTICIPANTS) {
            if (context.getActivity() != null) {
                if (tabFragment != null) {
                    tabFragment.showSearchView();
                }
                rightPanelVisible = true;
                // In portrait only the flag is set; the next rebuild then shows the right pane
                // alone.
                if (!context.isPortraitMode()) {
                    setPanelVisibility(leftPanelVisible, true, true);
                }
            }
        }
    }

    @Override
    public void onHideRightPanel() {

        if( rightPanelVisible && (context.getActivity() != null)) {

            if (tabFragment != null) {
                tabFragment.hideSearchView();
            }
            rightPanelVisible = false;
            // Closing the right pane returns portrait to the center pane alone; landscape keeps
            // the wall in its current state.
            if( context.isPortraitMode() ) {
                setPanelVisibility(false, true, rightPanelVisible);
            }
            else {
                setPanelVisibility(leftPanelVisible, true, rightPanelVisible);
            }
        }
    }

    /*************************** MW Response *******************************/
    /**
     * Refresh the wall fragment when the wall is updated
     */
    @Override
    public void onWallUpdated() {
        // The meeting is highlighted again only if it is still in the wall, where getItemPosition
        // gives -1 when it is absent.
        if (  wallFragment != null &&
              wallFragment.getItemPosition(meetingWallItem) != -1) {
            wallFragment.highlightSelectedItem(meetingWallItem);
        }
    }

    public MeetingWallItem getMeetingWallItem(){
        return meetingWallItem;
    }

    @Override
    public void onMeetingUpdate(MeetingWallItem meetingWallItem) {
        // Updates are matched by request id, ignoring case, so a new object for the same meeting
        // replaces the one being edited; updates for other meetings are ignored.
        if( (this.meetingWallItem != null) &&
                (this.meetingWallItem.getMeetingItem().getRequestId().equalsIgnoreCase(meetingWallItem.getMeetingItem().getRequestId())) ){
            this.meetingWallItem = meetingWallItem;
            //Update the meeting edition content
            if (tabFragment != null) {
                tabFragment.setContent(this.meetingWallItem);
            }
            wallFragment.highlightSelectedItem(meetingWallItem);
        }
    }

    private void displayTabContent(){
        // Only this flag changes here; the display handler is not touched.
        tabContentVisible = true;

        if (context.getActivity() != null) {
            if ( tabFragment == null ) {
                tabFragment = new MeetingEditionTabFragment();
            }

            tabFragment.setContent(meetingWallItem);

            //Make sure all pending fragment transactions have been executed
            context.getFragmentManager().executePendingTransactions();

            if( !tabFragment.isAdded() ) {
                FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                ft.replace(R.id.centerPane, tabFragment, MeetingEditionTabFragment.class.toString());
                ft.commit();
            }
            // The settings tab is selected every time, which the Back handling relies on to return
            // there.
            tabFragment.setContentType( MeetingEditionTabFragment.MeetingEditionContent.SETTINGS);
            tabFragment.displayTabContent();
        }
    }


    /*************************************** helpers *******************************/
    /**
     * Return the meeting item in edition
     */
    @Override
    public MeetingWallItem getMeetingInEdition(){
        return meetingWallItem;
    }

}
