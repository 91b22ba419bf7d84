/*
 * Activity with no screen of its own that starts the web app through OtcGapLoader, moves its task
 * to the back and follows the middleware login as a ConnectionMgr observer. A timeout on the first
 * attempt triggers one retry of the login; any other error marks the middleware as not ready and
 * finishes the activity. It also serves as the CordovaInterface for the loader, handing out the
 * application's executor and forwarding permission requests to the Activity on API 23 and later.
 */
package com.lorrero.otc.gui.startup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.application.OtcGapLoader;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.manager.ConnectionMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/*
 * Activity without UI: it loads the webapp, moves itself to the back
 * and follows the middleware login.
 */
public class NoUIActivity extends Activity implements ConnectionMgr.ConnectionMgrObserver, CordovaInterface
{

  final String TAG = NoUIActivity.class.toString();

  /**
   * Counts login attempts since the last success; it starts at 1 and onLoginSuccess resets it to
   * 1.
   */
  int loginAttempts;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    OLog.getLogger().verbose(this.TAG, "activity is created");
    this.loginAttempts = 1;
    OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(1);
    final OtcGapLoader gapLoader = new OtcGapLoader(this);
    gapLoader.loadURL();
    // moveTaskToBack(true) sends the whole task back even when this activity is not the root of
    // its task.
    this.moveTaskToBack(true);
    // Registered so that onConnectError and onLoginSuccess reach this activity.
    OtcApplication.getConnectionMgr().addObserver(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy()
  {
    OLog.getLogger().verbose(this.TAG, "activity is destroyed");
    super.onDestroy();
  }

  @Override
  public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
  {
  }

  @Override
  public void setActivityResultCallback(CordovaPlugin plugin)
  {
  }

  @Override
  public Activity getActivity()
  {
    return this;
  }

  @Override
  public Object onMessage(String id, Object data)
  {
    return null;
  }

  @Override
  public boolean equals(OtcObserver object)
  {
    // Identity comparison: an observer equals only itself.
    return this == object;
  }

  @Override
  public void onLoginSuccess(boolean restStatus)
  {
    loginAttempts = 1;
  }

  @Override
  public void onLoginRetried()
  {

  }

  @Override
  public void onReconnectSuccess()
  {

  }

  @Override
  public void onConnectError(String errorStr, String errorMsg, String usError)
  {
    // Trace: the first error makes loginAttempts 2; if errorMsg is "timeout", in any letter case,
    // the login is retried once the middleware is ready. A second error makes it 3 and finishes
    // the activity, as does a first error that is not a timeout. errorMsg must not be null.
    this.loginAttempts++;

    // retry once on a timeout
    if (errorMsg
        .equalsIgnoreCase("timeout") && this.loginAttempts == 2) {
      OLog.getLogger().warn(NoUIActivity.class.toString(),
          "Connection error while trying to start middleware. The reason is :"
              + errorStr + " / " + errorMsg + " / " + usError);

      OLog.getLogger()
          .warn(this.TAG, "This is the " + String.valueOf(this.loginAttempts) + " try");

      OtcApplication.getConnectionMgr().loginWhenMwReady();
    } else {
      OtcApplication.setMiddlewareReady(false);
      this.finish();
    }
  }

  @Override
  public void onConnectionMgrErrorOccured(String errorMsg)
  {

  }

  @Override
  public void onLogoutSuccess(String errorMsg, String reason)
  {
  }

  @Override
  public void onGetMiddlewareVersionSuccess(String mwVersion)
  {

  }

  @Override
  public void onGetMiddlewareVersionError()
  {

  }

  @Override
  public ExecutorService getThreadPool()
  {
    // Cordova plugins run on the application's shared executor.
    return OtcApplication.getInstance().getCordovaExecutor();
  }

  @Override
  public void requestPermission(CordovaPlugin plugin, int requestCode, String permission)
  {
    // 23 is API level M, where runtime permissions begin; below it the request is only logged.
    if(Build.VERSION.SDK_INT >= 23) {
      String[] permissions = { permission };
      getActivity().requestPermissions(permissions, requestCode);
    } else {
      OLog.getLogger().verbose(TAG, "requestPermission - Not supported yet.");
    }
  }

  @Override
  public void requestPermissions(final CordovaPlugin plugin, final int requestCode, final String[] permissions)
  {
    if(Build.VERSION.SDK_INT >= 23) {
      getActivity().requestPermissions(permissions, requestCode);
    } else {
      OLog.getLogger().verbose(TAG, "requestPermission - Not supported yet.");
    }

  }

  @Override
  public boolean hasPermission(String permission)
  {
    // Below API 23 every permission is granted at install, so true is returned.
    if(Build.VERSION.SDK_INT >= 23) {
      if(getBaseContext().checkSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED)
      {
        return true;
      }
      else
      {
        return false;
      }
    } else {
      return true;
    }
  }
}
