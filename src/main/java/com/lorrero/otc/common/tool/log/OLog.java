/*
 * Holds one process-wide ILogger: getLogger lazily creates a DefaultLogger unless setLogger
 * installed one, and setLogger replaces it for all later callers.
 */
package com.lorrero.otc.common.tool.log;

public final class OLog
{
  private static ILogger logger = null;

  public static void setLogger(ILogger log)
  {
    logger = log;
  }

  private static ILogger getDefaultLogger()
  {
      return new DefaultLogger();
  }

  public static ILogger getLogger()
  {
    if(logger == null)
    {
      logger = getDefaultLogger();
    }
    return logger;
  }

  private void preventInstantiation()
  {
    throw new UnsupportedOperationException();
  }
}
