package com.cyrero.squale.api.impl;

/**
 * Passed to Squale_SubscribePackage; receives content arriving for that subscription's event
 * package.
 */
public interface ISubscribeNotifyCallback {

    /**
     * Notify of incoming content satisfying filter in a SUBSCRIBE request
     * 
     * @param subId the subscription id related to this incoming content
     * @param eventPackage the filter which matched
     */
    void onEventNotify(String subId, String eventPackage, String contentType, String body);
}
