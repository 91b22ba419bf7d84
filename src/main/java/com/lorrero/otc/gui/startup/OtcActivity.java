/*
 * Base activity that logs each life-cycle step with its runtime class name and, on every resume,
 * attaches the application's web views to itself.
 */
package com.lorrero.otc.gui.startup;

import android.app.Activity;
import android.os.Bundle;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

/**
 * Activity that logs its life cycle and attaches the web views when resumed.
 */
public class OtcActivity extends Activity
{
  private static final String LOG_TAG = "OtcActivity";
  /**
   * Built from the runtime class, so a subclass logs its own simple name in brackets.
   */
  private final String tag = "[" + getClass().getSimpleName() + "]";

  public OtcActivity()
  {
    OLog.getLogger().verbose(OtcActivity.LOG_TAG, "<lc> " + this.tag + " OtcActivity constructor");
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    OLog.getLogger().info(OtcActivity.LOG_TAG, "<lc> " + this.tag + " onResume()");
    final OtcApplication otcApp = OtcApplication.getInstance();
    // Runs after super.onResume on each resume, so the web views end up attached to whichever
    // activity resumed last.
    otcApp.attachWebViewsToActivity(this);
  }

  @Override
  protected void onPause()
  {
    OLog.getLogger().verbose(OtcActivity.LOG_TAG, "<lc> " + this.tag + " onPause()");
    super.onPause();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    OLog.getLogger().verbose(OtcActivity.LOG_TAG, "<lc> " + this.tag + " onCreate()");
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy()
  {
    OLog.getLogger().verbose(OtcActivity.LOG_TAG, "<lc> " + this.tag + " onDestroy()");
    super.onDestroy();
  }

  @Override
  protected void onStart()
  {
    OLog.getLogger().verbose(OtcActivity.LOG_TAG, "<lc> " + this.tag + " onStart()");
    super.onStart();
  }

  @Override
  public void onBackPressed()
  {
    OLog.getLogger().verbose(OtcActivity.LOG_TAG, "<lc> " + this.tag + " back key pressed");
    super.onBackPressed();
  }
}
