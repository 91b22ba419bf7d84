/*
 * The messagingMgr area of the middleware stand-in: after the sign-in, the account's voicemail
 * system information; getVoiceMessages (all, or 'NEW'), getVoiceMessagesNumber and
 * refreshVoiceMessages answered from the account's voice messages; getMessageUrl gives the URL of
 * a message's audio, served over HTTP at /vm/<id>.wav (a WAV of the message's length), and the
 * message, fetched, is read from then on; deleteMessage removes it. Every page of the account
 * hears what changes. The peer action `voicemail ACCOUNT [SECONDS]` leaves a message for ACCOUNT.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class MessagingArea implements Area {

    private static final int RATE = 8000;

    @Override
    public void register(Areas.Registry registry) {
        registry.on("messagingMgr.getVoiceMessages", MessagingArea::getVoiceMessages);
        registry.on("messagingMgr.getVoiceMessagesNumber", (page, args) -> page.emit("onMessagingMgr_messagesNumber", number(page)));
        registry.on("messagingMgr.refreshVoiceMessages", (page, args) -> page.emit("onMessagingMgr_messagesNumber", number(page)));
        registry.on("messagingMgr.getMessageUrl", MessagingArea::getMessageUrl);
        registry.on("messagingMgr.deleteMessage", MessagingArea::deleteMessage);
        registry.peer("voicemail", MessagingArea::voicemail);
        registry.file("/vm/", MessagingArea::audio);
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        page.emit("onMessagingMgr_systemInformation", page.account.optJSONObject("voicemail"));
    }

    private static void getVoiceMessages(MiddlewarePage page, JSONArray args) throws Exception {
        boolean onlyNew = "NEW".equals(args.optString(0));
        JSONArray messages = page.account.getJSONArray("voicemails");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (!onlyNew || message.optBoolean("unRead")) {
                page.emit("onMessagingMgr_newMessage", message(message, page.account));
            }
        }
        page.emitData("onMessagingMgr_loadComplete", new JSONArray());
        page.emit("onMessagingMgr_messagesNumber", number(page));
    }

    /** getMessageUrl(id): the URL of the message's audio (none for an unknown id); the message is read. */
    private static void getMessageUrl(MiddlewarePage page, JSONArray args) throws Exception {
        String id = args.optString(0);
        int index = find(page.account, id);
        JSONObject message = index >= 0 ? page.account.getJSONArray("voicemails").getJSONObject(index) : null;
        JSONArray urls = message != null ? new JSONArray().put(page.serverUrl() + "/vm/" + id + ".wav") : new JSONArray();
        page.emit("onMessagingMgr_urlResponse", new JSONObject().put("messageId", id).put("urls", urls));
        if (message != null && message.optBoolean("unRead")) {
            message.put("unRead", false);
            for (MiddlewarePage session : Server.sessions(page.account)) {
                session.emit("onMessagingMgr_updateMessage", message(message, page.account));
                session.emit("onMessagingMgr_messagesNumber", number(session));
            }
        }
    }

    /** deleteMessage(id): the message is removed; an unknown id gets a result code. */
    private static void deleteMessage(MiddlewarePage page, JSONArray args) throws Exception {
        String id = args.optString(0);
        int index = find(page.account, id);
        if (index < 0) {
            page.emit("onMessagingMgr_deleteMessage", new JSONObject().put("messageId", id).put("resultCode", "NOT_FOUND")
                    .put("comment", "no message " + id));
            return;
        }
        boolean unRead = ((JSONObject) page.account.getJSONArray("voicemails").remove(index)).optBoolean("unRead");
        for (MiddlewarePage session : Server.sessions(page.account)) {
            session.emit("onMessagingMgr_deleteMessage", new JSONObject().put("messageId", id));
            if (unRead) {
                session.emit("onMessagingMgr_messagesNumber", number(session));
            }
        }
    }

    /** voicemail ACCOUNT [SECONDS]: the peer leaves a message for that account, new, now. */
    private static String voicemail(JSONObject peer, List<String> args) throws Exception {
        Server server = Server.get();
        JSONObject account = args.isEmpty() ? null : server.account(args.get(0));
        if (account == null || args.size() > 2 || (args.size() == 2 && !args.get(1).matches("[1-9][0-9]{0,2}"))) {
            return "voicemail: ACCOUNT [SECONDS] (1 to 999)";
        }
        int n = 1;
        while (anyMessage("vm" + n) != null) {
            n++;
        }
        JSONObject message = new JSONObject().put("id", "vm" + n).put("from", peer.optString("userid"))
                .put("minutesAgo", (server.loadedAt - System.currentTimeMillis()) / 60000.0)
                .put("seconds", args.size() == 2 ? Integer.parseInt(args.get(1)) : 5).put("unRead", true);
        account.getJSONArray("voicemails").put(message);
        for (MiddlewarePage session : Server.sessions(account)) {
            session.emit("onMessagingMgr_newMessage", message(message, account));
            session.emit("onMessagingMgr_messagesNumber", number(session));
        }
        return peer.optString("login") + " left voicemail vm" + n + " (" + message.optInt("seconds") + " s) for " + account.optString("login");
    }

    /** The index of the account's message with that id, or -1. */
    private static int find(JSONObject account, String id) {
        JSONArray messages = account.optJSONArray("voicemails");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.optJSONObject(i).optString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** A voice message as the middleware sends it. */
    static JSONObject message(JSONObject message, JSONObject account) throws Exception {
        Server server = Server.get();
        long date = server.at(-message.optDouble("minutesAgo"));
        return new JSONObject().put("id", message.optString("id"))
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(date)))
                .put("length", String.valueOf(message.optInt("seconds"))).put("callable", server.person(message.optString("from")) != null)
                .put("unRead", message.optBoolean("unRead")).put("msSinceFirstOf1970", String.valueOf(date))
                .put("sender", server.participant(message.optString("from"), account));
    }

    private static JSONObject number(MiddlewarePage page) throws Exception {
        JSONArray messages = page.account.getJSONArray("voicemails");
        int unread = 0;
        for (int i = 0; i < messages.length(); i++) {
            unread += messages.getJSONObject(i).optBoolean("unRead") ? 1 : 0;
        }
        return new JSONObject().put("newVoice", String.valueOf(unread));
    }

    /** <id>.wav: a 16-bit mono WAV, a 440 Hz tone as long as the message. */
    private static byte[] audio(String name) {
        JSONObject message = name.endsWith(".wav") ? anyMessage(name.substring(0, name.length() - 4)) : null;
        return message != null ? wav(message.optInt("seconds") * RATE) : null;
    }

    /** The message with that id, whichever account holds it, or null. */
    private static JSONObject anyMessage(String id) {
        JSONArray accounts = Server.get().data.optJSONArray("accounts");
        for (int a = 0; a < accounts.length(); a++) {
            int index = find(accounts.optJSONObject(a), id);
            if (index >= 0) {
                return accounts.optJSONObject(a).optJSONArray("voicemails").optJSONObject(index);
            }
        }
        return null;
    }

    private static byte[] wav(int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = samples * 2;
        out.writeBytes("RIFF".getBytes());
        writeInt(out, 36 + size, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, RATE, 4);
        writeInt(out, RATE * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        out.writeBytes("data".getBytes());
        writeInt(out, size, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)), 2);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
