/*
 * Keeps the wall as three date-ordered lists of future, now and past items, fed by meeting,
 * conversation and history events. It flattens them, or a single category chosen by the spinner
 * state, into one display list of items and ListSeparator headers. Each event handler removes the
 * item from any list it may sit in, routes it to the right list, then asks for either an immediate
 * redraw or a redraw 200 ms later. A self-reposting two-minute timer moves ended future items to
 * the past list, and a one-off 30-second timer started by the first delayed reload re-applies the
 * per-contact past rule. Every redraw rebuilds displayedItems and notifies WallMgrObserver
 * listeners.
 */
package com.lorrero.otc.infra.manager;

import android.os.Handler;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.PastWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.DateGroup;
import com.lorrero.otc.utils.ListSeparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 
 * Manager taking care of the management of Past, Now and Future wall items.
 * 
 * One of the specific functionalities is to continuously update the lists when receiving conversation and meeting
 * events and on a regular basis when nothing happens.
 * 
 * It observes the CommunicationMgr, the HistoryMgr and the MeetingMgr so it receives updates about the conversations,
 * history and meetings status.
 * 
 * 
 */
public class WallMgr extends OtcObservable implements CommunicationMgr.CommunicationMgrObserver,
        HistoryMgr.HistoryMgrObserver, MeetingMgr.MeetingMgrObserver {

    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    // =================================================================================================

    /**
     * 
     * Internal WallMgr observer having to be implemented to get the WallMgr events.
     * 
     * 
     */
    public interface WallMgrObserver extends OtcObserver {
        /**
         * Sent once per load cycle, before the first onWallUpdated that follows a reset of the
         * loaded flag.
         */
        public void onWallLoaded();

        /**
         * Sent after every rebuild of the display list; the argument is the changed item, or null
         * when the whole wall was refreshed.
         */
        public void onWallUpdated(WallItem updatedWallItem);

        /**
         * Relays error strings from MeetingMgr and HistoryMgr unchanged.
         */
        public void onWallErrorOccured(String reason);

        /**
         * Relayed as soon as HistoryMgr reports its own onWallComplete.
         */
        public void onWallComplete();
    }

    // =================================================================================================

    /*
     * Delay to reload the whole wall. It is only scheduled once, on the first wall reload.
     */
    private final long initialReloadDelay = 30000;
    /**
     * Debounce window in ms: each event that calls scheduleWallReload pushes the pending redraw
     * back to this delay, so a burst of events gives a single redraw.
     */
    final private long reloadWallDelay = 200;
    /**
     * Period of the regular refresh: 2 * 60 * 1000 = 120000 ms, which is two minutes.
     */
    final private long regularReloadDelay = 2 * 60 * 1000;

    // /< Handler used for the reloading of the wall.
    Handler reloadWallHandler;
    /**
     * Created lazily by scheduleRegularUpdate and reused afterwards, so only one regular refresh
     * chain is queued on it at a time.
     */
    Handler regularReloadHandler;
    /**
     * Created by scheduleWallReload on its first call only; it carries the one-off full past-list
     * reload.
     */
    Handler initialReloadHandler;

    // /< Set to true on the first time the reloadWall is called. This is set so the initial reload delay is only set once. After that, the wall is
    // only reloaded every reloadWallDelay when an event occurs
    boolean initialLoad = true;

    /**
     * Selected display category: 1 meetings, 2 voice messages, 3 missed calls, 4 IMs, and any
     * other value, including the initial 0, shows the combined future/now/past wall.
     */
    private int spinnerState;

    /**
     * Source of the voice message, missed call and IM lists and of the per-contact past items.
     */
    private final HistoryMgr historyMgr;
    private final MeetingMgr meetingMgr;

    /**
     * Kept ascending by begin date by insertSorted, with at most one PastWallItem per contact as
     * enforced through addItem.
     */
    private final ArrayList<WallItem> pastWallItems;
    /**
     * Holds conversations only; they enter through addNowItem and leave through removeItem2.
     */
    private final ArrayList<WallItem> nowWallItems;
    /**
     * Holds meetings that are active or not yet ended; the regular refresh moves ended ones to the
     * past list.
     */
    private final ArrayList<WallItem> futureWallItems;
    /**
     * Rebuilt from scratch on every redraw; it mixes ListSeparator headers and WallItems, hence
     * the Object element type.
     */
    private final ArrayList<Object> displayedItems;

    /**
     * Guards onWallLoaded: displayUpdatedWall2 sends it only while this is false, then sets it.
     */
    boolean wallLoaded;

    /**
     * The HistoryMgr and MeetingMgr are both observed and kept, CommunicationMgr is only observed,
     * and the last two arguments are not used here. The no-arg Handler created via
     * scheduleRegularUpdate binds to the calling thread's Looper, so construction must happen on a
     * thread that has one.
     */
    public WallMgr(HistoryMgr anHistoryMgr, MeetingMgr aMeetingMgr, VoiceMessagingMgr aVoiceMessagingMgr, CommunicationMgr aCommunicationMgr,
        ConnectionMgr connectionMgr) {

        OLog.getLogger().verbose(TAG, "<lc> WallMgr constructor");

        // observe events from the meeting and history mgrs which might imply to update the wall UI.
        aMeetingMgr.addObserver(this);
        aCommunicationMgr.addObserver(this);
        anHistoryMgr.addObserver(this);

        meetingMgr = aMeetingMgr;
        historyMgr = anHistoryMgr;

        pastWallItems = new ArrayList<WallItem>();
        nowWallItems = new ArrayList<WallItem>();
        futureWallItems = new ArrayList<WallItem>();
        displayedItems = new ArrayList<Object>();

        wallLoaded = false;
        // Starts the two-minute refresh chain right away, before any meeting or history event
        // arrives.
        scheduleRegularUpdate();
    }

    /**
     * initialLoad is left unchanged, so the 30-second full past reload is not scheduled again
     * after a reset. Only the regular chain is restarted, and any pending debounced redraw stays
     * queued.
     */
    public void reset() {
        pastWallItems.clear();
        nowWallItems.clear();
        futureWallItems.clear();
        displayedItems.clear();
        wallLoaded = false;
        scheduleRegularUpdate();
    }

    private void addNowItem(WallItem item) {
        // The null check duplicates the one in insertSorted.
        if (item != null) {
            insertSorted(nowWallItems, item);
        }
    }

    private void addFutureItem(WallItem item) {
        // Goes straight to insertSorted, so future meetings skip the per-contact past rule.
        insertSorted(futureWallItems, item);
    }

    private void addPastItem(WallItem item) {
        // Goes through addItem, so a PastWallItem is dropped when the list already holds a newer
        // or equally recent item for the same contact, and older ones are removed.
        addItem(pastWallItems, item);
    }

    // ==================================================================

    /**
     * Get All Wall Items in one list.
     */
    public List<Object> getAllWallItems() {
        OLog.getLogger().verbose(TAG, "<u> getAllWallItems() ");
        // Returns the live internal list, not a copy; it is cleared and refilled on each redraw,
        // so a caller holding it sees every rebuild.
        return displayedItems;
    }

    @Deprecated
    public List<Object> getMissedList() {
        OLog.getLogger().verbose(TAG, "<u> getMissedList()");
        // The result is deduped per contact and then interleaved with date-group separators by
        // insertWithSeparator.
        return toSeparatedList(dedupeItems(historyMgr.getMissedCall()));
    }

    @Deprecated
    public List<Object> getIMList() {
        OLog.getLogger().verbose(TAG, "<u> getIMList()");
        return toSeparatedList(dedupeItems(historyMgr.getAllIMList()));
    }

    /**
     * Copies the new voice messages into a fresh list through addItem, which sorts them by begin
     * date and keeps only the newest PastWallItem per contact.
     */
    public List<Object> getDashboardVoiceMessages() {
        OLog.getLogger().verbose(TAG, "<u> getDashboardVoiceMessages()");
        List<Object> dashboardWallItems = new ArrayList<Object>();
        List<WallItem> unreadWallItems = new ArrayList<WallItem>();

        for (WallItem wallItem : historyMgr.getAllNewVoiceMessagesList()) {
            addItem(unreadWallItems, wallItem);
        }

        dashboardWallItems.addAll(unreadWallItems);

        return dashboardWallItems;
    }

    /**
     * Sorts the meeting manager's wall items ascending by begin date; an item equal to one already
     * present replaces it instead of being added twice.
     */
    public List<Object> getDashboardMeetingItems() {
        OLog.getLogger().verbose(TAG, "<u> getDashboardMeetingItems()");
        List<WallItem> nextMeetingWallItems = new ArrayList<WallItem>();

        for (WallItem meetingWallItem : meetingMgr.getWallItems()) {
            insertSorted(nextMeetingWallItems, meetingWallItem);
        }
        List<Object> dashboardWallItems = new ArrayList<Object>();
        dashboardWallItems.addAll(nextMeetingWallItems);
        return dashboardWallItems;
    }

    /**
     * Same per-contact dedupe and ordering as the voice message variant, applied to the missed
     * call history.
     */
    public List<Object> getDashboardMissedCallItems() {
        OLog.getLogger().verbose(TAG, "<u> getDashboardMissedCallItems()");
        List<Object> dashboardWallItems = new ArrayList<Object>();
        List<WallItem> unreadWallItems = new ArrayList<WallItem>();

        for (WallItem wallItem : historyMgr.getMissedCall()) {
            addItem(unreadWallItems, wallItem);
        }

        dashboardWallItems.addAll(unreadWallItems);

        return dashboardWallItems;
    }

    public int getNumberNewVoiceMessages() {
        // Counts the raw list, without the per-contact dedupe that the dashboard lists apply.
        return historyMgr.getAllNewVoiceMessagesList().size();
    }

    public int getNumberMeetings() {
        return 0;
    }

    public int getNumberMissedCalls() {
        // Counts the raw missed call list, so several missed calls from one contact each count.
        return historyMgr.getMissedCall().size();
    }

    /**
     * Takes care of handling the display of the wall when it was modified programmatically (not by the user click on the spinner)
     */
    private void displayUpdatedWall2(WallItem updatedWallItem) {
        // The order matters: the display list is rebuilt before any observer is told, so listeners
        // that read getAllWallItems see the new content.
        updateDisplayedItemsList();
        // Only the first redraw after wallLoaded was cleared (by construction, reset or the first
        // scheduleWallReload) sends onWallLoaded.
        if (!wallLoaded) {
            notifyWallLoaded();
            wallLoaded = true;
        }
        notifyWallUpdated(updatedWallItem);
    }

    /**
     * Recompute and update the displayedItems list according to the spinner selection.
     */
    public void updateDisplayedItemsList() {
        // Cleared in place rather than replaced, because getAllWallItems hands out this same list
        // instance.
        displayedItems.clear();

        switch (spinnerState) {
        case 1:
            // meetings
            addMeetingSections(displayedItems);
            break;

        case 2:
            // voice messages
            appendSection(dedupeItems(historyMgr.getAllVoiceMessagesList()), displayedItems);
            break;

        case 3:
            // missed calls
            appendSection(dedupeItems(historyMgr.getMissedCall()), displayedItems);
            break;

        case 4:
            // IMs
            appendSection(dedupeItems(historyMgr.getAllIMList()), displayedItems);
            break;

        default:
            // Appending future first means the FUTURE header, which appendSection adds at index 0,
            // lands at the very top. Then come the now items, and then the PAST header and past
            // items.
            appendSection(futureWallItems, displayedItems);
            appendSection(nowWallItems, displayedItems);
            appendSection(pastWallItems, displayedItems);
            break;
        }
    }

    /**
     * Removes duplicates. The method makes sure that only the most recent past item of a contact is added.
     */
    private List<WallItem> dedupeItems(List<WallItem> itemsToDedupe) {
        // Builds a new list and leaves the history manager's list unchanged.
        List<WallItem> deDupedList = new ArrayList<WallItem>();

        for (WallItem item : itemsToDedupe) {
            addItem(deDupedList, item);
        }
        return deDupedList;
    }

    /**
     * Example of the ordering: with begin dates 10:00, 11:00, 13:00, inserting 12:00 moves the
     * index past 10:00 and 11:00 and stops at 13:00, so it goes at index 2. An item with an equal
     * begin date goes before the existing one.
     */
    private void insertSorted(List<WallItem> items, WallItem itemToInsert) {
        if (itemToInsert == null) {
            return;
        }

        // Looking if the item is already present
        int doublonIdx = items.indexOf(itemToInsert);
        // Matching uses equals, so an updated copy of an item replaces the old one at the same
        // index, even if its begin date moved; callers that need a re-sort remove the item first.
        if (doublonIdx != -1) {
            items.set(doublonIdx, itemToInsert);
            return;
        }

        // The item isn't present yet, adding it in the good place
        int index = 0;
        while (index < items.size() && itemToInsert.getBeginDate().compareTo(items.get(index).getBeginDate()) > 0) {
            index++;
        }
        items.add(index, itemToInsert);
    }

    private void removeFromList(List<WallItem> list, WallItem itemToRemove) {
        if (itemToRemove == null) {
            return;
        }

        // Only the first equal element is removed; the insertSorted replacement rule keeps at most
        // one per list.
        int doublonIdx = list.indexOf(itemToRemove);
        if (doublonIdx != -1) {
            list.remove(doublonIdx);
        }
    }

    private void addItem(List<WallItem> list, WallItem item) {
        if (item == null) {
            return;
        }

        // Specific case for Past Items: We look if there is a Past Item with the same contact having a more recent BeginDate.
        // If yes, then we do not add the provided oldWallItem.
        if (item instanceof PastWallItem) {
            // removeSupersededPastItems drops older same-contact past items and reports whether
            // this one is newest. Example: a list holding contact A at 09:00, with A at 10:00
            // arriving, removes the 09:00 entry and inserts the new one; A at 08:00 arriving is
            // not inserted.
            boolean ok = removeSupersededPastItems(list, item);
            if (ok) {
                insertSorted(list, item);
            }
        } else {
            insertSorted(list, item);
        }
    }

    // =========================================================

    @Deprecated
    private List<Object> toSeparatedList(List<WallItem> items) {
        // Every item goes through insertWithSeparator, so date-group headers appear between
        // groups.
        List<Object> separatedList = new ArrayList<Object>();

        for (WallItem item : items) {
            insertWithSeparator(separatedList, item);
        }
        return separatedList;
    }

    private void appendSection(List<? extends WallItem> toAppendSection, List<Object> destinationList) {

        // An empty section adds neither a header nor any items.
        if (toAppendSection.isEmpty()) {
            return;
        }
        // This is list equality by content, not identity; the PAST header is placed before the
        // section's items so it sits above them.
        if (toAppendSection.equals(pastWallItems)) {
            destinationList.add(new ListSeparator(DateGroup.PAST));
        }
        for (WallItem item : toAppendSection) {
            insertWithSeparator(destinationList, item);
        }
        // The FUTURE header goes to index 0 of the whole destination list, not just of this
        // section, after the items are placed.
        if (toAppendSection.equals(futureWallItems)) {
            destinationList.add(0, new ListSeparator(DateGroup.FUTURE));
        }
    }

    private void addMeetingSections(List<Object> destinationList) {
        List<WallItem> futureList = new ArrayList<WallItem>();
        List<WallItem> pastList = new ArrayList<WallItem>();

        // Reads meeting items from the application-level MeetingMgr rather than the meetingMgr
        // field, and rebuilds a past/future split on each call instead of using futureWallItems.
        List<MeetingWallItem> meetingItems = OtcApplication.getMeetingMgr().getMeetingItems();

        Date now = new Date();

        for (MeetingWallItem meetingItem : meetingItems) {
            // The same routing as meetingUpdate: EXPIRED goes to past, ACTIVE goes to future, and
            // any other state is decided by whether the end date is already before now.
            if (meetingItem.getMeetingItem().getState() == MeetingItem.MeetingState.EXPIRED) {
                insertSorted(pastList, meetingItem);
            } else if (meetingItem.getMeetingItem().getState() == MeetingItem.MeetingState.ACTIVE) {
                insertSorted(futureList, meetingItem);
            } else {
                if (meetingItem.getEndDate().before(now)) {
                    insertSorted(pastList, meetingItem);
                } else {
                    insertSorted(futureList, meetingItem);
                }
            }
        }

        // Headers are added here before the items, so the future block comes first and the past
        // block follows.
        if (!futureList.isEmpty()) {
            destinationList.add(new ListSeparator(DateGroup.FUTURE));
            for (WallItem item : futureList) {
                insertWithSeparator(destinationList, item);
            }
        }
        if (!pastList.isEmpty()) {
            destinationList.add(new ListSeparator(DateGroup.PAST));
            for (WallItem item : pastList) {
                insertWithSeparator(destinationList, item);
            }
        }
    }

    private void insertWithSeparator(List<Object> items, WallItem itemToInsert) {
        // The separator built from the item stands for that item's date group; comparisons between
        // separators decide where groups go.
        ListSeparator listSeparatorToInsert = new ListSeparator(itemToInsert);

        // An empty list, or one holding a single element such as a header just added by
        // appendSection, always gets a fresh header followed by the item.
        if (items.size() <= 1) {
            items.add(listSeparatorToInsert);
            items.add(itemToInsert);
            return;
        }

        // Initialisation
        int index = 0;
        boolean separatorBeforeThis = false;

        // Looking for the index so that the listSeparator is right before the first item having a smaller ListSeparator
        while (index < items.size()) {
            Object currentObject = items.get(index);

            if (currentObject instanceof ListSeparator) {
                ListSeparator sep = (ListSeparator) currentObject;
                // A header that compares greater than an existing header goes, with its item, just
                // before that header, which opens a new group at that point.
                if (listSeparatorToInsert.compareTo(sep) > 0) {
                    // Take this position
                    items.add(index, listSeparatorToInsert);
                    items.add(index + 1, itemToInsert);
                    return;
                }
            } else if (currentObject instanceof WallItem) {
                WallItem currentItem = (WallItem) currentObject;
                ListSeparator currentSeparator = new ListSeparator(currentItem);
                // Within the same group, the item goes before the first item that begins at or
                // before it, so a group reads newest first. This is the reverse of the ascending
                // order that insertSorted keeps.
                if (listSeparatorToInsert.compareTo(currentSeparator) == 0
                    && itemToInsert.getBeginDate().compareTo(currentItem.getBeginDate()) >= 0) {
                    // Same separator and the item begins later: found the place!
                    break;
                }
                // Remember whether the last item seen has a bigger separator, so the separator is inserted at the end if needed.
                separatorBeforeThis = listSeparatorToInsert.compareTo(currentSeparator) < 0;
            }
            index++;
        }

        // Reaching the end after an item from a different group means no header for this group
        // exists yet, so one is appended before the item.
        if ((index == items.size()) && separatorBeforeThis) {
            // Insert here
            items.add(index, listSeparatorToInsert);
            index++;
        }

        // When the loop broke on a same-group item, the item is inserted before it with no new
        // header.
        items.add(index, itemToInsert);
    }

    private void removeItem2(final WallItem itemToremove) {
        // Routing is by runtime type, and each type is removed only from the lists it can be in.
        if (itemToremove instanceof Conversation) {
            // Logic applied to Conversations removal
            OLog.getLogger().verbose(TAG, "<u> removeItem(Conversation " + itemToremove.getId() + ")  from nowWallItems");
            removeFromList(nowWallItems, itemToremove);
        } else if (itemToremove instanceof MeetingWallItem) {
            // Meetings should laways be removed from the futureWallItems BUT ALSO from the pastWallItems (in case it was moved to it)
            OLog.getLogger().verbose(TAG, "<u> removeItem(Meeting " + itemToremove.getId() + ") from futureWallItems-pastWallItems");
            removeFromList(futureWallItems, itemToremove);
            // A meeting may have been moved to past by the regular refresh or by meetingUpdate, so
            // both lists are cleared of it.
            removeFromList(pastWallItems, itemToremove);
        } else {
            // If the item to remove is neither a Conversation nor a Meeting,
            // then we assume this is a Past item that shall be removed from the pastWallItems.
            OLog.getLogger().verbose(TAG, "<u> removeItem(" + itemToremove.getId() + ") from pastWallItems");
            removeFromList(pastWallItems, itemToremove);
        }
    }

    private boolean isGroupedWithOthers(WallItem itemToTest) {
        // True only for a single-participant PastWallItem whose contact still has past items in
        // the history. The first contact is cast to Contact, so a non-Contact entry there throws
        // ClassCastException.
        boolean isGrouped = itemToTest instanceof PastWallItem && itemToTest.isSingleParticipants()
            && historyMgr.getPastWallItemsOfContact(((Contact) itemToTest.getContacts().get(0))).size() > 0;
        return isGrouped;
    }

    /**
     * Remove the Past items of the same contact that are older than the provided oldWallItem.<br>
     * Return FALSE if we shall not add the provided oldWallItem.
     */
    private boolean removeSupersededPastItems(List<WallItem> list, WallItem oldWallItem) {

        // Removals are collected and applied after the scan, so the index-based loop never sees
        // the list shift.
        Collection<WallItem> toRemove = new ArrayList<WallItem>();
        boolean addOldItem = true;

        for (int index = 0; index < list.size(); index++) {

            final WallItem item = list.get(index);

            if (!(item instanceof PastWallItem)) {
                continue;
            }

            if (oldWallItem.isSameContact(item)) {

                // A strictly newer incoming item supersedes an older one. With equal begin dates
                // the incoming item is not added, because compareTo returns 0.
                if (oldWallItem.getBeginDate().compareTo(item.getBeginDate()) > 0) {
                    // The oldWallItem is more recent than "item", then "item" is removed.
                    toRemove.add(item);
                } else {
                    // The oldWallItem is not more recent than "item", then we do not need to add it at all.
                    addOldItem = false;
                }
            }
        }
        // Older entries are removed even when addOldItem ends up false, because another
        // same-contact entry was newer.
        list.removeAll(toRemove);

        return addOldItem;
    }

    // -------------------------------------------------------------------------------
    // --- Wall Update Management ----------------------------------------------------
    // -------------------------------------------------------------------------------
    private Runnable reloadAllRunnable = new Runnable() {

        @Override
        public void run() {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    OLog.getLogger().verbose(TAG, "<u> displayUpdatedWall(null) from reloadWallTimeout");
                    // Iterates over a clone because each pass removes from and re-adds to
                    // pastWallItems; changing the list while looping over it directly would throw
                    // ConcurrentModificationException. Re-adding through addPastItem re-applies
                    // the newest-per-contact rule to the whole list.
                    for (WallItem wallItem : (List<WallItem>) pastWallItems.clone()) {
                        removeFromList(pastWallItems, wallItem);
                        addPastItem(wallItem);
                    }
                    displayUpdatedWall2(null);
                }
            });
        }
    };

    /**
     * Posted by scheduleWallReload; it only redraws, because the lists were already updated by the
     * event handler.
     */
    private Runnable reloadWallRunnable = new Runnable() {

        @Override
        public void run() {
            // The Handler may fire on whichever thread created it, so the redraw is passed on
            // through OtcApplication's runOnUiThread.
            OtcApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    OLog.getLogger().verbose(TAG, "<u> displayUpdatedWall(null) from reloadWallTimeout");
                    displayUpdatedWall2(null);
                }
            });
        }
    };

    private Runnable regularReloadRunnable = new Runnable() {
        @Override
        public void run() {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    OLog.getLogger().verbose(TAG, "<u> check future meetings and "
                        + " displayUpdatedWall(null) from regularReloadWallTimeout");
                    Date now = new Date();

                    // Iterating backwards allows removing items within the loop
                    for (int index = futureWallItems.size() - 1; index >= 0; index--) {
                        WallItem item = futureWallItems.get(index);
                        // A future item whose end date is before now goes to the past list through
                        // addPastItem, so the per-contact rule applies to it.
                        if (item.getEndDate().before(now)) {
                            futureWallItems.remove(index);
                            addPastItem(item);
                        }
                    }
                    displayUpdatedWall2(null);

                    // Voice messages are refreshed on every regular tick, after the redraw.
                    OtcApplication.getVoiceMessagingMgr().refreshVoiceMessages();

                    // Go for other loop!
                    regularReloadHandler.postDelayed(regularReloadRunnable, regularReloadDelay);
                }
            });
        }
    };

    private void scheduleWallReload() {
        // The handler is created on the first call; later calls drop the pending redraw before
        // reposting it, which gives the debounce.
        if (reloadWallHandler == null) {
            reloadWallHandler = new Handler();
        } else {
            reloadWallHandler.removeCallbacks(reloadWallRunnable);
        }
        reloadWallHandler.postDelayed(reloadWallRunnable, reloadWallDelay);

        // Only on the very first call: wallLoaded is cleared so the next redraw sends onWallLoaded
        // again, and the one-off 30-second full past reload is scheduled.
        if (initialLoad) {
            wallLoaded = false;
            initialLoad = false;
            initialReloadHandler = new Handler();
            initialReloadHandler.postDelayed(reloadAllRunnable, initialReloadDelay);
        }
    }

    /**
     * Redraws without the debounce delay; the item is passed to observers through onWallUpdated,
     * and a null item is logged as the literal NULL.
     */
    public void reloadWallOnUIThread(final WallItem modifiedWallItem) {
        OtcApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String shortString = modifiedWallItem != null ? modifiedWallItem.toShortString() : "NULL";
                OLog.getLogger().verbose(TAG, "<u> displayUpdatedWall(" + shortString + ") from reloadWallOnUIThread");
                displayUpdatedWall2(modifiedWallItem);
            }
        });
    }

    private void scheduleRegularUpdate() {
        if (regularReloadHandler == null) {
            regularReloadHandler = new Handler();
            OLog.getLogger().verbose(TAG, "<u> scheduleRegularWallUpdate() instanciate a new regularReloadWallTimeoutHandler");
        } else {
            OLog.getLogger().verbose(TAG, "<u> scheduleRegularWallUpdate() reuse regularReloadWallTimeoutHandler");
            // removeCallbacksAndMessages(null) drops everything queued on this handler, so calling
            // this again restarts the two-minute countdown instead of starting a second chain.
            regularReloadHandler.removeCallbacksAndMessages(null);
        }
        regularReloadHandler.postDelayed(regularReloadRunnable, regularReloadDelay);

    }

    private void notifyWallUpdated(WallItem updatedWallItem) {
        // Every observer is cast to WallMgrObserver, so an observer of another type causes a
        // ClassCastException.
        for (OtcObserver observer : getObservers()) {
            ((WallMgrObserver) observer).onWallUpdated(updatedWallItem);
        }
    }

    private void notifyWallLoaded() {
        for (OtcObserver observer : getObservers()) {
            ((WallMgrObserver) observer).onWallLoaded();
        }
    }

    private void notifyErrorOccured(String errorMsg) {
        for (OtcObserver observer : getObservers()) {
            ((WallMgrObserver) observer).onWallErrorOccured(errorMsg);
        }
    }

    private void notifyWallComplete() {
        for (OtcObserver observer : getObservers()) {
            ((WallMgrObserver) observer).onWallComplete();
        }
    }

    // -------------------------------------------------------------------------------
    // --- Public Methods ----------------------------------------------------
    // -------------------------------------------------------------------------------

    public int getNumberIMs() {
        // Counts only IM history entries whose isMissedCall is true. Each entry is cast to
        // IMWallItem, so a different WallItem type in that list causes a ClassCastException.
        int nbIMs = 0;
        List<WallItem> wallItems = historyMgr.getAllIMList();
        for (WallItem wallItem : wallItems) {
            IMWallItem imItem = (IMWallItem)wallItem;
            if (imItem.isMissedCall()) {
                nbIMs++;
            }
        }
        return nbIMs;
    }


    /**
     * Changes the displayed section and reloads the wall.
     */
    public void setSpinnerState(int pos) {
        // The new state takes effect on the redraw that reloadWallOnUIThread queues.
        spinnerState = pos;
        reloadWallOnUIThread(null);
    }

    // -------------------------------------------------------------------------------
    // --- Overriden Methods -------------------------------------------------------
    // -------------------------------------------------------------------------------
    @Override
    public boolean equals(OtcObserver obs) {
        // Identity comparison: an observer matches only this same WallMgr instance.
        return (obs == this);
    }

    // ==========================================================================================================================
    // -------------------------------------------------------------------------------------
    // --- IMS event
    // -------------------------------------------------------------------------------------
    @Override
    public void onImReceived(Conversation im) {
    }

    @Override
    public void onConversationAdded(Conversation conv) {
        // Removing first forces a re-sort by begin date, because insertSorted alone would replace
        // a known conversation at its old index.
        removeItem2(conv);
        addNowItem(conv);
        OLog.getLogger().verbose(TAG, "<u> reloadWallOnUIThread(conversation) from onConversationAdded()");
        // Conversations are redrawn at once rather than debounced, and the conversation is passed
        // along to observers.
        reloadWallOnUIThread(conv);
    }

    /**
     * Conversation errors leave the wall lists unchanged.
     */
    @Override
    public void onConversationError(CallIdentifiers callId, String errorReason, String number) {
    }

    @Override
    public void showDialingFailure(CallIdentifiers callIdentifiers, String umsString, boolean b, int rejectReason) {

    }

    @Override
    public void onConversationRemoved(Conversation removedConversation, Conversation currentConversation) {
        // The conversation has been removed, we have to delete it from the list.
        OLog.getLogger().verbose(TAG, "<u> reloadWallOnUIThread(null) from onConversationRemoved");
        removeItem2(removedConversation);
        reloadWallOnUIThread(null);
    }

    // ---------------------------------------------------------------------------------------
    // --- MeetingMgrObserver methods
    // ---------------------------------------------------------------------------------------
    @Override
    public void meetingUpdate(MeetingWallItem meetingItem) {
        // Reservation-less meetings are skipped before removal, so one that was already listed
        // stays where it is.
        if (meetingItem.getMeetingItem().isReservationLess()) {
            return;
        }
        Date now = new Date();
        // Removing from both the future and the past lists before re-adding lets a state change
        // move the meeting from one list to the other.
        removeItem2(meetingItem);
        OLog.getLogger().verbose(TAG, "meetingUpdate(" + meetingItem.getSubject() + ") state=" + meetingItem.getMeetingItem().getState());

        if (meetingItem.getMeetingItem().getState() == MeetingItem.MeetingState.EXPIRED) {
            addPastItem(meetingItem);
        } else if (meetingItem.getMeetingItem().getState() == MeetingItem.MeetingState.ACTIVE) {
            addFutureItem(meetingItem);
        } else {
            // other states: the meeting is moved to past once it has ended
            if (meetingItem.getEndDate().before(now)) {
                addPastItem(meetingItem);
            } else {
                addFutureItem(meetingItem);
            }
        }
        scheduleWallReload();
    }

    @Override
    public void meetingDelete(MeetingWallItem meetingItem) {
        removeItem2(meetingItem);
        scheduleWallReload();
    }

    @Override
    public void onMeetingsLoadFinished() {
        // Redraws at once and then restarts the two-minute chain from this moment.
        OLog.getLogger().verbose(TAG, "<u> reloadWallOnUIThread(null) from onMeetingsLoadFinished");
        reloadWallOnUIThread(null);
        scheduleRegularUpdate();
    }

    @Override
    public void onMeetingMgrErrorOccured(String errorMsg) {
        notifyErrorOccured(errorMsg);
    }

    /**
     * Creation results reach the wall through meetingUpdate instead, as
     * onMeetingCreationInProgress shows.
     */
    @Override
    public void onMeetingCreationDone(MeetingItem meetingItem) {

    }

    @Override
    public void onMeetingCreationInProgress(MeetingWallItem meetingItem) {
        // A meeting being created is handled like any update, so it appears in the future list
        // while its creation is still running.
        meetingUpdate(meetingItem);
    }

    // -------------------------------------------------------------------------------
    // --- HistoryMgrObserver methods ----------------------------------------------
    // -------------------------------------------------------------------------------

    @Override
    public void onWallItemUpdated(WallItem item) {
        OLog.getLogger().verbose(TAG, "onWallItemUpdated(" + item.getId() + ")");
        // Voice messages are refreshed on a missed call only after the first scheduleWallReload
        // has cleared initialLoad.
        if ((item instanceof CallWallItem) && (((CallWallItem) item).isMissed())) {
            if (!initialLoad) {
                OtcApplication.getVoiceMessagingMgr().refreshVoiceMessages();
            }
        }

        // Remove-then-add re-sorts the item and re-applies the newest-per-contact rule to it.
        removeItem2(item);
        addPastItem(item);
        scheduleWallReload();
    }

    @Override
    public void onWallItemDeleted(WallItem itemDeleted) {
        OLog.getLogger().verbose(TAG, "onWallItemDeleted(" + itemDeleted.getId() + ")");
        removeItem2(itemDeleted);
        // Here we also need to clean up the old references of the itemDeleted if any.
        if (isGroupedWithOthers(itemDeleted)) {
            // The deleted item was grouped with others. We need to insert the next one
            List<WallItem> otherPastItems = historyMgr.getPastWallItemsOfContact(((Contact) itemDeleted.getContacts().get(0)));

            OLog.getLogger().verbose(TAG, "onWallItemDeleted()...  the item was grouped with others. insert the next one into the past list");
            // Takes the first entry the history returns for that contact; isGroupedWithOthers has
            // already checked that the list is non-empty.
            addPastItem(otherPastItems.get(0));

        } else {
            OLog.getLogger().verbose(TAG, "onWallItemDeleted()...  the item was not grouped with others. scheduleReloadWall()");
        }
        scheduleWallReload();
    }

    @Override
    public void onWallUpdated() {
        // A bulk history change only triggers a debounced redraw; the lists are not rebuilt from
        // the history here.
        scheduleWallReload();
    }

    @Override
    public void onHistoryMgrErrorOccured(String errorMsg) {
        notifyErrorOccured(errorMsg);
    }

    @Override
    public void onWallComplete() {
        // Relayed straight to WallMgr's own observers, with no redraw.
        notifyWallComplete();
    }
}
