/*
 * Picks the first real screen at startup; the constructor only logs, and the choice is made in
 * onStart. If the middleware is ready and the login status is 1, it goes to the dashboard. If
 * configuration is available or the auto sign-in preference is on, it marks the status as 2 and
 * goes to the loading screen with a load request. Otherwise it goes to the connection screen.
 */
package com.lorrero.otc.gui.state_machine.states;

import android.preference.PreferenceManager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.infra.manager.HistoryMgr;

/**
 * Init gui state
 */
public class Init extends OnScreenDisplayState {

    private final int INIT_VALUE = 1;
    HistoryMgr historyMgr;
    /**
     * Constructor
     * @param context   the related OnScreenDisplayStateContext instance
     */
    public Init(OnScreenDisplayStateContext context) {
        super( context );
        OLog.getLogger().verbose(TAG, "Init state");
    }

    /*************************************** Events *******************************/
    @Override
    public void onStart() {
        OLog.getLogger().verbose(TAG, "onStart()");
         // This check comes first, so a ready, logged-in session skips loading even when auto
         // sign-in is also enabled.
         if(OtcApplication.isMiddlewareReady() && OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus() == 1) {
             context.setState(new DashboardDisplayed(context, 0));
         }
         else if(OtcApplication.getInstance().getUser_2().getConfigAvailability()
                || PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_auto_sign_in", false)){
             // Status 2 is set before loading starts, so checks for status 1, such as
             // onAllCallsSelected in LoadingDisplayed, do not pass during this login.
             OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(2);
             context.setState( new LoadingDisplayed( context, true ));
         }
        else{
             context.setState( new ConnectionDisplayed(context));
         }
    }
    
}
