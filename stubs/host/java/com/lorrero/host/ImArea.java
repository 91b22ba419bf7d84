/*
 * The instant messages of the communicationManager area of the middleware stand-in: IM sessions
 * between the server's accounts (kept in the server's data as "imSessions": id, parties' user ids,
 * open, begin, messages, who is typing). openIMSession and openIMSessionMultipleUsers open one
 * with one or several people (onComMg_IMSessionCreated); sendIM puts the message in the session and in the inbox of each other
 * party's account, echoes it to the sender (onComMg_IM) and tells who got it online, offline or
 * not at all (onComMg_IMSendingStatusOfListParticipants); setUserIsTyping and closeIMSession are
 * heard by the other parties' pages; a closed session with messages goes into each party's history
 * (onHistoryMgr_newItem). Peer actions: `im ACCOUNT TEXT...` (a new session, when none is open
 * with that account, reaches its pages as onComMg_newCommunication, MediaStatus and
 * AllParticipants before the message; with no page signed in to the account, the message is kept
 * as an offline IM), `typing ACCOUNT [off]`, `imclose ACCOUNT`, and `inbox` (the messages that
 * reached the peer's account, and who is typing to it).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class ImArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.on("communicationManager.openIMSession", ImArea::openIMSession);
        registry.on("communicationManager.openIMSessionMultipleUsers", (page, args) -> {
            if (args.optJSONArray(0) != null) { // not the IM of a meeting: openIMSessionMultipleUsers("", meetingId, requestId)
                openIMSession(page, args);
            } else { // the meeting joined with its data
                MeetingArea.join(page, args.optString(1), new JSONObject().put("im", true));
            }
        });
        registry.on("communicationManager.sendIM", ImArea::sendIM);
        registry.on("communicationManager.setUserIsTyping", ImArea::setUserIsTyping);
        registry.on("communicationManager.closeIMSession", (page, args) -> close(session(args.optString(0))));
        registry.peer("im", ImArea::im);
        registry.peer("typing", ImArea::typing);
        registry.peer("imclose", ImArea::imclose);
        registry.peer("inbox", ImArea::inbox);
    }

    /**
     * openIMSession(userid, "", requestId) or openIMSessionMultipleUsers([userids], "", requestId):
     * a session between the account and those people.
     */
    private static void openIMSession(MiddlewarePage page, JSONArray args) throws Exception {
        JSONArray userids = args.optJSONArray(0) != null ? args.getJSONArray(0) : new JSONArray().put(args.optString(0));
        JSONArray parties = new JSONArray().put(page.account.optString("userid"));
        for (int i = 0; i < userids.length(); i++) {
            parties.put(userids.optString(i));
        }
        JSONObject session = open(parties);
        page.emit("onComMg_IMSessionCreated", new JSONObject().put("requestId", args.optString(2)).put("callId", session.getString("id")));
    }

    /** sendIM({"sessionId","message",...}): the message reaches the other parties. */
    private static void sendIM(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject session = session(request.optString("sessionId"));
        if (session == null || !session.optBoolean("open")) {
            return;
        }
        String from = page.account.optString("userid");
        send(session, from, request.optString("message"));
        JSONArray online = new JSONArray();
        JSONArray offline = new JSONArray();
        JSONArray nonOt = new JSONArray();
        for (String userid : others(session, from)) {
            JSONObject person = Server.get().participant(userid, null);
            JSONObject capabilities = person.optJSONObject("imCapabilities");
            if (capabilities == null || !capabilities.optBoolean("imOTC") && !capabilities.optBoolean("imFederatedUser")) {
                nonOt.put(userid);
            } else if (account(userid) == null || person.optString("presence").equals("offline")) {
                offline.put(userid);
            } else {
                online.put(userid);
            }
        }
        page.emit("onComMg_IMSendingStatusOfListParticipants", new JSONObject().put("callId", session.getString("id")).put("requestId", "")
                .put("listOTUserOnline", online).put("listOTUserOffline", offline).put("listNonOTUser", nonOt));
    }

    /** setUserIsTyping({"callId","isTyping"}, ""): the other parties' pages hear it. */
    private static void setUserIsTyping(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject session = session(request.optString("callId"));
        if (session != null && session.optBoolean("open")) {
            typing(session, page.account.optString("userid"), request.optBoolean("isTyping"));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Peer actions

    /** im ACCOUNT TEXT...: the peer sends a message to that account, in their open session or a new one. */
    private static String im(JSONObject peer, List<String> args) throws Exception {
        JSONObject to = args.size() >= 2 ? Server.get().account(args.get(0)) : null;
        if (to == null || to == peer) {
            return "im: ACCOUNT TEXT..., another account";
        }
        if (Server.sessions(to).isEmpty()) { // nobody signed in to take it: an offline IM (HistoryArea)
            return Areas.REGISTRY.peerActions.get("offlineim").act(peer, args);
        }
        String from = peer.optString("userid");
        JSONObject session = find(from, to.optString("userid"));
        if (session == null) {
            session = open(new JSONArray().put(from).put(to.optString("userid")));
            for (MiddlewarePage page : Server.sessions(to)) {
                JSONObject ids = new JSONObject().put("callId", session.getString("id"));
                page.emit("onComMg_newCommunication", new JSONObject(ids.toString()).put("requestId", ""));
                page.emit("onComMg_MediaStatus", new JSONObject(ids.toString()).put("mediasStatus", new JSONObject().put("im", true)));
                page.emit("onComMg_AllParticipants", new JSONObject(ids.toString())
                        .put("allParticipantsInfo", new JSONArray().put(Server.get().participant(from, to))));
            }
        }
        send(session, from, String.join(" ", args.subList(1, args.size())));
        return peer.optString("login") + " sends " + to.optString("login") + " an IM (" + session.getString("id") + ")";
    }

    /** typing ACCOUNT [off]: the peer starts (or stops) typing in their open session with that account. */
    private static String typing(JSONObject peer, List<String> args) throws Exception {
        JSONObject to = !args.isEmpty() && args.size() <= 2 ? Server.get().account(args.get(0)) : null;
        if (to == null || args.size() == 2 && !args.get(1).equals("off")) {
            return "typing: ACCOUNT [off]";
        }
        JSONObject session = find(peer.optString("userid"), to.optString("userid"));
        if (session == null) {
            return "typing: " + peer.optString("login") + " has no IM session with " + to.optString("login");
        }
        boolean typing = args.size() == 1;
        typing(session, peer.optString("userid"), typing);
        return peer.optString("login") + (typing ? " is typing to " : " stops typing to ") + to.optString("login");
    }

    /** imclose ACCOUNT: the peer closes their open session with that account. */
    private static String imclose(JSONObject peer, List<String> args) throws Exception {
        JSONObject to = args.size() == 1 ? Server.get().account(args.get(0)) : null;
        JSONObject session = to != null ? find(peer.optString("userid"), to.optString("userid")) : null;
        if (session == null) {
            return "imclose: ACCOUNT, with an open IM session";
        }
        close(session);
        return peer.optString("login") + " closes " + session.getString("id");
    }

    /** inbox: the messages that reached the peer's account, oldest first, and who is typing to it. */
    private static String inbox(JSONObject peer, List<String> args) throws Exception {
        Server server = Server.get();
        JSONArray inbox = peer.optJSONArray("inbox");
        StringBuilder out = new StringBuilder(peer.optString("login") + "'s inbox:");
        for (int i = 0; inbox != null && i < inbox.length(); i++) {
            JSONObject message = inbox.getJSONObject(i);
            out.append("\n  ").append(message.getString("session")).append(" from ").append(login(message.getString("from")))
                    .append(": ").append(message.getString("text"));
        }
        JSONArray sessions = server.data.optJSONArray("imSessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            for (String userid : others(session, peer.optString("userid"))) {
                if (session.optBoolean("open") && Server.contains(session.getJSONArray("typing"), userid)) {
                    out.append("\n  ").append(session.getString("id")).append(": ").append(login(userid)).append(" is typing");
                }
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Sessions

    /** A new open session between those people. */
    private static JSONObject open(JSONArray parties) throws Exception {
        JSONObject data = Server.get().data;
        if (!data.has("imSessions")) {
            data.put("imSessions", new JSONArray());
        }
        JSONArray sessions = data.getJSONArray("imSessions");
        JSONObject session = new JSONObject().put("id", "im" + (sessions.length() + 1))
                .put("parties", parties).put("open", true)
                .put("begin", System.currentTimeMillis()).put("messages", new JSONArray()).put("typing", new JSONArray());
        sessions.put(session);
        return session;
    }

    /** The session of that id, or null. */
    private static JSONObject session(String id) {
        JSONArray sessions = Server.get().data.optJSONArray("imSessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            if (sessions.optJSONObject(i).optString("id").equals(id)) {
                return sessions.optJSONObject(i);
            }
        }
        return null;
    }

    /** The newest open session of these two people, or null. */
    private static JSONObject find(String a, String b) {
        JSONArray sessions = Server.get().data.optJSONArray("imSessions");
        for (int i = sessions != null ? sessions.length() - 1 : -1; i >= 0; i--) {
            JSONObject session = sessions.optJSONObject(i);
            JSONArray parties = session.optJSONArray("parties");
            if (session.optBoolean("open") && Server.contains(parties, a) && Server.contains(parties, b)) {
                return session;
            }
        }
        return null;
    }

    /** The message goes into the session and the other parties' inboxes; every party's pages hear it. */
    private static void send(JSONObject session, String from, String text) throws Exception {
        long now = System.currentTimeMillis();
        session.getJSONArray("messages").put(new JSONObject().put("from", from).put("text", text));
        for (String userid : others(session, from)) {
            JSONObject account = account(userid);
            if (account != null) {
                if (!account.has("inbox")) {
                    account.put("inbox", new JSONArray());
                }
                account.getJSONArray("inbox").put(new JSONObject().put("session", session.getString("id")).put("from", from).put("text", text));
            }
        }
        for (MiddlewarePage page : pages(session)) {
            page.emit("onComMg_IM", new JSONObject().put("callId", session.getString("id")).put("imDatas", new JSONObject()
                    .put("senderParticipant", Server.get().participant(from, page.account))
                    .put("msSinceFirstOf1970", String.valueOf(now)).put("message", text)));
        }
    }

    /** The party starts or stops typing; the other parties' pages hear it. */
    private static void typing(JSONObject session, String userid, boolean typing) throws Exception {
        JSONArray typists = session.getJSONArray("typing");
        for (int i = typists.length() - 1; i >= 0; i--) {
            if (typists.getString(i).equals(userid)) {
                typists.remove(i);
            }
        }
        if (typing) {
            typists.put(userid);
        }
        for (MiddlewarePage page : pages(session)) {
            if (!page.account.optString("userid").equals(userid)) {
                page.emit("onComMg_onUserTypingIM", new JSONObject().put("callId", session.getString("id"))
                        .put("participant", Server.get().participant(userid, page.account)).put("isTyping", typing));
            }
        }
    }

    /**
     * The session ends for every party (onComMg_closeCommunication); if messages were exchanged,
     * it goes into the history of each party's account, with the others as the correspondents.
     */
    private static void close(JSONObject session) throws Exception {
        if (session == null || !session.optBoolean("open")) {
            return;
        }
        session.put("open", false).put("typing", new JSONArray());
        for (MiddlewarePage page : pages(session)) {
            page.emit("onComMg_closeCommunication", new JSONObject().put("callId", session.getString("id")));
        }
        JSONArray messages = session.getJSONArray("messages");
        if (messages.length() == 0) {
            return;
        }
        long begin = session.getLong("begin");
        JSONArray parties = session.getJSONArray("parties");
        for (int i = 0; i < parties.length(); i++) {
            JSONObject account = account(parties.getString(i));
            if (account == null) {
                continue;
            }
            JSONObject entry = new JSONObject().put("id", HistoryArea.nextId()).put("type", "im")
                    .put("with", others(session, parties.getString(i)).get(0))
                    .put("minutesAgo", (Server.get().loadedAt - begin) / 60000.0)
                    .put("seconds", (System.currentTimeMillis() - begin) / 1000).put("messages", messages);
            account.getJSONArray("history").put(entry);
            for (MiddlewarePage page : Server.sessions(account)) {
                page.emit("onHistoryMgr_newItem", HistoryArea.item(entry, account));
            }
        }
    }

    /** The parties of the session but that one. */
    private static List<String> others(JSONObject session, String userid) {
        List<String> others = new ArrayList<String>();
        JSONArray parties = session.optJSONArray("parties");
        for (int i = 0; i < parties.length(); i++) {
            if (!parties.optString(i).equals(userid)) {
                others.add(parties.optString(i));
            }
        }
        return others;
    }

    /** The pages signed in to the accounts of the session's parties. */
    private static List<MiddlewarePage> pages(JSONObject session) {
        List<MiddlewarePage> pages = new ArrayList<MiddlewarePage>();
        for (MiddlewarePage page : Server.get().sessions) {
            if (page.account != null && Server.contains(session.optJSONArray("parties"), page.account.optString("userid"))) {
                pages.add(page);
            }
        }
        return pages;
    }

    /** The account of that user id, or null. */
    private static JSONObject account(String userid) {
        JSONArray accounts = Server.get().data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("userid").equals(userid)) {
                return accounts.optJSONObject(i);
            }
        }
        return null;
    }

    /** The login of the account of that user id, or the user id. */
    private static String login(String userid) {
        JSONObject account = account(userid);
        return account != null ? account.optString("login") : userid;
    }
}
