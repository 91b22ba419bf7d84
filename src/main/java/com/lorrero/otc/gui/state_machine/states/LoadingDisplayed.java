/*
 * Shows a progress fragment with the action bar hidden while the app loads, then moves on when the
 * load ends. With loadRequested, the constructor asks the application's gap loader to load its URL
 * before showing progress. Login success goes to the dashboard. Logout, or a request to show the
 * connection screen, goes to the connection screen. A login failure shows the error on the
 * fragment and switches two seconds later through onShowConnection. A wall update is only
 * remembered; the dashboard is entered at the next focus gain.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.application.OtcGapLoader;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.ProgressFragment;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.infra.data_model.WallItem;

/**
 * Loading GUI state
 */
public class LoadingDisplayed extends OnScreenDisplayState {

    /**
     * Created in showProgressFragment; after rotation it is replaced by the instance the fragment
     * manager holds under the class-name tag.
     */
    private ProgressFragment progressFragment = null;
    /**
     * Set by onWallUpdated and read by onMainActivityFocusGained, which enters the dashboard only
     * when this flag is set and an activity is present.
     */
    private boolean wallUpdated               = false;

    /**
     * Constructor
     * @param context   the related OnScreenDisplayStateContext instance
     */
    public LoadingDisplayed( OnScreenDisplayStateContext context, boolean loadRequested ) {
        super( context );
        OLog.getLogger().verbose( TAG, "LoadingDisplayed state" );
        if ( context.getActivity() != null ) {
            if ( loadRequested ) {
                OtcGapLoader gapLoader = OtcApplication.getInstance().getGapLoader();
                // A missing loader is only logged; the progress screen is still shown and the
                // state waits for events.
                if ( gapLoader != null ) {
                    gapLoader.loadURL();
                }
                else {
                    OLog.getLogger().error(TAG, "LoadingDisplayed state. " + "OtcGapLoader is null");
                }
            }
            showProgressFragment();
        }
    }

    /**************************************** App Events *******************************/
    @Override
    public void onLoginFailed(String errorCode, String errorMsg, String errorInfo) {
        if ( context.getActivity() != null ) {
            if ( progressFragment != null ) {
                progressFragment.showError( errorCode, errorMsg, errorInfo );
                //give the user some time to understand that the login fail
                Handler handler   = new Handler();
                Runnable runnable = new Runnable() {
                        public void run() {
                        OtcApplication.getOnScreenDisplayStateContext().onShowConnection();
                    }
                };
                handler.postDelayed( runnable, 2000 );
            }
            else {
                // With no fragment to show the error on, the connection screen is entered at once.
                context.setState( new ConnectionDisplayed( context ));
            }
        }
        else {
            // Without an activity the machine falls back to Init, which chooses the screen again
            // in its onStart.
            context.setState( new Init( context ));
        }
    }

    @Override
    public void onMainActivityFocusGained() {

        // A wall update that arrives while the activity lacks focus is acted on only here, once
        // focus returns.
        if( wallUpdated && (context.getActivity() != null)) {
            context.setState( new DashboardDisplayed( context ));
            wallUpdated = false;
        }
    }

    @Override
    public void onWallUpdated() {
        wallUpdated = true;
    }

    @Override
    public void onShowConnection() {
        context.setState( new ConnectionDisplayed( context ));
    }

    /***** Orientation Events *****/
    @Override
    public void onPortraitMode() {
        restoreProgressFragment();
    }

    @Override
    public void onLandscapeMode() {
        restoreProgressFragment();
    }

    /********************************************** User UI Events *******************************/
    @Override
    public void onBackPressed() {
        context.onExit();
    }

    @Override
    public void onAllCallsSelected( WallItem data ) {
        // Only with login status 1, the same value Init checks, does selecting all calls leave
        // loading. During a login that Init started with status 2, the selection is ignored.
        if( OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus() == 1 ) {
            context.setState( new DashboardDisplayed( context, 0 ));
        }
    }

    /******************************************** MW Response Events ******************************/
    @Override
    public void onLogoutSuccess(String message, String from) {
        context.setState( new ConnectionDisplayed( context ));
    }

    @Override
    public void onLoginSuccess() {
        context.setState( new DashboardDisplayed( context, 0 ));
    }

    /********************************* Init *************************************************/
    /**
     * Restore the progress fragment and display it
     */
    private void restoreProgressFragment() {
        FragmentManager fm = context.getFragmentManager();
        // A null lookup result makes showProgressFragment create a new fragment.
        progressFragment   = (ProgressFragment) fm.findFragmentByTag( ProgressFragment.class.toString() );
        showProgressFragment();
    }

    /**
     * Show the progress fragment in the center pane and hide the action bar
     */
    private void showProgressFragment() {
        if (context.getActivity() != null) {
            if ( progressFragment == null ) {
                progressFragment = new ProgressFragment();
            }

            // The action bar is hidden on every call, including the re-show after rotation.
            context.getActivity().getActionBar().hide();
            // The isAdded check prevents a second replace when the fragment is already attached,
            // for example the instance restoreProgressFragment found.
            if( !progressFragment.isAdded() ) {
                FragmentTransaction ft = context.getActivity().getFragmentManager().beginTransaction();
                // Replace whatever is in the fragment_container view with this fragment,
                ft.replace( R.id.centerPane, progressFragment, ProgressFragment.class.toString() );
                // Commit the transaction
                ft.commit();
            }
            // Only the center pane, which holds the progress fragment, is visible.
            context.getDisplayHandler().setVisibility( false, true, false );
        }
    }

    @Override
    public void onStateExit() {
        // The progress fragment is removed before the base exit logic; an empty transaction is
        // committed when there is none.
        if ( context.getActivity() != null ) {
            OLog.getLogger().verbose( TAG, "<u> onStateExit() removing all fragments from the fragment manager" );
            final FragmentTransaction ft = context.getFragmentManager().beginTransaction();
            if ( progressFragment != null ) {
                ft.remove( progressFragment );
            }
            ft.commit();
        }
        super.onStateExit();
    }

    @Override
    public void onStop() {
        // Stopping the activity during loading exits through the context, the same way Back does.
        context.onExit();
    }
}
