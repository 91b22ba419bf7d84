/*
 * Lists the CLIR states as active or inactive, each either updatable or not, plus UNKNOWN, and
 * parses these states from text.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.common.tool.log.OLog;

public enum ClirMode {
    ACTIVE               ("ACTIVE"),
    INACTIVE             ("INACTIVE"),
    ACTIVE_NOT_UPDATABLE ("ACTIVE_NOT_UPDATABLE"),
    INACTIVE_NOT_UPDATABLE ("INACTIVE_NOT_UPDATABLE"),
    UNKNOWN              ("UNKNOWN");
    
    private final static String TAG = "ClirMode";
    private String name;

    private ClirMode(String text) {
        this.name = text;
    }

    @Override
    public String toString() {
        return name;
    }
    
    /**
     * UNKNOWN is neither updatable nor active.
     */
    public boolean isUpdatable() {
        return ( equals(ACTIVE) || equals(INACTIVE) );
    }
    
    public boolean isActive() {
        return ( equals(ACTIVE) || equals(ACTIVE_NOT_UPDATABLE) );
    }
    
    public static ClirMode fromString(String value) {
        if (value != null) {
            try {
                // The input is trimmed and upper-cased before matching, so " active " yields
                // ACTIVE; null or an unknown name logs a warning and yields UNKNOWN.
                return ClirMode.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                // Forget this exception, log will be done after
            }
        }
        
        OLog.getLogger().warn(TAG, "fromString(" + value + ") Warning : argument is invalid");
        return UNKNOWN;
    }
}
