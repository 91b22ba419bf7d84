/*
 * Holds an IM exchange keyed by call ID: one current IMItem plus a list of all IMItem entries.
 * Each field starts non-null (an empty string, a new IMItem, an empty list) until a setter
 * replaces it.
 */
package com.lorrero.otc.infra.data_model;

import java.util.ArrayList;
import java.util.List;

public class IMcommunicationItem {

    private String callID = "";
    private IMItem imData = new IMItem();
    private List<IMItem> allImData = new ArrayList<IMItem>();

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public IMItem getImData() {
        return imData;
    }

    public void setImData(IMItem imData) {
        this.imData = imData;
    }

    public List<IMItem> getAllImData() {
        return allImData;
    }

    public void setAllImData(List<IMItem> allImData) {
        this.allImData = allImData;
    }

    @Override
    public String toString() {
        // Only the call ID is printed; the IM items are left out.
        return "IMcommunicationItem [callID=" + callID + "]";
    }

    public boolean isValid() {
        return true;
    }
}
