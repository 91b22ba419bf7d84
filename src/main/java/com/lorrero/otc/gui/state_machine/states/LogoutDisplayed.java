/*
 * Waits for the logout response with Back disabled, and on rotation shows only the center pane
 * with the action bar hidden. On success it stops the middleware and returns the machine to Init.
 * It then restarts MainActivity, or exits the activity if the state was created with exit set.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.content.Intent;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;

/**
 * Logout GUI state
 */
public class LogoutDisplayed extends OnScreenDisplayState {

    private boolean exitOnLogout = false;   //exit after logout requested

    /**
     * Constructor
     * @param context   the related OnScreenDisplayStateContext instance
     */
    public LogoutDisplayed( OnScreenDisplayStateContext context, boolean exit ) {
        super( context );
        OLog.getLogger().verbose(TAG, "LogoutDisplayed state");
        exitOnLogout = exit;
    }

    @Override
    public void onLogoutSuccess(String message, String from) {
        OLog.getLogger().verbose(TAG, "onLogoutSucces():" + message + " " + from);

        // The middleware is stopped even when no activity is present; only the screen changes
        // depend on one.
        OtcApplication.stopMW(true);

        if ( context.getActivity() != null ) {
            // Init is set before either branch, so the machine is back at its starting state
            // whether the app restarts or exits.
            context.setState( new Init( context ));
            if (!exitOnLogout) {
                Intent restartApp = new Intent(OtcApplication.getInstance().getBaseContext(), MainActivity.class);
                // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity if it is already at the top of the
                // task instead of stacking a new instance.
                restartApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.getActivity().startActivity(restartApp);
            }
            else {
                context.getActivity().onExit();
            }
        }
    }

    /**
     * Ignoring Back keeps the user on this screen until onLogoutSuccess moves the machine on.
     */
    @Override
    public void onBackPressed() {
        //Do nothing as long as the user is not logged out
    }

    /***** Orientation Events *****/
    @Override
    public void onPortraitMode() {
        applyLogoutLayout();
    }

    @Override
    public void onLandscapeMode() {
        applyLogoutLayout();
    }

    /**
     * Show logout layout
     */
    private void applyLogoutLayout() {
        if ( context.getActivity() != null ) {
            context.getActivity().getActionBar().hide();
            context.getDisplayHandler().setVisibility(false, true, false);
        }
    }
}
