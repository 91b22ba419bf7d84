/*
 * The meetingManager area of the middleware stand-in: after the sign-in, the meetings the account
 * owns or is invited to (onMeetingMgr_meetingUpdated each, then onMeetingMgr_meetingsLoaded).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

final class MeetingArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        JSONArray meetings = Server.get().data.optJSONArray("meetings");
        String userid = page.account.optString("userid");
        try {
            for (int i = 0; i < meetings.length(); i++) {
                JSONObject meeting = meetings.getJSONObject(i);
                if (meeting.optString("owner").equals(userid) || invited(meeting, userid)) {
                    page.emit("onMeetingMgr_meetingUpdated", new JSONObject().put("meeting", meeting(meeting, page)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        page.emitData("onMeetingMgr_meetingsLoaded", new JSONArray());
    }

    static boolean invited(JSONObject meeting, String userid) {
        JSONArray invited = meeting.optJSONArray("invited");
        for (int i = 0; i < invited.length(); i++) {
            if (invited.optJSONObject(i).optString("userid").equals(userid)) {
                return true;
            }
        }
        return false;
    }

    /** The meeting as the middleware sends it to that page's account. */
    static JSONObject meeting(JSONObject meeting, MiddlewarePage page) throws Exception {
        Server server = Server.get();
        long start = server.at(meeting.optDouble("startsInMinutes"));
        long end = start + meeting.optLong("minutes") * 60000;
        JSONArray invited = new JSONArray();
        for (int i = 0; i < meeting.getJSONArray("invited").length(); i++) {
            JSONObject entry = meeting.getJSONArray("invited").getJSONObject(i);
            invited.put(server.participant(entry.optString("userid"), page.account).put("isLeader", entry.optBoolean("leader")));
        }
        JSONArray documents = new JSONArray();
        for (int i = 0; i < meeting.getJSONArray("documents").length(); i++) {
            JSONObject document = meeting.getJSONArray("documents").getJSONObject(i);
            documents.put(new JSONObject(document.toString()).put("curPage", 1).put("status", "ready"));
        }
        String join = page.serverUrl() + "/meeting/" + meeting.optString("vanity");
        return new JSONObject().put("callId", meeting.optString("id")).put("type", meeting.optString("type"))
                .put("vanity", meeting.optString("vanity")).put("subject", meeting.optString("subject"))
                .put("profileId", meeting.optString("profileId")).put("audioPassword", meeting.optString("audioPassword"))
                .put("webPassword", meeting.optString("webPassword")).put("accessCodes", meeting.getJSONObject("accessCodes"))
                .put("joinUrls", new JSONObject().put("leader", join + "?leader").put("participant", join))
                .put("timeInfo", new JSONObject().put("start_utc", String.valueOf(start / 1000)).put("end_utc", String.valueOf(end / 1000))
                        .put("timezone", meeting.optString("timezone")))
                .put("listInvited", invited).put("listDocuments", documents)
                .put("ownerParticipant", server.participant(meeting.optString("owner"), page.account));
    }
}
