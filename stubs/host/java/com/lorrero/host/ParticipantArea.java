/*
 * The participantManager area of the middleware stand-in: after the sign-in, the local user
 * (onParticipantMgr_localParticipantChange) and the favourites (onParticipantMgr_participantUpdate);
 * the peer action `presence STATUS`, which every signed-in page hears.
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
}
