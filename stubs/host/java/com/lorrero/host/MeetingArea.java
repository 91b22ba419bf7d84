/*
 * The meetingManager area of the middleware stand-in: after the sign-in, the meetings the account
 * owns or is invited to (onMeetingMgr_meetingUpdated and onMeetingMgr_meetingStatusChanged each,
 * then onMeetingMgr_meetingsLoaded); createMeeting, modifyMeetingWithAll and deleteMeeting on the
 * server's meetings, each change pushed to every signed-in page it concerns; joinMeeting (and
 * communicationManager.joinMeetingWithAudio, and the IM of a meeting that ImArea hands over)
 * answered with the conference conversation and what the meeting shares (PresentationArea,
 * SharingArea), the audio a call from the account's current device (CommunicationArea) whose end
 * makes the person leave the meeting; the
 * synchronous nextRecurringMeeting, the next occurrence computed from the meeting's recurrence;
 * the peer action `invite LOGIN SUBJECT MINUTES` (a meeting starting in MINUTES minutes, an hour
 * long, owned by the peer, LOGIN invited).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class MeetingArea implements Area {

    private static final String SCHEDULE_FAILED = "Conference schedule failed !!!";
    private static final String MODIFICATION_FAILED = "Conference modification failed !!!";
    /** The occurrences a recurring meeting lists (the app keeps ten). */
    private static final int OCCURRENCES = 10;

    @Override
    public void register(Areas.Registry registry) {
        registry.on("meetingManager.createMeeting", MeetingArea::createMeeting);
        registry.on("meetingManager.modifyMeetingWithAll", MeetingArea::modifyMeeting);
        registry.on("meetingManager.deleteMeeting", MeetingArea::deleteMeeting);
        registry.on("meetingManager.joinMeeting", (page, args) -> join(page, args.getJSONObject(0).optString("callId"),
                new JSONObject().put("im", true).put("presentation", true)));
        registry.on("communicationManager.joinMeetingWithAudio", (page, args) -> join(page, args.optString(0),
                new JSONObject().put("audio", true)));
        registry.evaluation("meetingManager.nextRecurringMeeting", MeetingArea::nextRecurringMeeting);
        registry.peer("invite", MeetingArea::invite);
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        JSONArray meetings = Server.get().meetings();
        try {
            for (int i = 0; i < meetings.length(); i++) {
                if (concerns(meetings.getJSONObject(i), page.account)) {
                    send(page, meetings.getJSONObject(i));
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

    /** Whether the account owns the meeting or is invited to it. */
    static boolean concerns(JSONObject meeting, JSONObject account) {
        String userid = account == null ? "" : account.optString("userid");
        return meeting.optString("owner").equals(userid) || invited(meeting, userid);
    }

    /** The meeting and its state, to a page. */
    private static void send(MiddlewarePage page, JSONObject meeting) throws Exception {
        page.emit("onMeetingMgr_meetingUpdated", new JSONObject().put("meeting", meeting(meeting, page)));
        status(page, meeting);
    }

    static void status(MiddlewarePage page, JSONObject meeting) throws Exception {
        page.emit("onMeetingMgr_meetingStatusChanged", new JSONObject().put("state", state(meeting))
                .put("callId", meeting.optString("id")).put("vanity", meeting.optString("vanity")));
    }

    /** The meeting and its state, to every signed-in page it concerns. */
    private static void push(JSONObject meeting) throws Exception {
        for (MiddlewarePage page : Server.get().sessions) {
            if (concerns(meeting, page.account)) {
                send(page, meeting);
            }
        }
    }

    /** active while someone has joined it, expired once its last occurrence ended, else inactive. */
    private static String state(JSONObject meeting) {
        if (meeting.optJSONObject("joined") != null && meeting.optJSONObject("joined").length() > 0) {
            return "active";
        }
        return Server.get().at(lastMinute(meeting)) < System.currentTimeMillis() ? "expired" : "inactive";
    }

    /** The end of the meeting, or of its recurrence, in minutes from the load of the data file. */
    private static double lastMinute(JSONObject meeting) {
        return meeting.has("recurrence") ? meeting.optDouble("endsInMinutes")
                : meeting.optDouble("startsInMinutes") + meeting.optDouble("minutes");
    }

    /** The meeting as the middleware sends it to that page's account. */
    static JSONObject meeting(JSONObject meeting, MiddlewarePage page) throws Exception {
        Server server = Server.get();
        long start = server.at(meeting.optDouble("startsInMinutes"));
        long end = server.at(lastMinute(meeting));
        JSONArray invited = new JSONArray();
        for (int i = 0; i < meeting.getJSONArray("invited").length(); i++) {
            JSONObject entry = meeting.getJSONArray("invited").getJSONObject(i);
            invited.put(participant(entry.optString("userid"), page.account).put("isLeader", entry.optBoolean("leader")));
        }
        JSONArray documents = new JSONArray();
        for (int i = 0; i < meeting.getJSONArray("documents").length(); i++) {
            documents.put(PresentationArea.doc(page, meeting.getJSONArray("documents").getJSONObject(i), 1));
        }
        JSONObject timeInfo = new JSONObject().put("start_utc", String.valueOf(start / 1000)).put("end_utc", String.valueOf(end / 1000))
                .put("timezone", meeting.optString("timezone"));
        JSONObject recurrence = meeting.optJSONObject("recurrence");
        if (recurrence != null) {
            JSONArray occurrences = new JSONArray();
            for (long[] occurrence : occurrences(meeting)) {
                if (occurrence[1] > System.currentTimeMillis() && occurrences.length() < OCCURRENCES) {
                    occurrences.put(new JSONObject().put("start", String.valueOf(occurrence[0] / 1000))
                            .put("end", String.valueOf(occurrence[1] / 1000)));
                }
            }
            timeInfo.put("recurrence", new JSONObject(recurrence.toString()).put("duration", meeting.optLong("minutes") * 60)
                    .put("occurrences", occurrences));
        }
        String join = page.serverUrl() + "/meeting/" + meeting.optString("vanity");
        return new JSONObject().put("callId", meeting.optString("id")).put("type", meeting.optString("type"))
                .put("vanity", meeting.optString("vanity")).put("subject", meeting.optString("subject"))
                .put("profileId", meeting.optString("profileId")).put("audioPassword", meeting.optString("audioPassword"))
                .put("webPassword", meeting.optString("webPassword")).put("accessCodes", meeting.getJSONObject("accessCodes"))
                .put("joinUrls", new JSONObject().put("leader", join + "?leader").put("participant", join))
                .put("timeInfo", timeInfo).put("listInvited", invited).put("listDocuments", documents)
                .put("ownerParticipant", participant(meeting.optString("owner"), page.account));
    }

    /** A person of the directory as a participant, or someone known by an address only. */
    private static JSONObject participant(String userid, JSONObject viewer) throws Exception {
        if (Server.get().person(userid) == null && userid.contains("@")) {
            return new JSONObject().put("lastName", userid).put("type", "UNKNOWN").put("imgSrc", "")
                    .put("emailList", new JSONArray().put(new JSONObject().put("type", "business").put("email", userid)));
        }
        return Server.get().participant(userid, viewer);
    }

    // ---------------------------------------------------------------------------------------------
    // Create, modify, delete

    /** createMeeting(meeting, requestId): the account owns the new meeting. */
    private static void createMeeting(MiddlewarePage page, JSONArray args) throws Exception {
        String requestId = args.optString(1);
        String refused = refused(args.getJSONObject(0));
        if (refused != null) {
            error(page, requestId, refused, SCHEDULE_FAILED);
            return;
        }
        JSONObject meeting = newMeeting(page.account.optString("userid"));
        fill(meeting, args.getJSONObject(0));
        page.emit("onMeetingMgr_createMeetingDone", new JSONObject().put("requestId", requestId).put("meeting", meeting(meeting, page)));
        push(meeting);
    }

    /** modifyMeetingWithAll(meeting, requestId): by its owner only. */
    private static void modifyMeeting(MiddlewarePage page, JSONArray args) throws Exception {
        String requestId = args.optString(1);
        JSONObject meeting = find(args.getJSONObject(0).optString("callId"));
        String refused = meeting == null || !meeting.optString("owner").equals(page.account.optString("userid"))
                ? "MEETING.NOT_FOUND" : refused(args.getJSONObject(0));
        if (refused != null) {
            error(page, requestId, refused, MODIFICATION_FAILED);
            return;
        }
        List<MiddlewarePage> concerned = new ArrayList<MiddlewarePage>();
        for (MiddlewarePage session : Server.get().sessions) {
            if (concerns(meeting, session.account)) {
                concerned.add(session);
            }
        }
        fill(meeting, args.getJSONObject(0));
        page.emit("onMeetingMgr_modifyMeetingDone", new JSONObject().put("requestId", requestId).put("meeting", meeting(meeting, page)));
        push(meeting);
        for (MiddlewarePage session : concerned) {
            if (!concerns(meeting, session.account)) {
                session.emit("onMeetingMgr_meetingDeleted", new JSONObject().put("meeting", meeting(meeting, session)));
            }
        }
    }

    /** deleteMeeting(meeting, requestId): by its owner only; every page it concerned hears of it. */
    private static void deleteMeeting(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject meeting = find(args.getJSONObject(0).optString("callId"));
        if (meeting == null || !meeting.optString("owner").equals(page.account.optString("userid"))) {
            error(page, args.optString(1), "MEETING.NOT_FOUND", "Conference deletion failed !!!");
            return;
        }
        JSONArray meetings = Server.get().meetings();
        for (int i = 0; i < meetings.length(); i++) {
            if (meetings.getJSONObject(i) == meeting) {
                meetings.remove(i);
            }
        }
        page.emitData("onMeetingMgr_deleteMeetingDone", new JSONArray());
        for (MiddlewarePage session : Server.get().sessions) {
            if (concerns(meeting, session.account)) {
                session.emit("onMeetingMgr_meetingDeleted", new JSONObject().put("meeting", meeting(meeting, session)));
            }
        }
    }

    private static void error(MiddlewarePage page, String requestId, String key, String comment) throws Exception {
        page.emit("onMeetingMgr_ErrorOccurred", new JSONObject().put("category_errorKey", key).put("requestId", requestId)
                .put("middleWareInfo", new JSONObject().put("comment", comment)));
    }

    /** The error key of a meeting whose passwords break the server's rules, or null. */
    private static String refused(JSONObject request) {
        JSONObject parameters = Server.get().data.optJSONObject("system").optJSONObject("parameters");
        String audio = request.optString("audioPassword");
        if (!audio.isEmpty() && audio.length() < parameters.optJSONObject("conf_audio_password_rules").optInt("min_length")) {
            return "MEETING.AUDIO_PASSWORD_INVALID";
        }
        JSONObject rules = parameters.optJSONObject("conf_web_password_rules");
        String web = request.optString("webPassword");
        if (!web.isEmpty() && (web.length() < rules.optInt("min_length") || rules.optBoolean("digit") && !web.matches(".*\\d.*")
                || rules.optBoolean("lowercase") && !web.matches(".*\\p{Ll}.*") || rules.optBoolean("uppercase") && !web.matches(".*\\p{Lu}.*")
                || rules.optBoolean("special") && web.matches("[\\p{L}\\d]*"))) {
            return "MEETING.WEB_PASSWORD_INVALID";
        }
        return null;
    }

    static JSONObject find(String id) {
        JSONArray meetings = Server.get().meetings();
        for (int i = 0; i < meetings.length(); i++) {
            if (meetings.optJSONObject(i).optString("id").equals(id)) {
                return meetings.optJSONObject(i);
            }
        }
        return null;
    }

    /** A new meeting of that owner in the server's meetings: its id, vanity and access codes. */
    private static JSONObject newMeeting(String owner) throws Exception {
        int n = Server.get().meetings().length();
        while (find("m" + ++n) != null) {
        }
        String vanity = String.valueOf(410020 + n);
        JSONObject meeting = new JSONObject().put("id", "m" + n).put("vanity", vanity).put("owner", owner)
                .put("accessCodes", new JSONObject().put("leader", vanity + "1").put("participant", vanity + "2"))
                .put("documents", new JSONArray());
        Server.get().meetings().put(meeting);
        return meeting;
    }

    /**
     * The meeting takes what the app built (MeetingBuilder): subject, profile, type, passwords, the
     * invited (by user id, or by address when not in the directory), and the times, given in the
     * meeting's time zone; a recurring meeting's end_date ends its recurrence.
     */
    private static void fill(JSONObject meeting, JSONObject request) throws Exception {
        Server server = Server.get();
        JSONArray invited = new JSONArray();
        JSONArray listInvited = request.optJSONArray("listInvited");
        for (int i = 0; listInvited != null && i < listInvited.length(); i++) {
            JSONObject entry = listInvited.getJSONObject(i);
            invited.put(new JSONObject().put("userid", userid(entry)).put("leader", entry.optBoolean("isLeader")));
        }
        JSONObject timeInfo = request.getJSONObject("timeInfo");
        ZoneId zone = zone(timeInfo.optString("timezone"));
        long startsAt = epoch(timeInfo.getJSONObject("start_date"), zone);
        long endsAt = epoch(timeInfo.getJSONObject("end_date"), zone);
        double start = (startsAt - server.loadedAt) / 60000.0;
        double end = (endsAt - server.loadedAt) / 60000.0;
        meeting.put("type", request.optString("type")).put("subject", request.optString("subject"))
                .put("profileId", request.optString("profileId")).put("invited", invited)
                .put("timezone", zone.getId()).put("startsInMinutes", start)
                .put("audioPassword", request.optString("audioPassword")).put("webPassword", request.optString("webPassword"));
        JSONObject recurrence = timeInfo.optJSONObject("recurrence");
        if (recurrence != null) {
            meeting.put("recurrence", new JSONObject().put("type", recurrence.optString("type")).put("interval", recurrence.optInt("interval", 1))
                    .put("daylist", recurrence.optJSONArray("daylist")).put("recur_date", recurrence.optInt("recur_date"))
                    .put("week", recurrence.optInt("week")));
            meeting.put("minutes", recurrence.optLong("duration") / 60.0).put("endsInMinutes", end);
        } else {
            meeting.remove("recurrence");
            meeting.remove("endsInMinutes");
            meeting.put("minutes", (endsAt - startsAt) / 60000.0);
        }
    }

    /** The user id of an invited participant: that of the person with that id or address, else the address. */
    private static String userid(JSONObject participant) {
        String userid = participant.optString("userid");
        String email = participant.optString("email");
        JSONArray people = Server.get().data.optJSONArray("people");
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            JSONArray emails = person.optJSONArray("emailList");
            for (int e = 0; emails != null && e < emails.length(); e++) {
                String address = emails.optJSONObject(e).optString("email");
                if (address.equalsIgnoreCase(userid) || address.equalsIgnoreCase(email)) {
                    return person.optString("userid");
                }
            }
            if (person.optString("userid").equals(userid)) {
                return userid;
            }
        }
        return userid.isEmpty() ? email : userid;
    }

    private static ZoneId zone(String id) {
        try {
            return ZoneId.of(id);
        } catch (RuntimeException e) {
            return ZoneId.of("UTC");
        }
    }

    /** {year, month (1-12), day, hour, minute} in that zone, as epoch ms. */
    private static long epoch(JSONObject date, ZoneId zone) {
        return LocalDateTime.of(date.optInt("year"), date.optInt("month"), date.optInt("day"), date.optInt("hour"), date.optInt("minute"))
                .atZone(zone).toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------------------------------------
    // Occurrences

    /**
     * The occurrences of a recurring meeting, [start, end] in epoch ms, from its first start to the
     * end of its recurrence, on the days its rule gives (in its time zone): daily every interval
     * days; weekly every interval weeks on the days of daylist (Sunday first); monthly every
     * interval months on day recur_date; monthly_by_week every interval months on the week-th
     * (5: last) day of daylist.
     */
    static List<long[]> occurrences(JSONObject meeting) {
        JSONObject rule = meeting.optJSONObject("recurrence");
        ZoneId zone = zone(meeting.optString("timezone"));
        ZonedDateTime first = ZonedDateTime.ofInstant(Instant.ofEpochMilli(Server.get().at(meeting.optDouble("startsInMinutes"))), zone);
        long last = Server.get().at(meeting.optDouble("endsInMinutes"));
        long length = (long) (meeting.optDouble("minutes") * 60000);
        int interval = Math.max(1, rule.optInt("interval", 1));
        List<long[]> occurrences = new ArrayList<long[]>();
        for (ZonedDateTime day = first; day.toInstant().toEpochMilli() <= last; day = day.plusDays(1)) {
            LocalDate date = day.toLocalDate();
            LocalDate start = first.toLocalDate();
            int weekday = date.getDayOfWeek().getValue() % 7;
            long months = ChronoUnit.MONTHS.between(start.withDayOfMonth(1), date.withDayOfMonth(1));
            JSONArray days = rule.optJSONArray("daylist");
            boolean onDay = days != null && days.optInt(weekday) != 0;
            boolean matches;
            switch (rule.optString("type")) {
                case "daily":
                    matches = ChronoUnit.DAYS.between(start, date) % interval == 0;
                    break;
                case "weekly":
                    LocalDate firstSunday = start.minusDays(start.getDayOfWeek().getValue() % 7);
                    matches = onDay && ChronoUnit.WEEKS.between(firstSunday, date) % interval == 0;
                    break;
                case "monthly":
                    matches = months % interval == 0 && date.getDayOfMonth() == rule.optInt("recur_date");
                    break;
                case "monthly_by_week":
                    int week = rule.optInt("week");
                    matches = months % interval == 0 && onDay && (week == 5 ? date.getDayOfMonth() + 7 > date.lengthOfMonth()
                            : (date.getDayOfMonth() - 1) / 7 + 1 == week);
                    break;
                default:
                    matches = false;
            }
            if (matches) {
                long at = day.toInstant().toEpochMilli();
                occurrences.add(new long[] { at, at + length });
            }
        }
        return occurrences;
    }

    /** nextRecurringMeeting({callId}, requestId): the start, in epoch seconds, of the first occurrence not ended. */
    private static String nextRecurringMeeting(MiddlewarePage page, JSONArray args) {
        JSONObject meeting = find(args.optJSONObject(0).optString("callId"));
        if (meeting == null || !meeting.has("recurrence")) {
            return null;
        }
        for (long[] occurrence : occurrences(meeting)) {
            if (occurrence[1] > System.currentTimeMillis()) {
                return String.valueOf(occurrence[0] / 1000);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Join, invite

    /**
     * The account joins the meeting with those media: its page gets the conference conversation
     * (the call media opened, the meeting's information, the media, then what the meeting shares:
     * its documents and presentation, a shared screen), and a meeting that nobody had joined
     * becomes active.
     */
    static void join(MiddlewarePage page, String id, JSONObject media) throws Exception {
        JSONObject meeting = find(id);
        if (meeting == null || !concerns(meeting, page.account)) {
            return;
        }
        String userid = page.account.optString("userid");
        if (meeting.optJSONObject("joined") == null || !meeting.getJSONObject("joined").has(userid)) {
            page.emit("onComMg_callMediaOpened", new JSONObject().put("callId", id).put("callState", "Conversation").put("localSipUsed", false));
            page.emit("onComMg_communicationInformations", new JSONObject().put("callId", id).put("subject", meeting.optString("subject"))
                    .put("lecture_mode", false).put("vcs_conference", true).put("owner", meeting.optString("owner")));
        }
        enter(meeting, userid, media);
        if (media.optBoolean("audio")) {
            CommunicationArea.meetingAudio(page, id, meeting.optString("vanity"));
        }
        page.emit("onComMg_MediaStatus", new JSONObject().put("callId", id).put("mediasStatus", media(meeting, userid)));
        PresentationArea.joined(page, meeting);
        SharingArea.joined(page, meeting);
    }

    /** The person joins the meeting with those media (from any device); a meeting nobody had joined becomes active. */
    static void enter(JSONObject meeting, String userid, JSONObject media) throws Exception {
        if (!meeting.has("joined")) {
            meeting.put("joined", new JSONObject());
        }
        JSONObject joined = meeting.getJSONObject("joined");
        boolean wasActive = joined.length() > 0;
        JSONObject mediasStatus = joined.has(userid) ? joined.getJSONObject(userid) : new JSONObject();
        for (Iterator<String> names = media.keys(); names.hasNext(); ) {
            mediasStatus.put(names.next(), true);
        }
        joined.put(userid, mediasStatus);
        for (MiddlewarePage session : Server.get().sessions) {
            if (!wasActive && concerns(meeting, session.account)) {
                status(session, meeting);
            }
        }
    }

    /** The person's audio in the meeting (if a meeting) ended: they leave it; a meeting nobody is left in is no longer active. */
    static void leave(String id, JSONObject account) throws Exception {
        JSONObject meeting = find(id);
        JSONObject joined = meeting != null ? meeting.optJSONObject("joined") : null;
        if (joined != null && joined.remove(account.optString("userid")) != null && joined.length() == 0) {
            push(meeting);
        }
    }

    /**
     * The media of a person's side of the meeting: those joined with, the presentation while one
     * runs, and the screen sharing while someone else shares a screen.
     */
    static JSONObject media(JSONObject meeting, String userid) throws Exception {
        JSONObject media = new JSONObject(meeting.getJSONObject("joined").getJSONObject(userid).toString());
        JSONObject sharing = meeting.optJSONObject("sharing");
        return media.put("presentation", meeting.has("presentation"))
                .put("sharing", sharing != null && !sharing.optString("owner").equals(userid));
    }

    /** The signed-in pages of the people who joined the meeting. */
    static List<MiddlewarePage> joinedPages(JSONObject meeting) {
        List<MiddlewarePage> pages = new ArrayList<MiddlewarePage>();
        JSONObject joined = meeting.optJSONObject("joined");
        for (MiddlewarePage page : Server.get().sessions) {
            if (joined != null && page.account != null && joined.has(page.account.optString("userid"))) {
                pages.add(page);
            }
        }
        return pages;
    }

    /** invite LOGIN SUBJECT MINUTES: the peer owns a new hour-long meeting starting in MINUTES minutes, LOGIN invited. */
    private static String invite(JSONObject account, List<String> args) throws Exception {
        JSONObject guest = args.size() == 3 ? Server.get().account(args.get(0)) : null;
        if (guest == null || !args.get(2).matches("-?\\d+")) {
            return "invite: LOGIN SUBJECT MINUTES";
        }
        JSONObject meeting = newMeeting(account.optString("userid"));
        meeting.put("type", "scheduled").put("subject", args.get(1)).put("profileId", "meeting")
                .put("invited", new JSONArray().put(new JSONObject().put("userid", guest.optString("userid")).put("leader", false)))
                .put("timezone", account.getJSONObject("local").optString("timezone"))
                .put("startsInMinutes", (System.currentTimeMillis() - Server.get().loadedAt) / 60000.0 + Integer.parseInt(args.get(2)))
                .put("minutes", 60).put("audioPassword", "").put("webPassword", "");
        push(meeting);
        return account.optString("login") + " invited " + args.get(0) + " to \"" + args.get(1) + "\" (" + meeting.optString("id") + ")";
    }
}
