/*
 * The communicationManager area of the middleware stand-in, for calls: the account's calls on the
 * server (Calls) shown to the app as communications (onComMg_* events), each one known by the call
 * id of its first call.
 * - A call the app makes (createAudioCall) leaves from the soft phone the app registered for the
 *   page (SipMgr.MakeAudioCall, the number made dialable by the app's numbering rules: message
 *   makeDialable), or, in dial-from mode (setDialFromMode) or without a registered soft phone, from
 *   the routing's current device through the server (3PCC).
 * - The soft phone's call events (nativeInterface.dispatch('onNativeInterface_SIPEvent')) are linked
 *   to the communications: dialing in progress, an invitation, connected, held, closed; its
 *   registration changes say whether it can call. The calls on another device are followed on
 *   the server (a listener on Calls).
 * - takeCall, releaseCall, declineCall, redirectToVoiceMail (the caller is put through to the
 *   voicemail), holdCall, retrieveCall (the other call held), sendDTMF act on the call's soft
 *   phone leg or on the server; addOneAudioParticipantMore holds the call, calls the number and,
 *   once answered, makes a conference of the two calls, whose participants are muted, unmuted
 *   and removed.
 * - An ended call stands in the history of both parties (onHistoryMgr_newItem).
 * Peer action `calls`: the peer's calls, their state, numbers and DTMF received.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CommunicationArea implements Area {

    private static final Pattern EVENT = Pattern.compile("<callEvent type=\"(\\w+)\"><call id=\"([^\"]*)\"(?: state=\"(\\w+)\")?");

    /** What becomes of a call the soft phone placed, told its id. */
    private interface Placed {
        void accept(String leg) throws Exception;
    }

    /** What a page knows of its account's calls. */
    private static final class Session {
        /** The soft phone is registered. */
        boolean registered;
        /** The next call leaves from the routing's current device. */
        boolean dialFrom;
        /** What the next calls the soft phone places are for, in order. */
        final Deque<Placed> dialling = new ArrayDeque<Placed>();
        /** The communication of each call, by call id (a conference has several calls). */
        final Map<String, String> legs = new LinkedHashMap<String, String>();
        /** The soft phone's state of each of its calls. */
        final Map<String, String> states = new HashMap<String, String>();
        /** The muted participants (user ids) of each conference. */
        final Map<String, Set<String>> muted = new HashMap<String, Set<String>>();
    }

    private static final Map<MiddlewarePage, Session> SESSIONS = new WeakHashMap<MiddlewarePage, Session>();
    /** When each call began and was answered (epoch ms), for the history. */
    private static final Map<Calls.Call, long[]> TIMES = new WeakHashMap<Calls.Call, long[]>();
    /** The calls replaced by the same call on another device (no history of their own). */
    private static final Set<Calls.Call> MOVED = Collections.newSetFromMap(new WeakHashMap<Calls.Call, Boolean>());
    private static Calls listened;

    @Override
    public void register(Areas.Registry registry) {
        registry.on("nativeInterface.dispatch.onNativeInterface_SIPRegisterChange", (page, args) -> session(page).registered =
                args.getJSONArray(1).getString(0).equals("connect") && args.getJSONArray(1).getString(1).equals("success"));
        registry.on("nativeInterface.dispatch.onNativeInterface_SIPEvent", CommunicationArea::sipEvent);
        registry.on("communicationManager.createAudioCall", CommunicationArea::createAudioCall);
        registry.on("communicationManager.setDialFromMode", (page, args) -> session(page).dialFrom = args.getBoolean(0));
        registry.on("communicationManager.takeCall", (page, args) -> take(page, args.getJSONObject(0).optString("callId")));
        registry.on("communicationManager.releaseCall", (page, args) -> release(page, args.optString(0), "HangupCall"));
        registry.on("communicationManager.declineCall", (page, args) -> release(page, args.optString(0), "RejectCall"));
        registry.on("communicationManager.redirectToVoiceMail", CommunicationArea::redirectToVoiceMail);
        registry.on("communicationManager.holdCall", (page, args) -> hold(page, args.getJSONObject(0).optString("callId"), true));
        registry.on("communicationManager.retrieveCall", (page, args) -> retrieve(page, args.getJSONObject(0).optString("callId")));
        registry.on("communicationManager.sendDTMF", CommunicationArea::sendDtmf);
        registry.on("communicationManager.switchDevice", CommunicationArea::switchDevice);
        registry.on("communicationManager.addOneAudioParticipantMore", CommunicationArea::addParticipant);
        registry.on("communicationManager.removeParticipant", CommunicationArea::removeParticipant);
        registry.on("communicationManager.muteParticipant",
                (page, args) -> mute(page, args.optString(1), args.getJSONObject(0).optString("userid"), true));
        registry.on("communicationManager.unMuteParticipant",
                (page, args) -> mute(page, args.optString(1), args.getJSONObject(0).optString("userid"), false));
        registry.on("communicationManager.muteAll", (page, args) -> mute(page, args.getJSONObject(0).optString("callId"), null, true));
        registry.on("communicationManager.unmuteAllParticipants", (page, args) -> mute(page, args.optString(0), null, false));
        registry.peer("calls", CommunicationArea::calls);
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        Calls calls = Server.get().calls;
        if (calls != listened) {
            listened = calls;
            calls.listen(CommunicationArea::changed);
        }
    }

    private static Session session(MiddlewarePage page) {
        return SESSIONS.computeIfAbsent(page, p -> new Session());
    }

    private static String login(MiddlewarePage page) {
        return page.account.optString("login");
    }

    // ---------------------------------------------------------------------------------------------
    // Making a call

    /** createAudioCall({"target":"NUMBER_TO_CALL","numberToCall":n}, requestId) */
    private static void createAudioCall(MiddlewarePage page, JSONArray args) throws Exception {
        String requestId = args.optString(1);
        String number = args.getJSONObject(0).optString("numberToCall");
        Session session = session(page);
        if (session.dialFrom || !session.registered) {
            callFromDevice(page, requestId, number);
            return;
        }
        softPhoneCall(page, number, requestId, leg -> {
            session.legs.put(leg, leg);
            emit(page, "onComMg_sipDialingInProgress", "", leg, "requestId", requestId);
            emit(page, "onComMg_sipCallIdLinkage", leg, leg);
            emit(page, "onComMg_AllParticipants", leg, "", "allParticipantsInfo",
                    new JSONArray().put(party(page, Server.get().calls.find(leg))));
        });
    }

    /** The soft phone calls the number made dialable; placed is told the call's id. */
    private static void softPhoneCall(MiddlewarePage page, String number, String requestId, Placed placed) throws Exception {
        page.send("makeDialable", new JSONObject().put("number", number), dialable -> {
            if (!dialable.isEmpty()) {
                session(page).dialling.add(placed);
                page.softPhone("MakeAudioCall", dialable, Calls.number(login(page)));
            } else {
                try {
                    emit(page, "onComMg_dialingFailure", "", "", "requestId", requestId, "cause", "INVALID_NUMBER", "reason", "");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** The server calls the number from the routing's current device (3PCC). */
    private static void callFromDevice(MiddlewarePage page, String requestId, String number) throws Exception {
        JSONObject device = currentDevice(page.account);
        Calls.Call call = Server.get().calls.place(login(page), device.optString("number"), number, true);
        session(page).legs.put(call.id, call.id);
        emit(page, "onComMg_3PccDialingInProgress", call.id, "", "requestId", requestId, "dialingDevice", device.optString("deviceId"));
        emit(page, "onComMg_newCommunication", call.id, "", "requestId", requestId);
        emit(page, "onComMg_AllParticipants", call.id, "", "allParticipantsInfo", new JSONArray().put(party(page, call)));
        emit(page, "onComMg_MediaStatus", call.id, "", "mediasStatus", new JSONObject().put("audio", true));
        emit(page, "onComMg_callMediaOpened", call.id, "", "callState", "Calling", "localSipUsed", false,
                "remotePartyInfo", party(page, call));
    }

    /** The account's audio in the meeting: the server calls the meeting's number from its current device, a call hanging up ends. */
    static void meetingAudio(MiddlewarePage page, String meeting, String number) throws Exception {
        if (!session(page).legs.containsValue(meeting)) {
            Calls.Call call = Server.get().calls.place(login(page), currentDevice(page.account).optString("number"), number, true);
            Server.get().calls.answer(call);
            session(page).legs.put(call.id, meeting);
        }
    }

    /** The presentation destination of the account's routing that is its current device. */
    private static JSONObject currentDevice(JSONObject account) throws Exception {
        JSONObject state = RoutingArea.state(account);
        JSONArray destinations = state.getJSONArray("presentationRoute").getJSONObject(0).getJSONArray("destination");
        for (int i = 0; i < destinations.length(); i++) {
            if (destinations.getJSONObject(i).optString("deviceId").equals(state.optString("currentDeviceId"))) {
                return destinations.getJSONObject(i);
            }
        }
        return new JSONObject().put("deviceId", state.optString("currentDeviceId")).put("number", Calls.number(account.optString("login")));
    }

    // ---------------------------------------------------------------------------------------------
    // The soft phone's events

    /** nativeInterface.dispatch('onNativeInterface_SIPEvent', [event]): a call event of the soft phone. */
    private static void sipEvent(MiddlewarePage page, JSONArray args) throws Exception {
        Matcher m = EVENT.matcher(args.getJSONArray(1).getString(0));
        if (m.find()) {
            callEvent(page, m.group(1), m.group(2), m.group(3));
        }
    }

    private static void callEvent(MiddlewarePage page, String type, String leg, String state) throws Exception {
        Session session = session(page);
        String before = type.equals("removed") ? session.states.remove(leg) : session.states.put(leg, state);
        if ("RINGING_OUTGOING".equals(state)) {
            Placed placed = session.dialling.poll();
            if (placed != null) {
                placed.accept(leg);
            }
        } else if ("RINGING_INCOMING".equals(state)) {
            session.legs.put(leg, leg);
            invitation(page, Server.get().calls.find(leg));
        }
        String communication = session.legs.get(leg);
        if (communication == null) {
            return;
        }
        if (type.equals("removed")) {
            removed(page, leg, "RINGING_OUTGOING".equals(before));
        } else if (!leg.equals(first(session, communication))) {
            if ("ACTIVE".equals(state) && "RINGING_OUTGOING".equals(before)) {
                joined(page, communication, leg);
            }
        } else if ("ACTIVE".equals(state)) {
            emit(page, "onComMg_sipSessionConnected", communication, leg, "mediasStatus", new JSONObject().put("audio", true));
            capabilities(page, communication);
        } else if ("HELD".equals(state)) {
            Calls.Call call = Server.get().calls.find(leg);
            emit(page, "onComMg_updateCallMediaState", communication, leg, "callState",
                    call.holding.size() > 1 ? "Hold" : "Active Hold", "localSipUsed", true);
            capabilities(page, communication);
        }
    }

    /** A call rings the account's soft phone. */
    private static void invitation(MiddlewarePage page, Calls.Call call) throws Exception {
        JSONObject voicemail = page.account.optJSONObject("voicemail");
        boolean divert = voicemail != null && !voicemail.optString("number").isEmpty()
                && page.account.getJSONObject("routing").getJSONArray("overflowRoute").length() > 0;
        JSONObject capabilities = new JSONObject().put("ableToAnswer", true).put("ableToAnswerUsingIM", false)
                .put("ableToReject", true).put("ableToDivert_to_VoiceMail", divert).put("ableToDivert_to_Device", false)
                .put("ableToRelease", true);
        emit(page, "onComMg_audioMediaInvitation", call.id, call.id, "capabilities", capabilities,
                "participants", new JSONArray(), "callerInfo", party(page, call));
    }

    /** A call of the page's account ended: its communication loses a participant, or closes. */
    private static void removed(MiddlewarePage page, String leg, boolean ringing) throws Exception {
        Session session = session(page);
        String communication = session.legs.remove(leg);
        Calls.Call call = Server.get().calls.find(leg);
        if (session.legs.containsValue(communication)) {
            emit(page, "onComMg_removeParticipant", communication, "", "removedParticipant", party(page, call));
        } else if (ringing && !login(page).equals(call.endedBy)) {
            session.muted.remove(communication);
            emit(page, "onComMg_dialingFailure", communication, leg, "requestId", "", "cause", "BUSY", "reason", "");
        } else {
            session.muted.remove(communication);
            emit(page, "onComMg_closeCommunication", communication, leg);
        }
    }

    /** The first call of a communication. */
    private static String first(Session session, String communication) {
        for (Map.Entry<String, String> leg : session.legs.entrySet()) {
            if (leg.getValue().equals(communication)) {
                return leg.getKey();
            }
        }
        return null;
    }

    /** The calls of a communication. */
    private static List<Calls.Call> calls(Session session, String communication) {
        List<Calls.Call> calls = new ArrayList<Calls.Call>();
        for (Map.Entry<String, String> leg : session.legs.entrySet()) {
            if (leg.getValue().equals(communication)) {
                calls.add(Server.get().calls.find(leg.getKey()));
            }
        }
        return calls;
    }

    // ---------------------------------------------------------------------------------------------
    // Acting on a communication

    /** takeCall: the soft phone answers, the account's other active call held first. */
    private static void take(MiddlewarePage page, String communication) throws Exception {
        holdOthers(page, communication);
        for (Calls.Call call : calls(session(page), communication)) {
            page.softPhone("AcceptCall", call.id);
        }
    }

    /** releaseCall or declineCall: each call of the communication ends (method: the soft phone's way). */
    private static void release(MiddlewarePage page, String communication, String method) {
        for (Calls.Call call : calls(session(page), communication)) {
            release(call, page, method);
        }
    }

    private static void release(Calls.Call call, MiddlewarePage page, String method) {
        if (call.otherDevice.contains(login(page))) {
            Server.get().calls.end(call, login(page), "");
        } else {
            page.softPhone(method, call.id);
        }
    }

    /** redirectToVoiceMail(callId): the caller is put through to the account's voicemail. */
    private static void redirectToVoiceMail(MiddlewarePage page, JSONArray args) {
        Calls calls = Server.get().calls;
        for (Calls.Call call : calls(session(page), args.optString(0))) {
            if (call.state == Calls.State.RINGING && login(page).equals(call.callee)) {
                calls.answer(calls.place(call.caller, call.from, page.account.optJSONObject("voicemail").optString("number")));
                calls.end(call, login(page), "");
            }
        }
    }

    /** The communication is held (held) or resumed, on the soft phone or on the server. */
    private static void hold(MiddlewarePage page, String communication, boolean held) {
        for (Calls.Call call : calls(session(page), communication)) {
            if (call.otherDevice.contains(login(page))) {
                Server.get().calls.hold(call, login(page), held);
            } else {
                page.softPhone(held ? "HoldCall" : "ResumeCall", call.id);
            }
        }
    }

    /** retrieveCall: the communication is resumed, the account's other active call held first. */
    private static void retrieve(MiddlewarePage page, String communication) throws Exception {
        holdOthers(page, communication);
        hold(page, communication, false);
    }

    /** Holds the account's active soft phone calls of other communications. */
    private static void holdOthers(MiddlewarePage page, String communication) {
        Session session = session(page);
        for (Map.Entry<String, String> leg : new ArrayList<Map.Entry<String, String>>(session.legs.entrySet())) {
            if (!leg.getValue().equals(communication) && "ACTIVE".equals(session.states.get(leg.getKey()))) {
                page.softPhone("HoldCall", leg.getKey());
            }
        }
    }

    /** switchDevice(callId, deviceId): the account's side of the call moves to that device (its soft phone's: back to the soft phone). */
    private static void switchDevice(MiddlewarePage page, JSONArray args) throws Exception {
        Session session = session(page);
        String communication = args.optString(0);
        boolean softPhone = false;
        JSONArray devices = page.account.getJSONObject("local").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            softPhone |= devices.getJSONObject(i).optString("id").equals(args.optString(1))
                    && devices.getJSONObject(i).optString("type").equals("SOFTPHONE");
        }
        for (Calls.Call call : calls(session, communication)) {
            if (call.state == Calls.State.ACTIVE && call.otherDevice.contains(login(page)) == softPhone) {
                MOVED.add(call);
                Calls.Call moved = Server.get().calls.move(call, login(page), !softPhone);
                TIMES.put(moved, TIMES.get(call));
                session.legs.remove(call.id);
                session.legs.put(moved.id, communication);
                if (!softPhone) {
                    emit(page, "onComMg_updateCallMediaState", communication, "", "callState", "Conversation", "localSipUsed", false);
                }
            }
        }
    }

    /** sendDTMF(callId, tones, sipSessionId, "") */
    private static void sendDtmf(MiddlewarePage page, JSONArray args) {
        for (Calls.Call call : calls(session(page), args.optString(0))) {
            if (call.otherDevice.contains(login(page))) {
                Server.get().calls.dtmf(call, login(page), args.optString(1));
            } else {
                page.softPhone("SendDTMF", call.id, args.optString(1));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Conferences

    /** addOneAudioParticipantMore({"target":"NUMBER_TO_CALL","numberToCall":n}, callId): the call is held, the number called. */
    private static void addParticipant(MiddlewarePage page, JSONArray args) throws Exception {
        String communication = args.optString(1);
        hold(page, communication, true);
        softPhoneCall(page, args.getJSONObject(0).optString("numberToCall"), "", leg -> session(page).legs.put(leg, communication));
    }

    /** The number called answered: the communication becomes a conference led by the account, and is resumed. */
    private static void joined(MiddlewarePage page, String communication, String leg) throws Exception {
        Session session = session(page);
        session.muted.putIfAbsent(communication, new HashSet<String>());
        emit(page, "onComMg_addParticipant", communication, "", "newParticipantInfo", party(page, Server.get().calls.find(leg)));
        emit(page, "onComMg_communicationInformations", communication, "", "owner", page.account.optString("userid"),
                "subject", "", "lecture_mode", false, "vcs_conference", true);
        statuses(page, communication);
        hold(page, communication, false);
    }

    /** removeParticipant(callId, userid): that participant's call ends. */
    private static void removeParticipant(MiddlewarePage page, JSONArray args) {
        for (Calls.Call call : calls(session(page), args.optString(0))) {
            if (userid(call.other(login(page)), call).equals(args.optString(1))) {
                release(call, page, "HangupCall");
            }
        }
    }

    /** The participant userid (all participants when null) of the conference is muted or unmuted. */
    private static void mute(MiddlewarePage page, String communication, String userid, boolean muted) throws Exception {
        Set<String> set = session(page).muted.get(communication);
        if (set == null) {
            return;
        }
        for (Calls.Call call : calls(session(page), communication)) {
            String other = userid(call.other(login(page)), call);
            if (userid == null || other.equals(userid)) {
                if (muted) {
                    set.add(other);
                } else {
                    set.remove(other);
                }
            }
        }
        statuses(page, communication);
    }

    /** The status of each participant of the conference: the account leads it. */
    private static void statuses(MiddlewarePage page, String communication) throws Exception {
        Set<String> muted = session(page).muted.get(communication);
        String own = page.account.optString("userid");
        emit(page, "onComMg_participantStatus", communication, "", "participant", Server.get().participant(own, page.account),
                "statusInformation", new JSONObject().put("leader", true).put("audioLeg", true).put("audioMuted", muted.contains(own)));
        for (Calls.Call call : calls(session(page), communication)) {
            String other = userid(call.other(login(page)), call);
            emit(page, "onComMg_participantStatus", communication, "", "participant", party(page, call),
                    "statusInformation", new JSONObject().put("leader", false).put("audioLeg", true).put("audioMuted", muted.contains(other)));
        }
        capabilities(page, communication);
    }

    /** The user id of a party of the call (its number for an outside number). */
    private static String userid(String login, Calls.Call call) {
        return login != null ? Server.get().account(login).optString("userid") : call.to;
    }

    /** What the account can do in the communication, from its calls' states. */
    private static void capabilities(MiddlewarePage page, String communication) throws Exception {
        Session session = session(page);
        String state = session.states.get(first(session, communication));
        JSONObject capabilities = new JSONObject();
        for (String name : new String[] { "ableToStartPresentation", "ableToStopPresentation", "ableToDeletePresentation",
                "ableToUploadDocument", "ableToNavigateInPresentation", "ableToAddIMParticipant", "ableToMakeAudioEscalation",
                "ableToMakeIMEscalation", "ableToAddVideo" }) {
            capabilities.put(name, false);
        }
        boolean conference = session.muted.containsKey(communication);
        capabilities.put("ableToAddAudioParticipant", "ACTIVE".equals(state)).put("ableToDrop", true)
                .put("ableToHold", "ACTIVE".equals(state)).put("ableToRetrieve", "HELD".equals(state))
                .put("ableToSwitchDevice", "ACTIVE".equals(state) && !conference)
                .put("ableToMuteParticipant", conference).put("ableToUnMuteParticipant", conference);
        emit(page, "onComMg_localParticipantCapabilities", communication, "", "capabilities", capabilities);
    }

    // ---------------------------------------------------------------------------------------------
    // The server's calls

    /** A call changed on the server: the calls on another device follow it; an ended call stands in the history. */
    private static void changed(Calls.Call call) {
        long[] times = TIMES.computeIfAbsent(call, c -> new long[] { System.currentTimeMillis(), 0 });
        if (call.state == Calls.State.ACTIVE && times[1] == 0) {
            times[1] = System.currentTimeMillis();
        }
        try {
            for (MiddlewarePage page : new ArrayList<MiddlewarePage>(Server.get().sessions)) {
                if (call.otherDevice.contains(login(page)) && session(page).legs.containsKey(call.id) && !MOVED.contains(call)) {
                    otherDevice(page, call);
                }
            }
            if (call.state == Calls.State.ENDED && !MOVED.contains(call)) {
                history(call, call.caller, times);
                history(call, call.callee, times);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call of the page's account on another of its devices changed. */
    private static void otherDevice(MiddlewarePage page, Calls.Call call) throws Exception {
        String communication = session(page).legs.get(call.id);
        if (call.state == Calls.State.ENDED) {
            session(page).legs.remove(call.id);
            MeetingArea.leave(communication, page.account);
            emit(page, "onComMg_closeCommunication", communication, "");
        } else if (call.state == Calls.State.ACTIVE) {
            emit(page, "onComMg_updateCallMediaState", communication, "", "callState",
                    call.holding.contains(login(page)) ? "Hold" : "Conversation", "localSipUsed", false);
        }
    }

    /** The ended call stands in the history of the account login (none for an outside number). */
    private static void history(Calls.Call call, String login, long[] times) throws Exception {
        Server server = Server.get();
        JSONObject account = login != null ? server.account(login) : null;
        if (account == null) {
            return;
        }
        boolean outgoing = login.equals(call.caller);
        boolean answered = times[1] != 0;
        HistoryArea.add(account, new JSONObject().put("id", HistoryArea.nextId()).put("type", "audio")
                .put("with", userid(call.other(login), call)).put("minutesAgo", (server.loadedAt - times[0]) / 60000.0)
                .put("seconds", answered ? (System.currentTimeMillis() - times[1]) / 1000 : 0)
                .put("outgoing", outgoing).put("answered", answered).put("isMissed", !outgoing && !answered)
                .put("acknowledged", outgoing || answered));
    }

    /** calls: the peer's calls, one per line. */
    private static String calls(JSONObject account, List<String> args) {
        String login = account.optString("login");
        StringBuilder lines = new StringBuilder();
        for (Calls.Call call : Server.get().calls.of(login)) {
            boolean outgoing = login.equals(call.caller);
            lines.append(lines.length() > 0 ? "\n" : "").append(call.id).append(outgoing ? " to " : " from ")
                    .append(call.number(call.other(login))).append(' ').append(call.state)
                    .append(call.holding.isEmpty() ? "" : " held by " + call.holding)
                    .append(call.dtmf.containsKey(call.other(login)) ? " DTMF " + call.dtmf.get(call.other(login)) : "");
        }
        return lines.length() > 0 ? lines.toString() : login + " has no call";
    }

    // ---------------------------------------------------------------------------------------------
    // Events

    /** The other party of the call, as a participant seen by the page's account. */
    private static JSONObject party(MiddlewarePage page, Calls.Call call) {
        return Server.get().participant(userid(call.other(login(page)), call), page.account);
    }

    /** Emits an event about a communication: its ids, then the other fields as name, value pairs. */
    private static void emit(MiddlewarePage page, String event, String callId, String sipSessionId, Object... fields) throws Exception {
        JSONObject element = new JSONObject();
        if (!callId.isEmpty()) {
            element.put("callId", callId);
        }
        if (!sipSessionId.isEmpty()) {
            element.put("sipSessionId", sipSessionId);
        }
        for (int i = 0; i < fields.length; i += 2) {
            element.put((String) fields[i], fields[i + 1]);
        }
        page.emit(event, element);
    }
}
