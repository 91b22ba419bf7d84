/*
 * The participantManager area of the middleware stand-in: after the sign-in, the local user
 * (onParticipantMgr_localParticipantChange) and the favourites (onParticipantMgr_participantUpdate);
 * the peer action `presence STATUS`, which every signed-in page hears; createFavourite and
 * deleteFavourite change the account's favourites (a person out of the directory is refused);
 * getCollaborationPresence answers a person's presence.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

final class ParticipantArea implements Area {

    /** The presences a participant can have. */
    private static final List<String> PRESENCES = Arrays.asList("available", "online", "onthephone", "busy", "berightback",
            "in-a-meeting", "not-available", "offline");

    @Override
    public void register(Areas.Registry registry) {
        registry.peer("presence", ParticipantArea::presence);
        registry.on("participantManager.createFavourite", (page, args) -> favourite(page, args, true));
        registry.on("participantManager.deleteFavourite", (page, args) -> favourite(page, args, false));
        registry.on("participantManager.getCollaborationPresence", ParticipantArea::collaborationPresence);
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        Server server = Server.get();
        page.emit("onParticipantMgr_localParticipantChange", localParticipantChange(page.account));
        JSONArray favourites = page.account.optJSONArray("favourites");
        for (int i = 0; i < favourites.length(); i++) {
            page.emit("onParticipantMgr_participantUpdate", participantUpdate(server.participant(favourites.optString(i), page.account)));
        }
    }

    /** The local participant of the account: its local data and its own participant. */
    static JSONObject localParticipantChange(JSONObject account) {
        try {
            JSONObject local = new JSONObject(account.optJSONObject("local").toString());
            local.put("participant", Server.get().participant(account.optString("userid"), null));
            return new JSONObject().put("localParticipant", local);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject participantUpdate(JSONObject participant) {
        try {
            return new JSONObject().put("requestId", "").put("participant", participant);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** presence STATUS: the account's presence changes, and every signed-in page is told. */
    private static String presence(JSONObject account, List<String> args) throws Exception {
        if (args.size() != 1 || !PRESENCES.contains(args.get(0))) {
            return "presence: one of " + PRESENCES;
        }
        Server server = Server.get();
        String userid = account.optString("userid");
        server.person(userid).put("presence", args.get(0));
        for (MiddlewarePage page : server.sessions) {
            if (page.account == account) {
                page.emit("onParticipantMgr_localParticipantChange", localParticipantChange(account));
            } else {
                page.emit("onParticipantMgr_participantUpdate", participantUpdate(server.participant(userid, page.account)));
            }
        }
        return account.optString("login") + " is " + args.get(0);
    }

    /** createFavourite(participant, requestId) or deleteFavourite(...): the account's favourites change. */
    private static void favourite(MiddlewarePage page, JSONArray args, boolean add) throws Exception {
        Server server = Server.get();
        String userid = args.getJSONObject(0).optString("userid");
        String requestId = args.optString(1);
        if (server.person(userid) == null) {
            page.emit("onParticipantMgr_ErrorOccurred", new JSONObject().put("requestId", requestId)
                    .put("calledApi", add ? "createFavourite" : "deleteFavourite")
                    .put("category_errorKey", "PARTICIPANT").put("labelKey", "UNKNOWN_PARTICIPANT"));
            return;
        }
        JSONArray favourites = page.account.getJSONArray("favourites");
        for (int i = favourites.length() - 1; i >= 0; i--) {
            if (favourites.getString(i).equals(userid)) {
                favourites.remove(i);
            }
        }
        if (add) {
            favourites.put(userid);
        }
        page.emit("onParticipantMgr_participantUpdate", participantUpdate(server.participant(userid, page.account)).put("requestId", requestId));
    }

    /** getCollaborationPresence(participant, requestId): the presence of a person of the directory. */
    private static void collaborationPresence(MiddlewarePage page, JSONArray args) throws Exception {
        Server server = Server.get();
        String userid = args.getJSONObject(0).optString("userid");
        if (server.person(userid) != null) {
            page.emit("onParticipantMgr_collaborationPresence", new JSONObject()
                    .put("participant", server.participant(userid, page.account)).put("presence", server.person(userid).optString("presence")));
        }
    }
}
