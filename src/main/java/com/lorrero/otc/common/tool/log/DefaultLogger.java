/*
 * Logs every call straight to logcat with the caller's tag and the matching level; the Throwable
 * forms add the stack trace. The level is stored but filters nothing, and user actions are written
 * under the UserAction tag without being kept.
 */
package com.lorrero.otc.common.tool.log;

import android.util.Log;

/**
 * The logger OLog hands out before the application sets its own: everything goes to logcat.
 */
class DefaultLogger implements ILogger
{
  /**
   * Only echoed back by getLevelName; setLevel accepts any string, null included.
   */
  private String levelName = "DEBUG";

  public void error(String tag, String message, Throwable t) { Log.e(tag, message, t); }

  public void error(String tag, String message) { Log.e(tag, message); }

  public void warn(String tag, String message, Throwable t) { Log.w(tag, message, t); }

  public void warn(String tag, String message) { Log.w(tag, message); }

  public void info(String tag, String message, Throwable t) { Log.i(tag, message, t); }

  public void info(String tag, String message) { Log.i(tag, message); }

  public void debug(String tag, String message, Throwable t) { Log.d(tag, message, t); }

  public void debug(String tag, String message) { Log.d(tag, message); }

  public void verbose(String tag, String message, Throwable t) { Log.v(tag, message, t); }

  public void verbose(String tag, String message) { Log.v(tag, message); }

  public void userAction(String message) { Log.i("UserAction", message); }

  public void clearUserActionLog() { }

  /**
   * Always empty, since userAction keeps no copy of what it logs.
   */
  public String getFullUserActionLog() { return ""; }

  public String getLevelName() { return levelName; }

  /**
   * True whatever level has been set.
   */
  public boolean isDebug() { return true; }

  public void setFileLogging(boolean enable) { }

  public void setLevel(String levelName) { this.levelName = levelName; }
}
