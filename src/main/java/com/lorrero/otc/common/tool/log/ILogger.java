/*
 * Logging contract with tagged messages at five levels, each optionally carrying a Throwable, plus
 * a separate user-action log that can be read back whole or cleared, and runtime control of level
 * and file logging.
 */
package com.lorrero.otc.common.tool.log;

public interface ILogger
{
  void error(String tag, String message, Throwable t);

  void error(String tag, String message);

  void warn(String tag, String message, Throwable t);

  void warn(String tag, String message);

  void info(String tag, String message, Throwable t);

  void info(String tag, String message);

  void debug(String tag, String message, Throwable t);

  void debug(String tag, String message);

  void verbose(String tag, String message, Throwable t);

  void verbose(String tag, String message);

  void userAction(String message);

  void clearUserActionLog();

  String getFullUserActionLog();


  String getLevelName();


  boolean isDebug();

  void setFileLogging(boolean enable);

  void setLevel(String levelName);
}
