/*
 * The local user's part of the participantManager area of the middleware stand-in: the account
 * changes its own presence, note, profile (CLIR mode), photo and avatars, and every signed-in page
 * hears it (the account's own pages as onParticipantMgr_localParticipant..., the others as
 * onParticipantMgr_participantUpdate). It also stands for the server's user settings page
 * (POST /cgi-bin/vcs_user_settings, multipart: "avatar" the file name, "avatar_file" the photo):
 * the photo is stored among the files, added to the account's avatars and becomes its picture
 * (imgSrc). The page that posts is known by the session cookie the server gives each page when
 * it signs in.
 */
package com.lorrero.host;

import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MeArea implements Area {

    /** The user settings page of the server, where photos are posted. */
    static final String USER_SETTINGS = "/cgi-bin/vcs_user_settings";

    /** The session cookie of each signed-in page. */
    private static final Map<MiddlewarePage, String> SESSIONS = Collections.synchronizedMap(new WeakHashMap<MiddlewarePage, String>());
    private static int lastSession;

    @Override
    public void register(Areas.Registry registry) {
        registry.on("participantManager.setPresence", (page, args) -> {
            person(page.account).put("presence", args.getString(0));
            changed(page.account, "onParticipantMgr_localParticipantChange");
        });
        registry.on("participantManager.setUserNote", (page, args) -> {
            person(page.account).put("userNote", args.getString(0));
            changed(page.account, "onParticipantMgr_localParticipantChange");
        });
        registry.on("participantManager.updateProfileForLocalParticipant", MeArea::updateProfile);
        registry.on("participantManager.setAvatar", MeArea::setAvatar);
        registry.on("participantManager.deleteAvatar", MeArea::deleteAvatar);
        registry.upload(USER_SETTINGS, MeArea::userSettings);
    }

    /** The server gives the page its session cookie. */
    @Override
    public void signedIn(MiddlewarePage page) {
        String session = page.account.optString("login") + "-" + (++lastSession);
        SESSIONS.put(page, session);
        CookieManager.getInstance().setCookie(page.serverUrl(), "session=" + session);
    }

    private static JSONObject person(JSONObject account) {
        return Server.get().person(account.optString("userid"));
    }

    /** The account's pages get its local participant under that event; the other pages its participant. */
    static void changed(JSONObject account, String event) {
        Server server = Server.get();
        for (MiddlewarePage page : server.sessions) {
            if (page.account == account) {
                page.emit(event, ParticipantArea.localParticipantChange(account));
            } else {
                page.emit("onParticipantMgr_participantUpdate",
                        ParticipantArea.participantUpdate(server.participant(account.optString("userid"), page.account)));
            }
        }
    }

    /** updateProfileForLocalParticipant({"clir_mode": "ACTIVE"|"INACTIVE"}): when the account's CLIR mode may change. */
    private static void updateProfile(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject local = page.account.getJSONObject("local");
        if (!local.optString("clirMode").matches("ACTIVE|INACTIVE")) {
            error(page, "updateProfileForLocalParticipant", "CLIR_MODE_NOT_UPDATABLE");
            return;
        }
        local.put("clirMode", args.getJSONObject(0).getString("clir_mode"));
        changed(page.account, "onParticipantMgr_localParticipantChange");
    }

    /** setAvatar({"id"}): one of the account's avatars becomes its picture. */
    private static void setAvatar(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject avatar = avatar(page.account, args.getJSONObject(0).optString("id"));
        if (avatar == null) {
            error(page, "setAvatar", "AVATAR_NOT_FOUND");
            return;
        }
        person(page.account).put("imgSrc", avatar.getString("url"));
        changed(page.account, "onParticipantMgr_localParticipantChange");
    }

    /** deleteAvatar({"avatars":[{id,url}...]}): those avatars go; the picture goes with its avatar. */
    private static void deleteAvatar(MiddlewarePage page, JSONArray args) throws Exception {
        JSONArray deleted = args.getJSONObject(0).getJSONArray("avatars");
        JSONArray avatars = avatars(page.account);
        JSONObject person = person(page.account);
        for (int i = 0; i < deleted.length(); i++) {
            for (int j = avatars.length() - 1; j >= 0; j--) {
                if (avatars.getJSONObject(j).optString("id").equals(deleted.getJSONObject(i).optString("id"))) {
                    if (avatars.getJSONObject(j).optString("url").equals(person.optString("imgSrc"))) {
                        person.put("imgSrc", "");
                    }
                    avatars.remove(j);
                }
            }
        }
        changed(page.account, "onParticipantMgr_localParticipantAvatarDeleted");
    }

    private static JSONArray avatars(JSONObject account) throws Exception {
        JSONObject local = account.getJSONObject("local");
        if (!local.has("avatars")) {
            local.put("avatars", new JSONArray());
        }
        return local.getJSONArray("avatars");
    }

    private static JSONObject avatar(JSONObject account, String id) throws Exception {
        JSONArray avatars = avatars(account);
        for (int i = 0; i < avatars.length(); i++) {
            if (avatars.getJSONObject(i).optString("id").equals(id)) {
                return avatars.getJSONObject(i);
            }
        }
        return null;
    }

    private static void error(MiddlewarePage page, String calledApi, String labelKey) throws Exception {
        page.emit("onParticipantMgr_ErrorOccurred", new JSONObject().put("requestId", "").put("calledApi", calledApi)
                .put("category_errorKey", "PARTICIPANT").put("labelKey", labelKey));
    }

    /**
     * A photo posted to the user settings page, by the page whose session cookie comes with it
     * (runs on the HTTP server's thread; the account changes on the main looper). Null when no
     * signed-in page has that cookie or the form holds no named photo.
     */
    private static byte[] userSettings(Map<String, List<String>> headers, byte[] body) {
        MiddlewarePage page = poster(headers);
        Map<String, byte[]> form = form(headers, body);
        if (page == null || !form.containsKey("avatar") || !form.containsKey("avatar_file")) {
            return null;
        }
        String name = new String(form.get("avatar"), StandardCharsets.UTF_8);
        FileServer.put("/files/" + name, form.get("avatar_file"));
        MiddlewarePage poster = page;
        poster.post(() -> {
            try {
                String url = poster.serverUrl() + "/files/" + name;
                avatars(poster.account).put(new JSONObject().put("id", name).put("url", url));
                person(poster.account).put("imgSrc", url);
                changed(poster.account, "onParticipantMgr_localParticipantAvatarAdded");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return ("/files/" + name).getBytes(StandardCharsets.UTF_8);
    }

    /** The signed-in page whose session cookie comes with a request, or null. */
    static MiddlewarePage poster(Map<String, List<String>> headers) {
        MiddlewarePage page = null;
        for (MiddlewarePage session : new ArrayList<MiddlewarePage>(Server.get().sessions)) {
            for (String cookie : headers.getOrDefault("Cookie", new ArrayList<String>())) {
                if (Arrays.asList(cookie.split(";\\s*")).contains("session=" + SESSIONS.get(session))) {
                    page = session;
                }
            }
        }
        return page;
    }

    /** The parts of the multipart form a request posts, by name. */
    static Map<String, byte[]> form(Map<String, List<String>> headers, byte[] body) {
        String contentType = headers.getOrDefault("Content-type", new ArrayList<String>()).toString();
        String boundary = contentType.replaceAll(".*boundary=([^;\\]]*).*", "$1");
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary) + "(--)?\r\n")) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end >= 0 && name.find() && name.start() < end) {
                String content = part.substring(end + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
