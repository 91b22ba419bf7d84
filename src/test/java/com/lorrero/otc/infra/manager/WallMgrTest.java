/*
 * Hands call logs to the history manager and meetings to the meeting manager as their proxies
 * would, then reads WallMgr's lists. names() maps each entry to a ListSeparator's date group or a
 * WallItem's id, so one list shows both grouping and order. One test checks the wall's separators
 * and order, the other the meetings chosen for the dashboard. All dates are built from the current
 * day and clock.
 */
package com.lorrero.otc.infra.manager;

import static org.junit.Assert.assertEquals;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingItem.MeetingState;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.utils.ListSeparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wall: history and meetings under their date separators; the dashboard's next meetings. */
@RunWith(RobolectricTestRunner.class)
public class WallMgrTest {

    /**
     * One hour in milliseconds, as a long so that now plus a multiple of it stays in long
     * arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    /** Midnight starting the day that is days after today, plus minutes. */
    private static Date day(int days, int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Days are added after the time is cleared, so day(-1, 600) is ten in the morning
        // yesterday and day(1, 0) is the coming midnight.
        c.add(Calendar.DAY_OF_YEAR, days);
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    private static Contact contact(String number) {
        Contact contact = new Contact();
        contact.addOtPhoneNumber(number, Contact.PhoneType.WORK);
        return contact;
    }

    /** A call log as the history proxy hands it to the history manager. */
    private static void call(String id, Date begin, String number) {
        List<Contact> contacts = new ArrayList<Contact>();
        contacts.add(contact(number));
        // Begin and end are the same instant, and the contact is known only by its work number.
        OtcApplication.getHistoryMgr().onWallItemCreated(new CallWallItem(id, begin, begin, contacts));
    }

    /** A meeting as the meeting proxy hands it to the meeting manager. */
    private static void meeting(String id, Date begin, Date end, MeetingState state) {
        MeetingItem meeting = new MeetingItem();
        meeting.setId(id);
        meeting.setOwner(contact("3000"));
        meeting.setState(state);
        Calendar start = Calendar.getInstance();
        start.setTime(begin);
        meeting.setStartDate(start);
        Calendar stop = Calendar.getInstance();
        stop.setTime(end);
        meeting.setEndDate(stop);
        OtcApplication.getMeetingMgr().onMeetingUpdated(meeting);
    }

    private static List<String> names(List<Object> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            // Separators are named by their date group and all other items by their id.
            names.add(item instanceof ListSeparator ? ((ListSeparator) item).getDateGroup().name() : ((WallItem) item).getId());
        }
        return names;
    }

    @Test
    public void itemsLandUnderTheirDaySeparatorsLatestFirst() {
        long now = System.currentTimeMillis();
        // Halfway between now and the coming midnight, so the meeting is still today but in the
        // future.
        Date laterToday = new Date(now + (day(1, 0).getTime() - now) / 2);
        call("old", day(-30, 600), "2001");
        call("b-today", day(0, 2), "2004");
        call("a-yesterday", day(-1, 480), "2003");
        call("yesterday", day(-1, 600), "2002");
        call("a-today", day(0, 1), "2003");
        meeting("m-tomorrow", day(1, 600), day(1, 660), MeetingState.INACTIVE);
        meeting("m-expired", day(-1, 540), day(-1, 570), MeetingState.EXPIRED);
        meeting("m-later", laterToday, new Date(laterToday.getTime() + HOUR), MeetingState.INACTIVE);
        meeting("m-active", day(-1, 600), day(-1, 660), MeetingState.ACTIVE);

        WallMgr wallMgr = OtcApplication.getWallMgr();
        // The displayed list is rebuilt before reading. FUTURE heads the upcoming groups from
        // tomorrow to later today, and PAST heads today back to older, with items latest first in
        // each group; yesterday's active meeting is expected under LATER_TODAY and the expired one
        // under YESTERDAY.
        wallMgr.updateDisplayedItemsList();
        // a-yesterday is hidden by the later call of the same contact
        assertEquals(Arrays.asList("FUTURE", "TOMORROW", "m-tomorrow", "LATER_TODAY", "m-later", "m-active",
                "PAST", "TODAY", "b-today", "a-today", "YESTERDAY", "yesterday", "m-expired", "OLDER", "old"),
                names(wallMgr.getAllWallItems()));
    }

    @Test
    public void theDashboardShowsMeetingsOfTheNext24HoursAndActiveOnes() {
        long now = System.currentTimeMillis();
        // Meeting windows relative to now: one in two hours, one three days out, an active one
        // spanning now, and an inactive one that started a day ago and ends within the hour.
        meeting("in-2-hours", new Date(now + 2 * HOUR), new Date(now + 3 * HOUR), MeetingState.INACTIVE);
        meeting("in-3-days", new Date(now + 72 * HOUR), new Date(now + 73 * HOUR), MeetingState.INACTIVE);
        meeting("running-for-days", new Date(now - 48 * HOUR), new Date(now + 48 * HOUR), MeetingState.ACTIVE);
        meeting("ending-soon", new Date(now - 24 * HOUR), new Date(now + HOUR), MeetingState.INACTIVE);

        // The meeting three days out is left out, and the rest appear in order of start time,
        // earliest first.
        assertEquals(Arrays.asList("running-for-days", "ending-soon", "in-2-hours"),
                names(OtcApplication.getWallMgr().getDashboardMeetingItems()));
    }
}
