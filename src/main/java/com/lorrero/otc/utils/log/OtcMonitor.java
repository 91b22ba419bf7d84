/*
 * Attaches one extra observer to each of six middleware proxies and five managers, then, while
 * monitoring is on, records which other observers each of their broadcasts reaches. Every callback
 * of these observers calls recordEvent with the broadcasting observable, the observer itself and a
 * method name read from the call stack. recordEvent appends one StatEntry per other registered
 * observer to the shared statEntries list. The constructor attaches, startMonitor and stopMonitor
 * gate recording, getStats and dumpMscToLog read the list, clearStats empties it, and clean
 * detaches every observer. Construction needs OtcApplication to already return its proxy manager
 * and managers, since each is used at once.
 */
package com.lorrero.otc.utils.log;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.IMItem;
import com.lorrero.otc.infra.data_model.LocalParticipantCapabilities;
import com.lorrero.otc.infra.data_model.MediaStatus;
import com.lorrero.otc.infra.data_model.MeetingError;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.RoutingError;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.CommunicationMgr;
import com.lorrero.otc.infra.manager.HistoryMgr;
import com.lorrero.otc.infra.manager.MeetingMgr;
import com.lorrero.otc.infra.manager.RoutingMgr;
import com.lorrero.otc.infra.manager.WallMgr;
import com.lorrero.otc.infra.mw_parser.OnComMgInformation;
import com.lorrero.otc.infra.mw_parser.OnMeetingMgrEvent_meetingDocumentUpdated;
import com.lorrero.otc.infra.mw_proxy.CommunicationProxy;
import com.lorrero.otc.infra.mw_proxy.ContactProxy;
import com.lorrero.otc.infra.mw_proxy.DirectoryProxy;
import com.lorrero.otc.infra.mw_proxy.HistoryProxy;
import com.lorrero.otc.infra.mw_proxy.MeetingProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.ProxyManager;
import com.lorrero.otc.infra.mw_proxy.RoutingProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtcMonitor {
    /**
     * Recorded deliveries in arrival order. While monitoring, it grows by one entry per other
     * observer on every broadcast, and only clearStats shrinks it. getStats and dumpMscToLog both
     * read this same list.
     */
    private final List<StatEntry> statEntries = new ArrayList<>();

    /**
     * Kept in fields so clean can pass the exact same instances to deleteObserver. Each observer's
     * equals(OtcObserver) compares identity, so a newly built observer would not match one that is
     * registered.
     */
    private final CommunicationProxy.CommunicationProxyObserver communicationProxyObserver;
    private final HistoryProxy.HistoryProxyObserver historyProxyObserver;
    private final MeetingProxy.MeetingProxyObserver meetingProxyObserver;
    private final DirectoryProxy.DirectoryProxyObserver directoryProxyObserver;
    private final RoutingProxy.RoutingProxyObserver routingProxyObserver;
    private final ContactProxy.ContactProxyObserver contactProxyObserver;

    private final CommunicationMgr.CommunicationMgrObserver communicationMgrObserver;
    private final HistoryMgr.HistoryMgrObserver historyMgrObserver;
    private final MeetingMgr.MeetingMgrObserver meetingMgrObserver;
    private final RoutingMgr.RoutingMgrObserver routingMgrObserver;
    private final WallMgr.WallMgrObserver wallMgrObserver;

    /**
     * Gate checked by recordEvent. It starts false, so broadcasts between construction and
     * startMonitor are received but not recorded. Only startMonitor and stopMonitor change it;
     * clearStats and clean leave it as it is.
     */
    boolean monitoring = false;

    /**
     * Each observer is built around the observable it watches before it is added to that
     * observable, so its callbacks can later ask that same object for its observer list.
     * recordEvent skips this monitor's observer wherever it sits in the list, so registration
     * order does not change what is recorded.
     */
    public OtcMonitor() {
        ProxyManager proxyManager = OtcApplication.getProxyManager();
        contactProxyObserver = createContactProxyObserver(proxyManager.getContactProxy());
        proxyManager.getContactProxy().addObserver(contactProxyObserver);
        historyProxyObserver = createHistoryProxyObserver(proxyManager.getHistoryProxy());
        proxyManager.getHistoryProxy().addObserver(historyProxyObserver);
        meetingProxyObserver = createMeetingProxyObserver(proxyManager.getMeetingProxy());
        proxyManager.getMeetingProxy().addObserver(meetingProxyObserver);
        directoryProxyObserver = createDirectoryProxyObserver(proxyManager.getDirectoryProxy());
        proxyManager.getDirectoryProxy().addObserver(directoryProxyObserver);
        routingProxyObserver = createRoutingProxyObserver(proxyManager.getRoutingProxy());
        proxyManager.getRoutingProxy().addObserver(routingProxyObserver);
        communicationProxyObserver = createCommunicationProxyObserver(proxyManager.getCommunicationProxy());
        proxyManager.getCommunicationProxy().addObserver(communicationProxyObserver);

        historyMgrObserver = createHistoryMgrObserver(OtcApplication.getHistoryMgr());
        OtcApplication.getHistoryMgr().addObserver(historyMgrObserver);
        meetingMgrObserver = createMeetingMgrObserver(OtcApplication.getMeetingMgr());
        OtcApplication.getMeetingMgr().addObserver(meetingMgrObserver);
        routingMgrObserver = createRoutingMgrObserver(OtcApplication.getRoutingMgr());
        OtcApplication.getRoutingMgr().addObserver(routingMgrObserver);
        communicationMgrObserver = createCommunicationMgrObserver(OtcApplication.getCommunicationMgr());
        OtcApplication.getCommunicationMgr().addObserver(communicationMgrObserver);
        wallMgrObserver = createWallMgrObserver(OtcApplication.getWallMgr());
        OtcApplication.getWallMgr().addObserver(wallMgrObserver);
    }

    /**
     * Detaches all eleven observers created by the constructor. It looks up the managers and proxy
     * manager again from OtcApplication, so it detaches from whatever instances those getters
     * return at call time. Recorded entries and the monitoring flag are not touched, so getStats
     * and dumpMscToLog still report earlier data afterwards, but no new entries arrive once the
     * observers are removed.
     */
    public void clean() {
        OtcApplication.getHistoryMgr().deleteObserver(historyMgrObserver);
        OtcApplication.getWallMgr().deleteObserver(wallMgrObserver);
        OtcApplication.getMeetingMgr().deleteObserver(meetingMgrObserver);
        OtcApplication.getRoutingMgr().deleteObserver(routingMgrObserver);
        OtcApplication.getCommunicationMgr().deleteObserver(communicationMgrObserver);

        ProxyManager proxyManager = OtcApplication.getProxyManager();
        proxyManager.getContactProxy().deleteObserver(contactProxyObserver);
        proxyManager.getHistoryProxy().deleteObserver(historyProxyObserver);
        proxyManager.getMeetingProxy().deleteObserver(meetingProxyObserver);
        proxyManager.getDirectoryProxy().deleteObserver(directoryProxyObserver);
        proxyManager.getRoutingProxy().deleteObserver(routingProxyObserver);
        proxyManager.getCommunicationProxy().deleteObserver(communicationProxyObserver);

    }

    public void startMonitor() {
        monitoring = true;
    }

    public void stopMonitor() {
        monitoring = false;
    }

    /**
     * Drops every entry but leaves the monitoring flag alone, so if recording is on it continues
     * into the emptied list.
     */
    public void clearStats() {
        statEntries.clear();
    }

    /**
     * Counts how often each class name appears at either end of an entry and ignores messages.
     * Example: entries (P, X, m1), (P, Y, m2) and (P, X, m3) give P=3, X=2, Y=1. The result is
     * HashMap.toString, so key order is unspecified, and an empty list yields "{}".
     */
    public String getStats() {
        Map<String, Integer> map = new HashMap<>();
        for (StatEntry entry : statEntries) {
            // The first sighting of a name has no key yet, so its count starts from 0 before the
            // increment.
            int sourceValue = (map.containsKey(entry.source)) ? map.get(entry.source) : 0;
            sourceValue++;
            map.put(entry.source, sourceValue);
            // Source and destination are counted in the same map. A class that acts as a
            // broadcaster in some entries and as a receiver in others gets one combined total.
            int destValue = (map.containsKey(entry.destination)) ? map.get(entry.destination) : 0;
            destValue++;
            map.put(entry.destination, destValue);
        }
        return map.toString();
    }

    /**
     * Passes the list itself to MscGen in recording order. The chart therefore covers everything
     * recorded since construction or the last clearStats.
     */
    public void dumpMscToLog() {
        new MscGen(statEntries).dumpToLog();
    }

    /**
     * One recorded delivery: the class name of the broadcasting observable, the class name of one
     * other observer registered on it, and the method name taken from the stack. The fields are
     * final and set only by the constructor. As a non-static inner class, each entry also keeps a
     * reference to its OtcMonitor.
     */
    public class StatEntry {
        private final String source;
        private final String destination;
        private final String message;

        StatEntry(String source, String destination, String message) {
            this.source = source;
            this.destination = destination;
            this.message = message;
        }

        public String getSource() {
            return source;
        }

        public String getDestination() {
            return destination;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Turns one broadcast into entries. It walks the observers registered on source at the moment
     * it runs and skips the monitor's own observer, passed in as destinations. For each remaining
     * observer it appends (source class, observer class, message). Example: if a proxy has three
     * observers including this monitor's, one event adds two entries with the same source and
     * message.
     */
    private void recordEvent(OtcObservable source, OtcObserver destinations, String message) {
        if (monitoring) {
            // If the monitor's observer is the only one registered, the loop skips it and nothing
            // is recorded for that event.
            for (OtcObserver dest : source.getObservers()) {
                // This is a reference comparison, so only the exact observer passed in is skipped.
                // Another observer of the same class is still recorded.
                if (dest == destinations) continue;

                // Names come from getClass().getName(). Two observers of the same class therefore
                // look identical in stats and charts, and a proxy or manager is identified by its
                // runtime class rather than by the getter that supplied it.
                String sourceName = source.getClass().getName();
                // An empty name is replaced by a fixed literal, so no entry ever carries an empty
                // endpoint. Search output for that literal exactly as it is spelled here.
                if (TextUtils.isEmpty(sourceName)) {
                    sourceName = "Annonymous";
                }

                String destName = dest.getClass().getName();
                if (TextUtils.isEmpty(destName)) {
                    destName = "Annonymous";
                }

                statEntries.add(new StatEntry(sourceName,
                                              destName,
                                              message));

            }
        }
    }

    /**
     * Returns the method name of the element at index 4 of the current thread's stack trace. That
     * count includes the frames for the stack-trace call and for this method, so the result
     * depends on how many frames lie between the callback and here. Every callback calls this
     * directly as an argument to recordEvent. Putting a helper in between would shift which name
     * is captured. The argument is evaluated before recordEvent checks monitoring, so the stack
     * walk runs on every callback even while monitoring is off.
     */
    private String getMethodName() {
        return Thread.currentThread().getStackTrace()[4].getMethodName();
    }

    //////////////
    // Managers //
    //////////////
    private CommunicationMgr.CommunicationMgrObserver createCommunicationMgrObserver(final CommunicationMgr mgr) {
        // Unlike the other factories, this one takes the concrete CommunicationMgr type. It is
        // still used only as the observable handed to recordEvent. Every callback ignores its
        // arguments and records the same three values.
        return new CommunicationMgr.CommunicationMgrObserver() {
            @Override
            public void onConversationError(CallIdentifiers callIdentifiers, String title, String description) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void showDialingFailure(CallIdentifiers callIdentifiers, String sessionId, boolean error, int code) {
                // The error flag and code are not stored, so dialing failures with different codes
                // produce identical entries.
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onImReceived(Conversation conversation) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onConversationAdded(Conversation conversation) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onConversationRemoved(Conversation conversation, Conversation nextconv) {
                // Only the method name is kept, so the removed and next conversations leave no
                // trace in the entry.
                recordEvent(mgr, this, getMethodName());
            }

            // Identity match: this observer equals only itself, the same rule recordEvent applies
            // with == when it skips it.
            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private CommunicationProxy.CommunicationProxyObserver createCommunicationProxyObserver(final CommunicationProxy proxy) {
        // Each callback of this communication proxy observer makes the same recordEvent call, so
        // every broadcast it receives yields entries while monitoring is on. Call identifiers,
        // conversations and contacts are never inspected.
        return new CommunicationProxy.CommunicationProxyObserver() {
            @Override
            public void onAudioMediaInvitation(Conversation conversation) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onSipCallidLinkage(CallIdentifiers callIdentifiers) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onVideoMediaInvitation(Conversation conversation) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onAddParticipant(CallIdentifiers callIdentifiers, List<Contact> contents) {
                // The contact list is ignored, so adding one participant and adding many record
                // the same entry per observer.
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onCallMediaState(Conversation conversation) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRemoveParticipant(CallIdentifiers callIdentifiers, List<Contact> contents) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onAllParticipants(CallIdentifiers callIdentifiers, List<Contact> contents) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onCallMediaOpened(Conversation conversation) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onUpdateParticipantInfo(CallIdentifiers callIdentifiers, List<Contact> contents) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onNewCommunication(CallIdentifiers callIdentifiers, String participants) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onCloseCommunication(CallIdentifiers callIdentifiers) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onCloseInvitation(CallIdentifiers callIdentifiers) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onIMSessionCreated(CallIdentifiers callIdentifiers, IMItem imItem, String sessionId) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onIM(CallIdentifiers callIdentifiers, IMItem IMItem) {
                recordEvent(proxy, this, getMethodName());
            }

            // This callback has no call identifiers, but entries never carry call context anyway,
            // so it records like the others.
            @Override
            public void onAllIMS(List<IMItem> imItems, String participants) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onMediaStatus(CallIdentifiers callIdentifiers, MediaStatus mediaStatus) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onUpdateMedia(CallIdentifiers callIdentifiers, MediaStatus mediaStatus, boolean accepted) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onSIPSessionConnected(CallIdentifiers callIdentifiers, MediaStatus mediaStatus) {
                recordEvent(proxy, this, getMethodName());
            }

            // Here sessionId comes first, unlike most callbacks; no argument reaches the entry in
            // either order.
            @Override
            public void onDialingFailure(String sessionId, CallIdentifiers callIdentifiers, String error, String description) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onSipDialingInProgress(String sessionId, String sipId) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void on3PccDialingInProgress(String subcriber, String sessionId, String number) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onDocumentUpdated(CallIdentifiers callIdentifiers, Document documentData) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onDocumentDeleted(CallIdentifiers callIdentifiers, Document documentData) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onParticipantStatus(CallIdentifiers callIdentifiers, Contact participant, StatusInformation status) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onInformation(OnComMgInformation returnValue) {
                recordEvent(proxy, this, getMethodName());
            }

            // The unavailable, pending and failed lists are all dropped, so the entry shows only
            // that a status report was broadcast.
            @Override
            public void onImSendingStatusListParticipant(CallIdentifiers callIdentifiers, String path, List<Contact> unavailable ,List<Contact> pending, List<Contact> failed) {
                recordEvent(proxy, this, getMethodName());
            }

            // Middleware errors are recorded like any other event, and the reason itself is not
            // kept.
            @Override
            public void onErrorOccured(MwError reason) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onLocalParticipantCapabilities(CallIdentifiers callIdentifiers, LocalParticipantCapabilities localParticipantCapabilities) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onUserTypingIm(CallIdentifiers callIdentifiers, Contact writer, boolean status) {
                recordEvent(proxy, this, getMethodName());
            }

            // Same identity rule as the other observers, so clean can remove this exact instance.
            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private RoutingMgr.RoutingMgrObserver createRoutingMgrObserver(final OtcObservable mgr) {
        // Typed as OtcObservable rather than RoutingMgr, because recordEvent only needs the
        // observer list.
        return new RoutingMgr.RoutingMgrObserver() {
            // This is the one empty callback in this observer. Routing successes from the manager
            // never add entries, even while monitoring is on.
            @Override
            public void onRoutingSuccess(String sessionId) {}

            @Override
            public void onRoutingProfileUpdate(RoutingProfile routingProfile) {
                recordEvent(mgr, this, getMethodName());
            }

            // Shares its name with the routing proxy's onRoutingProfileError, whose signature
            // differs. Both record the same message, so the entries differ only by source and
            // destination class.
            @Override
            public void onRoutingProfileError(RoutingError error) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onRoutingStateUpdate(RoutingState newState) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private MeetingMgr.MeetingMgrObserver createMeetingMgrObserver(final OtcObservable mgr) {
        // Observer for the meeting manager. It records meeting load, update, delete, creation and
        // error notifications.
        return new MeetingMgr.MeetingMgrObserver() {
            // This name also exists on the meeting proxy observer, so in a chart the two differ
            // only by source class.
            @Override
            public void onMeetingsLoadFinished() {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void meetingUpdate(MeetingWallItem meeting) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void meetingDelete(MeetingWallItem meeting) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onMeetingMgrErrorOccured(String errorTitle) {
                recordEvent(mgr, this, getMethodName());
            }

            // Creation done passes a MeetingItem while creation in progress passes a
            // MeetingWallItem. Neither object is read, so only the message names tell them apart.
            @Override
            public void onMeetingCreationDone(MeetingItem item) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onMeetingCreationInProgress(MeetingWallItem item) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private WallMgr.WallMgrObserver createWallMgrObserver(final OtcObservable mgr) {
        // Observer for the wall manager. Each of its callbacks records with the wall manager as
        // source.
        return new WallMgr.WallMgrObserver() {
            @Override
            public void onWallUpdated(WallItem item) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onWallLoaded() {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onWallErrorOccured(String error) {
                recordEvent(mgr, this, getMethodName());
            }

            // HistoryMgr's observer has a callback with the same name, so wall and history
            // completions share a message and differ only by source class.
            @Override
            public void onWallComplete() {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private HistoryMgr.HistoryMgrObserver createHistoryMgrObserver(final OtcObservable mgr) {
        // Observer for the history manager, built like the others and detached by clean together
        // with them.
        return new HistoryMgr.HistoryMgrObserver() {
            // Takes no item, unlike WallMgr's onWallUpdated, yet both record the same message
            // name.
            @Override
            public void onWallUpdated() {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onWallItemUpdated(WallItem wi) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onWallItemDeleted(WallItem wi) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onHistoryMgrErrorOccured(String error) {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public void onWallComplete() {
                recordEvent(mgr, this, getMethodName());
            }

            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    /////////////
    // Proxies //
    /////////////
    private ContactProxy.ContactProxyObserver createContactProxyObserver(final OtcObservable proxy) {
        // Observer for the contact proxy. It records favourite, contact, presence and
        // request-failure notifications.
        return new ContactProxy.ContactProxyObserver() {
            // The contact and the "from" argument are both dropped, so favourites deleted from
            // different origins record identically.
            @Override
            public void onFavouriteDeleted(Contact contact, String from) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onFavouriteAdded(Contact contact, String from) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onContactUpdated(Contact contact, String from) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onContactDeleted(Contact contact) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onContactAdded(final Contact contact) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRequestFailed(final MwError reason) {
                recordEvent(proxy, this, getMethodName());
            }

            // Presence changes can be frequent, and each one adds an entry per other observer
            // while monitoring, which grows statEntries accordingly.
            @Override
            public void onPresenceChanged(Contact contact, Presence presence, String from) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private HistoryProxy.HistoryProxyObserver createHistoryProxyObserver(final OtcObservable proxy) {
        // Observer for the history proxy. Its callbacks share names with HistoryMgr's, so source
        // class names tell which layer broadcast them.
        return new HistoryProxy.HistoryProxyObserver() {
            @Override
            public void onWallItemUpdated(WallItem wi) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onWallItemDeleted(WallItem wi) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onWallItemCreated(WallItem wi) {
                recordEvent(proxy, this, getMethodName());
            }

            // The call id and IM list are ignored, so every old-session fetch records the same
            // message.
            @Override
            public void onGetOldIMSession(String callid, List<IMItem> item) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onHistoryMgrErrorOccured(MwError reason) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onHistoryMgrLoadFinished() {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private MeetingProxy.MeetingProxyObserver createMeetingProxyObserver(final OtcObservable proxy) {
        // Observer for the meeting proxy. It sits below MeetingMgr, so a single meeting change can
        // appear once from each layer.
        return new MeetingProxy.MeetingProxyObserver() {
            @Override
            public void onMeetingsLoadFinished() {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onMeetingUpdated(MeetingItem item) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onMeetingDeleted(MeetingItem item) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onMeetingActiveStatusChanged(final MeetingItem item) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onMeetingMgrErrorOccured(MeetingError errorType) {
                recordEvent(proxy, this, getMethodName());
            }

            // The error and the document flag are not read, so failed and successful document
            // changes record identically.
            @Override
            public void onDocumentChanged(MeetingItem item, OnMeetingMgrEvent_meetingDocumentUpdated.DocumentError error, boolean document_on) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onMeetingModifyDone(MeetingItem item, String sessionId) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onMeetingCreateDone(MeetingItem item, String sessionId) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private DirectoryProxy.DirectoryProxyObserver createDirectoryProxyObserver(final OtcObservable proxy) {
        // Observer for the directory proxy. Its underscore-style callback names are recorded as
        // the message exactly as written.
        return new DirectoryProxy.DirectoryProxyObserver() {
            @Override
            public void onDirectorySearchManager_SearchTooManyResults() {
                recordEvent(proxy, this, getMethodName());
            }

            // The result list and call id are ignored, so the entry does not show how many
            // contacts were found.
            @Override
            public void onDirectorySearchManager_SearchComplete(List<Contact> places, String callid) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onDirectorySearchManager_LocalSearchResult(List<Contact> places, String callid) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onDirectorySearchManager_ErrorOccurred() {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

    private RoutingProxy.RoutingProxyObserver createRoutingProxyObserver(final OtcObservable proxy) {
        // Observer for the routing proxy. Several of its callbacks report errors, and each one
        // records just its method name.
        return new RoutingProxy.RoutingProxyObserver() {
            @Override
            public void onSetRouteSuccess(String routingProfileName) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRoutingStateError(RoutingError error) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRoutingStateChanged(String callid, RoutingState state) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRoutingProfilesSuccess() {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRoutingProfilesError(RoutingError reason) {
                recordEvent(proxy, this, getMethodName());
            }

            // Same message as RoutingMgr's onRoutingProfileError. Only the source class separates
            // proxy errors from manager errors.
            @Override
            public void onRoutingProfileError(String callid, RoutingError reason) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRoutingProfileChanged(String callid, RoutingProfile profile) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRoutingProfilesChanged(String callid, List<RoutingProfile> routingProfiles) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRoutingErrorOccured(MwError reason) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onRoutingApplyProfileRouteError(String callid, RoutingError error) {
                recordEvent(proxy, this, getMethodName());
            }

            @Override
            public void onGetRoutingProfileError(String callid, RoutingError error) {
                recordEvent(proxy, this, getMethodName());
            }

            // Identity comparison, matching only this instance, as for every observer created in
            // this class.
            @Override
            public boolean equals(OtcObserver object) {
                return this == object;
            }
        };
    }

}
