/*
 * The messagingMgr area of the middleware stand-in: after the sign-in, the account's voicemail
 * system information; getVoiceMessages (all, or 'NEW'), getVoiceMessagesNumber and
 * refreshVoiceMessages answered from the account's voice messages; each message's audio served
 * over HTTP at /vm/<id>.wav (a WAV of the message's length).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class MessagingArea implements Area {

    private static final int RATE = 8000;

    @Override
    public void register(Areas.Registry registry) {
        registry.on("messagingMgr.getVoiceMessages", MessagingArea::getVoiceMessages);
        registry.on("messagingMgr.getVoiceMessagesNumber", (page, args) -> page.emit("onMessagingMgr_messagesNumber", number(page)));
        registry.on("messagingMgr.refreshVoiceMessages", (page, args) -> page.emit("onMessagingMgr_messagesNumber", number(page)));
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
        JSONArray accounts = Server.get().data.optJSONArray("accounts");
        for (int a = 0; a < accounts.length(); a++) {
            JSONArray messages = accounts.optJSONObject(a).optJSONArray("voicemails");
            for (int i = 0; i < messages.length(); i++) {
                if ((messages.optJSONObject(i).optString("id") + ".wav").equals(name)) {
                    return wav(messages.optJSONObject(i).optInt("seconds") * RATE);
                }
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
