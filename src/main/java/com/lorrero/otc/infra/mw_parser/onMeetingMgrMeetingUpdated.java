/*
 * A meeting-updated event whose parsing and item access all go to OnMeetingMgrEvent. The two
 * overrides only call the parent methods.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.MeetingItem;

public class onMeetingMgrMeetingUpdated extends OnMeetingMgrEvent {


    public onMeetingMgrMeetingUpdated(OtcJsonObject data) {
        super(data);
    }

    @Override
    public MeetingItem getMeetingItem() {
        return super.getMeetingItem();
    }

    @Override
    public void setMeetingItem(MeetingItem item) {
        super.setMeetingItem(item);
    }
}
