/*
 * The sharingManager area of the middleware stand-in: a person in a meeting shares their screen
 * (peer actions `share [MEETING]`, by default the meeting the peer joined, and `unshare`). The
 * server relays the sharer's desktop (RfbDesktop, showing desktop.png of the resources) at the
 * share service that the app's server information names, https://<server host>/share: on port 443,
 * the port AppSharingViewer connects to, at the path /share/<session>, over TLS with the server's
 * own certificate (FileServer), which the app trusts once its user accepted the server's
 * certificate. Each joined page but the sharer's hears onSharingMgr_viewerSessionAvailable (also
 * when it joins later); its startViewing is answered with the viewer leg
 * (onSharingMgr_viewerLegOpened, the desktop's address as the media url). When the sharing stops,
 * the joined pages get the message stopViewing, then the desktop stops.
 */
package com.lorrero.host;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class SharingArea implements Area {

    /** The port of the share service: HTTPS's. */
    static final int PORT = 443;

    /** The desktops relayed, by session, and the server they were opened for. */
    private static final Map<String, RfbDesktop> DESKTOPS = new HashMap<String, RfbDesktop>();
    private static Server desktopsOf;
    private static int lastSession;

    @Override
    public void register(Areas.Registry registry) {
        registry.on("sharingManager.startViewing", SharingArea::startViewing);
        registry.peer("share", SharingArea::share);
        registry.peer("unshare", SharingArea::unshare);
    }

    /** A person joined the meeting: a screen shared there is available to them. */
    static void joined(MiddlewarePage page, JSONObject meeting) throws Exception {
        JSONObject sharing = meeting.optJSONObject("sharing");
        if (sharing != null && !sharing.optString("owner").equals(page.account.optString("userid"))) {
            page.emit("onSharingMgr_viewerSessionAvailable", new JSONObject().put("callId", meeting.optString("id"))
                    .put("sessionId", sharing.optString("session")).put("applicationName", sharing.optString("application"))
                    .put("owner", Server.get().participant(sharing.optString("owner"), page.account)));
        }
    }

    /** startViewing({"callId","sessionId"}, requestId): a joined page views the screen shared. */
    private static void startViewing(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = MeetingArea.find(request.optString("callId"));
        JSONObject sharing = meeting == null ? null : meeting.optJSONObject("sharing");
        if (sharing != null && sharing.optString("session").equals(request.optString("sessionId"))
                && meeting.getJSONObject("joined").has(page.account.optString("userid"))) {
            page.emit("onSharingMgr_viewerLegOpened", new JSONObject().put("callId", meeting.optString("id"))
                    .put("sessionId", sharing.optString("session")).put("mediaUrl", "https://" + page.domain + "/share/" + sharing.optString("session")));
        }
    }

    /** The meeting the person joined, or null. */
    private static JSONObject joinedBy(String userid) {
        JSONArray meetings = Server.get().meetings();
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject joined = meetings.optJSONObject(i).optJSONObject("joined");
            if (joined != null && joined.has(userid)) {
                return meetings.optJSONObject(i);
            }
        }
        return null;
    }

    /** share [MEETING]: the peer joins the meeting, if not yet, and shares their screen there. */
    private static String share(JSONObject account, List<String> args) throws Exception {
        String userid = account.optString("userid");
        JSONObject meeting = args.size() == 1 ? MeetingArea.find(args.get(0)) : joinedBy(userid);
        if (meeting == null || args.size() > 1 || !MeetingArea.concerns(meeting, account)) {
            return "share: [MEETING], a meeting of the peer (by default the one it joined)";
        }
        if (meeting.has("sharing")) {
            return "share: " + meeting.getJSONObject("sharing").optString("owner") + " shares a screen in " + meeting.optString("id");
        }
        if (desktopsOf != Server.get()) { // the desktops of a former server stop
            for (RfbDesktop desktop : DESKTOPS.values()) {
                desktop.stop();
            }
            DESKTOPS.clear();
            desktopsOf = Server.get();
        }
        String session = "s" + ++lastSession;
        BufferedImage picture;
        try (InputStream in = SharingArea.class.getResourceAsStream("/desktop.png")) {
            picture = ImageIO.read(in);
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        RfbDesktop desktop;
        try {
            desktop = new RfbDesktop(PORT, "/share/" + session, 32, width, height,
                    picture.getRGB(0, 0, width, height, null, 0, width), tls());
        } catch (IOException e) {
            return "share: the server cannot listen on port " + PORT + " (" + e.getMessage() + ")";
        }
        desktop.open();
        DESKTOPS.put(session, desktop);
        MeetingArea.enter(meeting, userid, new JSONObject().put("im", true));
        meeting.put("sharing", new JSONObject().put("owner", userid).put("session", session).put("application", "Desktop"));
        for (MiddlewarePage page : MeetingArea.joinedPages(meeting)) {
            joined(page, meeting);
        }
        return account.optString("login") + " shares a screen in " + meeting.optString("id") + " (" + session + ")";
    }

    /** The server's TLS context, the server started. */
    private static javax.net.ssl.SSLContext tls() {
        FileServer.httpsPort();
        return FileServer.tls;
    }

    /** unshare: the peer stops sharing their screen; its viewers are told, then its desktop stops. */
    private static String unshare(JSONObject account, List<String> args) throws Exception {
        JSONArray meetings = Server.get().meetings();
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject meeting = meetings.getJSONObject(i);
            JSONObject sharing = meeting.optJSONObject("sharing");
            if (sharing != null && sharing.optString("owner").equals(account.optString("userid"))) {
                meeting.remove("sharing");
                for (MiddlewarePage page : MeetingArea.joinedPages(meeting)) {
                    page.send("stopViewing", new JSONObject().put("callId", meeting.optString("id")).put("sessionId", sharing.optString("session")),
                            result -> { });
                }
                RfbDesktop desktop = DESKTOPS.remove(sharing.optString("session"));
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        desktop.stop();
                    } catch (IOException | InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return account.optString("login") + " stops sharing a screen in " + meeting.optString("id");
            }
        }
        return "unshare: " + account.optString("login") + " shares no screen";
    }
}
