/*
 * Shows the help page in the center pane as one state of the on-screen state machine, and leaves
 * for the dashboard or a conversation on user events. The constructor sets up the action bar,
 * shows only the center pane and the help fragment, and opens the about dialog while the EULA is
 * not accepted. On rotation the fragment is looked up again by its class-name tag before being
 * shown, so an instance the system recreated is reused rather than added twice. onStateExit
 * removes the fragment before the base exit logic runs.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.actionbar.AbAction;
import com.lorrero.otc.gui.dialog.AboutDialog;
import com.lorrero.otc.gui.help.HelpFragment;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.WallItem;

/**
 * HelpDisplayed GUI state
 */
public class HelpDisplayed extends OnScreenDisplayState {

    /**
     * Help fragment owned by this state. It is created lazily in showHelpFragment, replaced by the
     * fragment manager's instance after rotation, and removed in onStateExit.
     */
    HelpFragment helpFragment = null;

    /**
     * Constructor
     * @param context   the related OnScreenDisplayStateContext instance
     */
    public HelpDisplayed( OnScreenDisplayStateContext context ) {
        super( context );
        // Without an activity the state does no UI work, so it exists but shows nothing.
        if ( context.getActivity() != null ) {

            OtcApplication.getActionBarMgr().init( context.getActivity() );
            OtcApplication.clearDisplayHelpFlag();
            OtcApplication.getActionBarMgr().setFields(AbAction.SET, 258);
            context.getDisplayHandler().setVisibility( false, true, false );
            showHelpFragment();
            // The dialog cannot be dismissed by an outside touch, so the user has to act on it
            // while the EULA is pending.
            if(!OtcApplication.getInstance().isEulaAccepted()){
                AboutDialog aboutDialog = new AboutDialog(context.getActivity(), true);
                aboutDialog.setCanceledOnTouchOutside(false);
                aboutDialog.show();
            }
        }
    }

    /***** Events *****/
    @Override
    public void onBackPressed() {
        // Back leaves help for the dashboard instead of closing the activity.
        context.setState( new DashboardDisplayed( context, 0 ));
    }

    @Override
    public void onMainActivityFocusGained() {
        // Reapplies the same action bar fields and center-only pane visibility as the constructor
        // when focus comes back.
        OtcApplication.getActionBarMgr().setFields(AbAction.SET, 258);
        context.getDisplayHandler().setVisibility( false, true, false );
    }

    @Override
    public void onWallScrollToNowRequested() {
        context.setState( new DashboardDisplayed( context, 0 ));
    }

    /**
     * On HelpDisplayedState exit operations
     */
    @Override
    public void onStateExit() {
        if ( context.getActivity() != null ) {
            OLog.getLogger().verbose( TAG, "<u> onStateExit() removing all fragments from the fragment manager" );
            // The transaction is committed even when no fragment exists; it is then empty.
            final FragmentTransaction ft = context.getFragmentManager().beginTransaction();
            if ( helpFragment != null ) {
                ft.remove( helpFragment );
            }
            ft.commit();
        }
        super.onStateExit();
    }
    /**
     * When a conversation is selected on the wall, the related conversation page is displayed
     * @param data   The element related to the wall selection
     */
    @Override
    public void onWallEntrySelected( WallItem data ) {
        OLog.getLogger().verbose( TAG, "onWallEntrySelected(" + data + ")" );
        // Only conversations are handled; any other wall item is ignored while help is shown.
        if (data instanceof Conversation) {
            context.setSpinnerState(0);
            context.setState( new ConversationDisplayed( context, (Conversation) data, null ));
        }
    }

    /***** Orientation Events *****/
    @Override
    public void onLandscapeMode() {
        restoreHelpFragment();
    }

    @Override
    public void onPortraitMode() {
        restoreHelpFragment();
    }

    /**
     * restore the help fragment
     */
    private void restoreHelpFragment() {

        OLog.getLogger().verbose( TAG, "onOrientationChanged()" );
        FragmentManager fm = context.getFragmentManager();
        // The fragment attached under the class-name tag is taken from the fragment manager. If
        // none is found the result is null, and showHelpFragment builds a new fragment.
        helpFragment = (HelpFragment) fm.findFragmentByTag( HelpFragment.class.toString() );

        rebuildState();
    }

    /**
     * Rebuild the state (called when switching orientation for example)
     */
    @Override
    public void rebuildState() {

        showHelpFragment();
    }

    /**
     * Show the help fragment in the center pane
     */
    private void showHelpFragment() {

        if ( helpFragment == null ) {
            helpFragment = new HelpFragment();
        }
        //Make sure all pending fragment transactions have been executed
        context.getFragmentManager().executePendingTransactions();

        // Flushing pending transactions first makes isAdded reflect earlier commits, so a second
        // replace is not queued for a fragment already being added.
        if( !helpFragment.isAdded() ) {
            FragmentTransaction ft = context.getFragmentManager().beginTransaction();
            // The tag must match the one that restoreHelpFragment looks up.
            ft.replace(R.id.centerPane, helpFragment, HelpFragment.class.toString());
            ft.commit();
        }
    }
}
