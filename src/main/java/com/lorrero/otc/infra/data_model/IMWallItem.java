/*
 * Models an instant-messaging entry on the wall as a PastWallItem that adds its own call ID,
 * status flags and a list of IM history logs. update merges a newer item into this one, with the
 * superclass merge first and then the call ID. updateIMHistoryLog rebuilds the logs from IMItem
 * objects and then tells each observer through onIMLoaded.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IMWallItem extends PastWallItem {
   
    String callId = "";
    String text = "";
    /**
     * A fresh item counts as acknowledged, not missed and online until the setters change these
     * flags.
     */
    boolean acknowledged = true;
    boolean missedCall = false;
    boolean offline = false;
    private List<IMHistoryLog> historyLogs;
   
    public IMWallItem() {
        super();
        historyLogs = new ArrayList<IMHistoryLog>(); 
    }

    public IMWallItem(String callId, Date creationDate, Date lastActivityDate, List<Contact> peers) {
        super(callId, creationDate, lastActivityDate, peers);
        historyLogs = new ArrayList<IMHistoryLog>();
    }

    @Override
    public String toString() {
        return "IMWallItem [ " +  super.toString() + ", callId=" + callId + "]";
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }
    
    @Override
    public void update(WallItem newWallItem) {
        // Updating from itself returns early; otherwise the superclass merges its own fields
        // before this class looks at the call ID.
        if(this == newWallItem)
            return;
        
        super.update(newWallItem);
        // The argument must be an IMWallItem at runtime, or this cast throws ClassCastException. A
        // null or empty call ID in the update keeps the current one, so a partial update does not
        // erase it.
        IMWallItem imWallItem = (IMWallItem) newWallItem;
        if(imWallItem.getCallId() != null && !imWallItem.getCallId().isEmpty())
            setCallId(imWallItem.getCallId());
      
       
    }

    public boolean isIMHistoryLogFilled() {
        return historyLogs.size() != 0;
    }
    
    public void updateIMHistoryLog(List<IMItem> imHistory) {
        // The old log is cleared before rebuilding, so repeated loads replace entries rather than
        // append them. An empty input list leaves the log empty and isIMHistoryLogFilled false,
        // yet observers are still notified.
        historyLogs.clear();
        
        for (int i = 0; i < imHistory.size(); i++) {
            IMHistoryLog imLog = new IMHistoryLog(imHistory.get(i));
            historyLogs.add(imLog);
        }
        
        // Observers are told only after the whole list is built, so they never see a partly filled
        // log.
        notifyIMLoaded();
    }

    public List<IMHistoryLog> getHistoryLogs() {
        // Returns the internal list itself, so changes a caller makes to it show up in this item.
        return historyLogs;
    }
    
    void notifyIMLoaded() {
        // Each registered observer is cast to WallItemObserver; an observer of any other type
        // throws ClassCastException here.
        for (OtcObserver observer : getObservers()) {
            ((WallItemObserver) observer).onIMLoaded();
        }
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    @Override
    public boolean isMissedCall() {
        return missedCall;
    }

    public void setMissed(boolean missed) {
        this.missedCall = missed;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

}
