/*
 * The presentationManager area of the middleware stand-in, with the documents of the meetings.
 * A meeting's documents (server.json: id unique on the server, name, type, pages, downloadable,
 * file: the original among the resources) reach the page of each person who joins it
 * (onComMg_documentUpdated), with that person's status and capabilities in the conference (a
 * leader, the owner or an invited leader, may present, turn the pages, upload and delete). The
 * server keeps the presentation running in each meeting (document, page, presenter), the
 * annotations of each page and who holds the laser pointer, and tells every joined page of each
 * change; startPresentation, stopPresentation and gotoPage come from a leader's page,
 * getAnnotationsForPage is answered with the page's annotations, and annotatePage, eraseAnnotation,
 * clearAnnotations and the laser commands reach the other joined pages (the app's exported
 * annotation turned into the middleware's drawing: coordinates of shapes back to x, y, the colour
 * without its opacity). The server makes the pages: small PNG slides of 720 x 535 (the app's page
 * size) under https://<host>:<https port>/slides/<docId>/<id>/<page>, and serves the originals
 * under /documents/<id>. getUploadParams names the server's upload page; a file posted there by a
 * signed-in page (known by its session cookie, MeArea) becomes a document of the meeting, its pages
 * counted (a PDF's pages, else one). Peer actions: `present MEETING DOC`, `page N`,
 * `annotate rect|line X1 Y1 X2 Y2 [#RRGGBB]`, `laser X Y` or `laser off`, `stoppresent`, and
 * `annotations` (those of the page shown).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class PresentationArea implements Area {

    /** The server's page where documents are uploaded. */
    static final String DOCUMENT_UPLOAD = "/cgi-bin/vcs_document_upload";
    /** The size of a page, that of the page the app annotates. */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 535;
    /** The segments (a, b, c, d, e, f, g) of each digit. */
    private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

    @Override
    public void register(Areas.Registry registry) {
        registry.on("presentationManager.startPresentation", PresentationArea::startPresentation);
        registry.on("presentationManager.stopPresentation", (page, args) -> {
            JSONObject meeting = led(page, args.getJSONObject(0).optString("callId"));
            if (meeting != null && meeting.has("presentation")) {
                stop(meeting);
            }
        });
        registry.on("presentationManager.gotoPage", PresentationArea::gotoPage);
        registry.on("presentationManager.getAnnotationsForPage", PresentationArea::getAnnotationsForPage);
        registry.on("presentationManager.annotatePage", PresentationArea::annotatePage);
        registry.on("presentationManager.eraseAnnotation", PresentationArea::eraseAnnotation);
        registry.on("presentationManager.clearAnnotations", PresentationArea::clearAnnotations);
        registry.on("presentationManager.showLaser", (page, args) -> laser(page, args, "onPresentationMgr_laserShow"));
        registry.on("presentationManager.hideLaser", (page, args) -> laser(page, args, "onPresentationMgr_laserHide"));
        registry.on("presentationManager.takeLaser", (page, args) -> laser(page, args, "onPresentationMgr_laserTake"));
        registry.on("presentationManager.releaseLaser", (page, args) -> laser(page, args, "onPresentationMgr_laserRelease"));
        registry.on("meetingManager.getUploadParams", PresentationArea::getUploadParams);
        registry.on("communicationManager.deleteDocument", PresentationArea::deleteDocument);
        registry.file("/slides/", PresentationArea::slide);
        registry.file("/documents/", PresentationArea::original);
        registry.upload(DOCUMENT_UPLOAD, PresentationArea::upload);
        registry.peer("present", PresentationArea::present);
        registry.peer("page", PresentationArea::page);
        registry.peer("annotate", PresentationArea::annotate);
        registry.peer("laser", PresentationArea::pointLaser);
        registry.peer("stoppresent", (account, args) -> {
            JSONObject meeting = presenting(account);
            if (meeting == null) {
                return "stoppresent: " + account.optString("login") + " presents nothing";
            }
            stop(meeting);
            return account.optString("login") + " stops presenting in " + meeting.optString("id");
        });
        registry.peer("annotations", PresentationArea::shownAnnotations);
    }

    // ---------------------------------------------------------------------------------------------
    // The conference

    /** The person joined the meeting: their status and capabilities, its documents, its presentation. */
    static void joined(MiddlewarePage page, JSONObject meeting) throws Exception {
        String callId = meeting.optString("id");
        JSONObject joined = meeting.getJSONObject("joined");
        for (Iterator<String> ids = joined.keys(); ids.hasNext(); ) {
            String id = ids.next();
            page.emit("onComMg_participantStatus", new JSONObject().put("callId", callId)
                    .put("participant", Server.get().participant(id, page.account))
                    .put("statusInformation", new JSONObject().put("leader", leads(meeting, id)).put("imLeg", true)
                            .put("audioLeg", joined.getJSONObject(id).optBoolean("audio"))));
        }
        boolean leader = leads(meeting, page.account.optString("userid"));
        JSONObject capabilities = new JSONObject();
        for (String name : new String[] { "ableToStartPresentation", "ableToStopPresentation", "ableToDeletePresentation",
                "ableToUploadDocument", "ableToNavigateInPresentation", "ableToMuteParticipant", "ableToUnMuteParticipant" }) {
            capabilities.put(name, leader);
        }
        page.emit("onComMg_localParticipantCapabilities", new JSONObject().put("callId", callId).put("capabilities",
                capabilities.put("ableToMakeAudioEscalation", true).put("ableToDrop", true)));
        JSONArray documents = meeting.getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            page.emit("onComMg_documentUpdated", new JSONObject().put("callId", callId)
                    .put("document", doc(page, documents.getJSONObject(i), 1)));
        }
        if (meeting.has("presentation")) {
            page.emit("onPresentationMgr_presentationStarted", shown(page, meeting));
        }
    }

    /** Whether the person leads the meeting: its owner, or invited as a leader. */
    private static boolean leads(JSONObject meeting, String userid) {
        JSONArray invited = meeting.optJSONArray("invited");
        boolean leader = meeting.optString("owner").equals(userid);
        for (int i = 0; invited != null && i < invited.length(); i++) {
            leader |= invited.optJSONObject(i).optString("userid").equals(userid) && invited.optJSONObject(i).optBoolean("leader");
        }
        return leader;
    }

    /** The meeting of that id the page's account joined and leads, or null. */
    private static JSONObject led(MiddlewarePage page, String callId) {
        JSONObject meeting = MeetingArea.find(callId);
        String userid = page.account.optString("userid");
        return meeting != null && meeting.optJSONObject("joined") != null && meeting.optJSONObject("joined").has(userid)
                && leads(meeting, userid) ? meeting : null;
    }

    private static JSONObject document(JSONObject meeting, String id) {
        JSONArray documents = meeting.optJSONArray("documents");
        for (int i = 0; documents != null && i < documents.length(); i++) {
            if (documents.optJSONObject(i).optString("id").equals(id)) {
                return documents.optJSONObject(i);
            }
        }
        return null;
    }

    /** The document of that id among all the meetings, or null. */
    private static JSONObject document(String id) {
        JSONArray meetings = Server.get().meetings();
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject document = document(meetings.optJSONObject(i), id);
            if (document != null) {
                return document;
            }
        }
        return null;
    }

    /** Where the page reaches the server's documents: its host and the HTTPS port. */
    private static String server(MiddlewarePage page) {
        return page.domain + ":" + FileServer.httpsPort();
    }

    /** A document as the middleware sends it, at that page. */
    static JSONObject doc(MiddlewarePage page, JSONObject document, int number) throws Exception {
        String id = document.optString("id");
        return new JSONObject().put("id", id).put("docId", id).put("name", document.optString("name"))
                .put("type", document.optString("type")).put("pages", document.optInt("pages")).put("curPage", number)
                .put("curPageName", String.valueOf(number)).put("server", server(page)).put("status", "ready")
                .put("downloadable", document.optBoolean("downloadable"))
                .put("downloadUrl", "https://" + server(page) + "/documents/" + id);
    }

    /** The presentation of the meeting as a page shows it: the document at its page, and the urls of its pages. */
    private static JSONObject shown(MiddlewarePage page, JSONObject meeting) throws Exception {
        JSONObject presentation = meeting.getJSONObject("presentation");
        JSONObject document = document(meeting, presentation.optString("document"));
        JSONArray urls = new JSONArray();
        for (int i = 1; i <= document.optInt("pages"); i++) {
            urls.put("https://" + server(page) + "/slides/" + document.optString("id") + "/" + document.optString("id") + "/" + i);
        }
        return new JSONObject().put("callId", meeting.optString("id")).put("docId", document.optString("id"))
                .put("meetingDoc", doc(page, document, presentation.optInt("page"))).put("pagesUrls", urls);
    }

    /** Every joined page hears it: the media with the presentation, then its start. */
    private static void start(JSONObject meeting, JSONObject document, String presenter) throws Exception {
        meeting.put("presentation", new JSONObject().put("document", document.optString("id")).put("page", 1).put("presenter", presenter));
        meeting.remove("laser");
        for (MiddlewarePage page : MeetingArea.joinedPages(meeting)) {
            page.emit("onComMg_MediaStatus", new JSONObject().put("callId", meeting.optString("id"))
                    .put("mediasStatus", MeetingArea.media(meeting, page.account.optString("userid"))));
            page.emit("onPresentationMgr_presentationStarted", shown(page, meeting));
        }
    }

    private static void stop(JSONObject meeting) throws Exception {
        meeting.remove("presentation");
        meeting.remove("laser");
        for (MiddlewarePage page : MeetingArea.joinedPages(meeting)) {
            page.emitData("onPresentationMgr_presentationStopped", new JSONArray().put(meeting.optString("id")));
            page.emit("onComMg_MediaStatus", new JSONObject().put("callId", meeting.optString("id"))
                    .put("mediasStatus", MeetingArea.media(meeting, page.account.optString("userid"))));
        }
    }

    private static void turn(JSONObject meeting, int number) throws Exception {
        meeting.getJSONObject("presentation").put("page", number);
        for (MiddlewarePage page : MeetingArea.joinedPages(meeting)) {
            page.emit("onPresentationMgr_onPageChanged", shown(page, meeting));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // From the app

    /** startPresentation({"callId","documentId"}, "") */
    private static void startPresentation(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject meeting = led(page, args.getJSONObject(0).optString("callId"));
        JSONObject document = meeting == null ? null : document(meeting, args.getJSONObject(0).optString("documentId"));
        if (document != null && document.optInt("pages") > 0) {
            start(meeting, document, page.account.optString("userid"));
        }
    }

    /** gotoPage({"callId","documentId","page":"n"}, ""): a page of the document presented. */
    private static void gotoPage(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = led(page, request.optString("callId"));
        JSONObject presentation = meeting == null ? null : meeting.optJSONObject("presentation");
        int number = request.optInt("page");
        if (presentation != null && presentation.optString("document").equals(request.optString("documentId"))
                && number >= 1 && number <= document(meeting, presentation.optString("document")).optInt("pages")) {
            turn(meeting, number);
        }
    }

    /** The annotations of a page of a document, by id (made when missing). */
    private static JSONObject annotations(JSONObject meeting, String document, int number) throws Exception {
        if (!meeting.has("annotations")) {
            meeting.put("annotations", new JSONObject());
        }
        JSONObject documents = meeting.getJSONObject("annotations");
        if (!documents.has(document)) {
            documents.put(document, new JSONObject());
        }
        JSONObject pages = documents.getJSONObject(document);
        if (!pages.has(String.valueOf(number))) {
            pages.put(String.valueOf(number), new JSONObject());
        }
        return pages.getJSONObject(String.valueOf(number));
    }

    /** getAnnotationsForPage({"callId","documentId","page":"n"}, ""): the page's annotations, to that page. */
    private static void getAnnotationsForPage(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = MeetingArea.find(request.optString("callId"));
        if (meeting == null || meeting.optJSONObject("joined") == null || !meeting.getJSONObject("joined").has(page.account.optString("userid"))) {
            return;
        }
        JSONObject drawings = annotations(meeting, request.optString("documentId"), request.optInt("page"));
        for (Iterator<String> ids = drawings.keys(); ids.hasNext(); ) {
            page.emit("onPresentationMgr_annotationAdded", drawn(meeting, request.optString("documentId"), request.optInt("page"))
                    .put("draw", drawings.getJSONObject(ids.next())));
        }
    }

    private static JSONObject drawn(JSONObject meeting, String document, int number) throws Exception {
        return new JSONObject().put("callId", meeting.optString("id")).put("docId", document).put("pageNumber", String.valueOf(number));
    }

    /** The joined pages but that one hear the event about the drawing of that page. */
    private static void others(MiddlewarePage from, JSONObject meeting, String event, JSONObject element) {
        for (MiddlewarePage page : MeetingArea.joinedPages(meeting)) {
            if (page != from) {
                page.emit(event, element);
            }
        }
    }

    /**
     * annotatePage({"callId","documentId","page":n,"data":"LENGTH,{exported annotation},\n"}, ""): the
     * drawing is kept on the page and shown to the others.
     */
    private static void annotatePage(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = led(page, request.optString("callId"));
        String data = request.optString("data");
        if (meeting == null || data.indexOf('{') < 0) {
            return;
        }
        JSONObject exported = new JSONObject(data.substring(data.indexOf('{'), data.lastIndexOf('}') + 1));
        JSONArray points = exported.optJSONArray("def");
        boolean shape = exported.optString("type").equals("shape");
        StringBuilder def = new StringBuilder("[");
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONArray point = points.getJSONArray(i);
            // the app sends the points of a shape as y, x
            def.append(i > 0 ? "," : "").append('[').append(point.getInt(shape ? 1 : 0)).append(',').append(point.getInt(shape ? 0 : 1)).append(']');
        }
        String color = exported.optString("color");
        JSONObject draw = new JSONObject().put("id", exported.optString("id")).put("def", def.append(']').toString())
                .put("color", color.length() > 7 ? color.substring(0, 7) : color).put("width", exported.optInt("width"))
                .put("opacity", String.valueOf(exported.optDouble("opacity", 1))).put("format", exported.optString("format"))
                .put("type", exported.optString("type")).put("version", exported.optString("version")).put("shape", exported.optString("shape"));
        annotations(meeting, request.optString("documentId"), request.optInt("page")).put(draw.optString("id"), draw);
        others(page, meeting, "onPresentationMgr_annotationAdded", drawn(meeting, request.optString("documentId"), request.optInt("page")).put("draw", draw));
    }

    /** eraseAnnotation({"callId","documentId","page":n,"objectId":id}, "") */
    private static void eraseAnnotation(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = led(page, request.optString("callId"));
        if (meeting != null && annotations(meeting, request.optString("documentId"), request.optInt("page")).remove(request.optString("objectId")) != null) {
            others(page, meeting, "onPresentationMgr_annotationRemoved", drawn(meeting, request.optString("documentId"), request.optInt("page"))
                    .put("draw", new JSONObject().put("id", request.optString("objectId"))));
        }
    }

    /** clearAnnotations({"callId","documentId","page":n}, "") */
    private static void clearAnnotations(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = led(page, request.optString("callId"));
        if (meeting != null) {
            annotations(meeting, request.optString("documentId"), request.optInt("page"));
            meeting.getJSONObject("annotations").getJSONObject(request.optString("documentId")).remove(String.valueOf(request.optInt("page")));
            others(page, meeting, "onPresentationMgr_annotationsCleared", drawn(meeting, request.optString("documentId"), request.optInt("page")));
        }
    }

    /**
     * showLaser({"callId","docId","data":"{exported laser}"}), hideLaser, takeLaser, releaseLaser
     * ({"callId","docId"}): the others see the account's laser; it holds the laser from take to
     * release, when nobody else holds it.
     */
    private static void laser(MiddlewarePage page, JSONArray args, String event) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = led(page, request.optString("callId"));
        String userid = page.account.optString("userid");
        if (meeting == null || !meeting.has("presentation") || !meeting.optString("laser", userid).equals(userid)) {
            return;
        }
        if (event.equals("onPresentationMgr_laserTake")) {
            meeting.put("laser", userid);
        } else if (event.equals("onPresentationMgr_laserRelease")) {
            meeting.remove("laser");
        }
        JSONObject element = new JSONObject().put("callId", meeting.optString("id")).put("docId", request.optString("docId"));
        if (request.has("data")) {
            JSONObject exported = new JSONObject(request.optString("data"));
            JSONArray point = exported.getJSONArray("def").getJSONArray(0);
            element.put("data", new JSONObject().put("id", "-1").put("def", "[[" + point.getInt(0) + "," + point.getInt(1) + "]]")
                    .put("color", exported.optString("color")).put("width", exported.optInt("width")).put("type", exported.optString("type")));
        }
        for (MiddlewarePage other : MeetingArea.joinedPages(meeting)) {
            if (other != page) {
                other.emit(event, new JSONObject(element.toString()).put("owner", Server.get().participant(userid, other.account)));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Uploads and files

    /**
     * getUploadParams({"callId","fileName","uploadType","options":{"no_partic_download","no_save"}}, requestId):
     * a leader of the meeting is told where to post the file, with the form's fields.
     */
    private static void getUploadParams(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = MeetingArea.find(request.optString("callId"));
        if (meeting == null || !leads(meeting, page.account.optString("userid"))) {
            page.emit("onMeetingMgr_ErrorOccurred", new JSONObject().put("category_errorKey", "DOCUMENT.UPLOAD_REFUSED")
                    .put("requestId", args.optString(1)).put("middleWareInfo", new JSONObject().put("comment", "Upload refused")));
            return;
        }
        JSONObject options = request.optJSONObject("options");
        JSONObject params = new JSONObject().put("callid", meeting.optString("id")).put("owner", page.account.optString("userid"))
                .put("proxyUser", page.account.optString("login")).put("display", request.optString("fileName")).put("mode", "conference")
                .put("action", "add_document").put("uploadType", request.optString("uploadType"))
                .put("file_save_original", options != null && options.optBoolean("no_save") ? "0" : "1")
                .put("block_partic_download", options != null && options.optBoolean("no_partic_download") ? "1" : "0");
        page.emit("onMeetingMgr_uploadParams", new JSONObject().put("requestId", args.optString(1)).put("uploadParams",
                new JSONObject().put("params", params).put("action", page.serverUrl() + DOCUMENT_UPLOAD).put("file_param", "file")));
    }

    /**
     * A file posted to the upload page by the signed-in page of a leader of the meeting (runs on the
     * HTTP server's thread; the meeting changes on the main looper): it becomes a document of the
     * meeting, and every joined page and every page the meeting concerns hears of it.
     */
    private static byte[] upload(Map<String, List<String>> headers, byte[] body) {
        MiddlewarePage page = MeArea.poster(headers);
        Map<String, byte[]> form = MeArea.form(headers, body);
        Matcher name = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(new String(body, StandardCharsets.ISO_8859_1));
        JSONObject meeting = MeetingArea.find(new String(form.getOrDefault("callid", new byte[0]), StandardCharsets.UTF_8));
        if (page == null || meeting == null || !form.containsKey("file") || !name.find() || !leads(meeting, page.account.optString("userid"))) {
            return null;
        }
        byte[] file = form.get("file");
        String fileName = name.group(1);
        boolean downloadable = !"1".equals(new String(form.getOrDefault("block_partic_download", new byte[0]), StandardCharsets.UTF_8));
        page.post(() -> {
            try {
                added(meeting, fileName, file, downloadable);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return "{\"error\":0}".getBytes(StandardCharsets.UTF_8);
    }

    private static void added(JSONObject meeting, String fileName, byte[] file, boolean downloadable) throws Exception {
        int n = 0;
        while (document("d" + ++n) != null) {
        }
        Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(new String(file, StandardCharsets.ISO_8859_1));
        int count = 0;
        while (fileName.toLowerCase().endsWith(".pdf") && pages.find()) {
            count++;
        }
        JSONObject document = new JSONObject().put("id", "d" + n).put("name", fileName)
                .put("type", fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase()).put("pages", Math.max(1, count))
                .put("downloadable", downloadable);
        FileServer.put("/documents/d" + n, file);
        meeting.getJSONArray("documents").put(document);
        for (MiddlewarePage page : MeetingArea.joinedPages(meeting)) {
            page.emit("onComMg_documentUpdated", new JSONObject().put("callId", meeting.optString("id")).put("document", doc(page, document, 1)));
        }
        for (MiddlewarePage page : Server.get().sessions) {
            if (MeetingArea.concerns(meeting, page.account)) {
                page.emit("onMeetingMgr_documentUpdated", new JSONObject().put("meetingCallId", meeting.optString("id"))
                        .put("document", doc(page, document, 1)));
            }
        }
    }

    /** deleteDocument({"callId","listFiles":[ids]}): a leader takes documents out of the meeting. */
    private static void deleteDocument(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        JSONObject meeting = led(page, request.optString("callId"));
        JSONArray ids = request.optJSONArray("listFiles");
        for (int i = 0; meeting != null && ids != null && i < ids.length(); i++) {
            JSONArray documents = meeting.getJSONArray("documents");
            for (int d = documents.length() - 1; d >= 0; d--) {
                JSONObject document = documents.getJSONObject(d);
                if (document.optString("id").equals(ids.optString(i))) {
                    if (meeting.has("presentation") && meeting.getJSONObject("presentation").optString("document").equals(ids.optString(i))) {
                        stop(meeting);
                    }
                    documents.remove(d);
                    for (MiddlewarePage joined : MeetingArea.joinedPages(meeting)) {
                        joined.emit("onComMg_documentDeleted", new JSONObject().put("callId", meeting.optString("id"))
                                .put("document", doc(joined, document, 1)));
                    }
                }
            }
        }
    }

    /** GET /slides/<docId>/<id>/<page>: the page, a PNG the server makes. */
    private static byte[] slide(String rest) {
        String[] path = rest.split("/");
        JSONObject document = path.length == 3 ? document(path[1]) : null;
        if (document == null || !path[2].matches("\\d+") || Integer.parseInt(path[2]) < 1 || Integer.parseInt(path[2]) > document.optInt("pages")) {
            return null;
        }
        return picture(document, Integer.parseInt(path[2]));
    }

    /** GET /documents/<id>: the original of a document of the data file (an upload is among the stored files). */
    private static byte[] original(String id) {
        JSONObject document = document(id);
        if (document == null || !document.optBoolean("downloadable") || !document.has("file")) {
            return null;
        }
        try (InputStream in = PresentationArea.class.getResourceAsStream("/" + document.optString("file"))) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A slide: a band in the document's colour, the page number in big digits, bars and lines of
     * text, changing from page to page.
     */
    private static byte[] picture(JSONObject document, int number) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = Color.getHSBColor((document.optString("id").hashCode() & 0xFF) / 255f, 0.6f, 0.75f);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(colour);
        g.fillRect(0, 0, WIDTH, 90);
        g.fillRect(0, HEIGHT - 12, WIDTH, 12);
        String digits = String.valueOf(number);
        for (int i = 0; i < digits.length(); i++) {
            digit(g, WIDTH - 70 - 50 * (digits.length() - 1 - i), 20, DIGITS[digits.charAt(i) - '0']);
        }
        g.setColor(new Color(205, 205, 215));
        for (int line = 0; line < 4; line++) {
            g.fillRect(40, 130 + 40 * line, 260 - 30 * ((line + number) % 3), 14);
        }
        g.setColor(new Color(70, 70, 80));
        g.fillRect(360, 140, 3, 320);
        g.fillRect(360, 457, 320, 3);
        for (int bar = 0; bar < 5; bar++) {
            int height = 60 + 47 * ((bar * 3 + number * 2) % 6);
            g.setColor(bar % 2 == 0 ? colour : colour.darker());
            g.fillRect(380 + 58 * bar, 457 - height, 40, height);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /** A digit of seven white segments, 40 x 50 at (x, y). */
    private static void digit(Graphics2D g, int x, int y, int segments) {
        int[][] bars = { { 0, 0, 40, 7 }, { 33, 0, 7, 27 }, { 33, 25, 7, 25 }, { 0, 43, 40, 7 }, { 0, 25, 7, 25 }, { 0, 0, 7, 27 }, { 0, 22, 40, 7 } };
        g.setColor(Color.WHITE);
        for (int s = 0; s < 7; s++) {
            if ((segments & 1 << s) != 0) {
                g.fillRect(x + bars[s][0], y + bars[s][1], bars[s][2], bars[s][3]);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Peer actions

    /** The meeting the peer presents in, or null. */
    private static JSONObject presenting(JSONObject account) {
        JSONArray meetings = Server.get().meetings();
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject presentation = meetings.optJSONObject(i).optJSONObject("presentation");
            if (presentation != null && presentation.optString("presenter").equals(account.optString("userid"))) {
                return meetings.optJSONObject(i);
            }
        }
        return null;
    }

    /** present MEETING DOC: the peer joins the meeting, if not yet, and presents the document from its first page. */
    private static String present(JSONObject account, List<String> args) throws Exception {
        JSONObject meeting = args.size() == 2 ? MeetingArea.find(args.get(0)) : null;
        JSONObject document = meeting == null ? null : document(meeting, args.get(1));
        if (document == null || !leads(meeting, account.optString("userid"))) {
            return "present: MEETING DOC, a document of a meeting the peer leads";
        }
        MeetingArea.enter(meeting, account.optString("userid"), new JSONObject().put("im", true));
        start(meeting, document, account.optString("userid"));
        return account.optString("login") + " presents " + document.optString("name") + " in " + meeting.optString("id") + ", page 1";
    }

    /** page N: the peer shows page N of the document presented. */
    private static String page(JSONObject account, List<String> args) throws Exception {
        JSONObject meeting = presenting(account);
        JSONObject document = meeting == null ? null : document(meeting, meeting.getJSONObject("presentation").optString("document"));
        if (document == null || args.size() != 1 || !args.get(0).matches("\\d+") || Integer.parseInt(args.get(0)) < 1
                || Integer.parseInt(args.get(0)) > document.optInt("pages")) {
            return "page: N, a page of the document the peer presents";
        }
        turn(meeting, Integer.parseInt(args.get(0)));
        return account.optString("login") + " shows page " + args.get(0) + " of " + document.optString("name");
    }

    /** annotate rect|line X1 Y1 X2 Y2 [#RRGGBB]: the peer draws on the page presented. */
    private static String annotate(JSONObject account, List<String> args) throws Exception {
        JSONObject meeting = presenting(account);
        if (meeting == null || args.size() < 5 || !args.get(0).matches("rect|line") || !String.join(" ", args.subList(1, 5)).matches("[\\d ]+")
                || args.size() > 5 && !args.get(5).matches("#[0-9a-fA-F]{6}")) {
            return "annotate: rect|line X1 Y1 X2 Y2 [#RRGGBB], on the page the peer presents";
        }
        JSONObject presentation = meeting.getJSONObject("presentation");
        JSONObject drawings = annotations(meeting, presentation.optString("document"), presentation.optInt("page"));
        int id = 1;
        while (drawings.has(account.optString("login") + id)) {
            id++;
        }
        JSONObject draw = new JSONObject().put("id", account.optString("login") + id)
                .put("def", "[[" + args.get(1) + "," + args.get(2) + "],[" + args.get(3) + "," + args.get(4) + "]]")
                .put("color", args.size() > 5 ? args.get(5) : "#0050c8").put("width", 5).put("opacity", "1.0").put("format", "ACS")
                .put("type", "shape").put("version", "9.1").put("shape", args.get(0));
        drawings.put(draw.optString("id"), draw);
        others(null, meeting, "onPresentationMgr_annotationAdded", drawn(meeting, presentation.optString("document"), presentation.optInt("page")).put("draw", draw));
        return account.optString("login") + " draws a " + args.get(0) + " on page " + presentation.optInt("page") + " (" + draw.optString("id") + ")";
    }

    /** laser X Y | laser off: the peer takes the laser pointer and points at X Y, or hides it and lets it go. */
    private static String pointLaser(JSONObject account, List<String> args) throws Exception {
        JSONObject meeting = presenting(account);
        String userid = account.optString("userid");
        boolean off = args.size() == 1 && args.get(0).equals("off");
        if (meeting == null || !off && !(args.size() == 2 && String.join(" ", args).matches("\\d+ \\d+"))
                || !meeting.optString("laser", userid).equals(userid)) {
            return "laser: X Y | off, on the page the peer presents, with the laser free";
        }
        String document = meeting.getJSONObject("presentation").optString("document");
        JSONObject element = new JSONObject().put("callId", meeting.optString("id")).put("docId", document);
        for (MiddlewarePage page : MeetingArea.joinedPages(meeting)) {
            JSONObject owner = Server.get().participant(userid, page.account);
            if (off) {
                page.emit("onPresentationMgr_laserHide", new JSONObject(element.toString()).put("owner", owner));
                page.emit("onPresentationMgr_laserRelease", new JSONObject(element.toString()).put("owner", owner));
            } else {
                if (!meeting.has("laser")) {
                    page.emit("onPresentationMgr_laserTake", new JSONObject(element.toString()).put("owner", owner));
                }
                page.emit("onPresentationMgr_laserShow", new JSONObject(element.toString()).put("owner", owner)
                        .put("data", new JSONObject().put("id", "-1").put("def", "[[" + args.get(0) + "," + args.get(1) + "]]")
                                .put("color", "#00b000").put("width", 10).put("type", "circle")));
            }
        }
        if (off) {
            meeting.remove("laser");
            return account.optString("login") + " puts the laser away";
        }
        meeting.put("laser", userid);
        return account.optString("login") + " points the laser at " + args.get(0) + " " + args.get(1);
    }

    /** annotations: those of the page the peer sees in the meeting it joined, one a line. */
    private static String shownAnnotations(JSONObject account, List<String> args) throws Exception {
        JSONArray meetings = Server.get().meetings();
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject meeting = meetings.getJSONObject(i);
            JSONObject presentation = meeting.optJSONObject("presentation");
            if (presentation != null && meeting.getJSONObject("joined").has(account.optString("userid"))) {
                JSONObject drawings = annotations(meeting, presentation.optString("document"), presentation.optInt("page"));
                StringBuilder lines = new StringBuilder();
                for (Iterator<String> ids = drawings.keys(); ids.hasNext(); ) {
                    JSONObject draw = drawings.getJSONObject(ids.next());
                    lines.append(lines.length() > 0 ? "\n" : "").append(draw.optString("id")).append(' ')
                            .append(draw.optString("shape").isEmpty() ? draw.optString("type") : draw.optString("shape"))
                            .append(' ').append(draw.optString("def")).append(' ').append(draw.optString("color"));
                }
                return lines.length() > 0 ? lines.toString() : "no annotation on page " + presentation.optInt("page");
            }
        }
        return "annotations: " + account.optString("login") + " sees no presentation";
    }
}
