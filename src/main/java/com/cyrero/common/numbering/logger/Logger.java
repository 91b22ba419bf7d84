package com.cyrero.common.numbering.logger;

import com.lorrero.otc.common.tool.log.OLog;

public class Logger {

    /**
     * Tag sent with every message, so all output is grouped under it whatever name was given to
     * getLogger.
     */
    private final static String LOG_TAG = "Numbering";

    /**
     * Should be singleton.
     */
    private static Logger instance = new Logger();

    /**
     * Get logger instance
     * 
     * @param name name
     * @return Logger
     */
    public static Logger getLogger(final String name) {
        // The name is ignored; every caller gets this one shared instance.
        return instance;
    }

    /**
     * Check whether debug is enabled for the logger
     * 
     * @return boolean true if level debug, false either
     */
    public boolean isDebugEnabled() {
        // Reflects the OLog level only; debug(String) still outputs nothing when this is true.
        return OLog.getLogger().isDebug();
    }

    /**
     * Log a message in DEBUG (debug messages are not output)
     * 
     * @param msg message
     */
    public void debug(final String msg) {
    }

    /**
     * Log a message in INFO
     * 
     * @param msg message
     */
    public void info(final String msg) {
        OLog.getLogger().info(LOG_TAG, msg);
    }

    /**
     * Log a message in ERROR
     * 
     * @param msg message
     */
    public void error(final String msg) {
        OLog.getLogger().error(LOG_TAG, msg);
    }

    /**
     * Log an exception in VERBOSE
     * 
     * @param e exception
     */
    public void debug(final Exception e) {
        // Exceptions go out at VERBOSE with a fixed "Exception" message, so the detail is in the
        // stack trace.
        OLog.getLogger().verbose(LOG_TAG, "Exception", e);
    }

    /**
     * Log a message in ERROR
     * 
     * @param msg message
     * @param ex exception
     */
    public void error(final String msg, NullPointerException ex) {
        OLog.getLogger().error(LOG_TAG, msg, ex);
    }

    /**
     * Log a message in ERROR
     * 
     * @param msg message
     * @param ex exception
     */
    public void error(final String msg, IndexOutOfBoundsException ex) {
        OLog.getLogger().error(LOG_TAG, msg, ex);
    }
}
