/*
 * The historyMgr area of the middleware stand-in, on the account's history and offline instant
 * messages in the data file: sendHistory answered with the history (onHistoryMgr_newItem each), the
 * offline IMs (onComMg_offlineImAdded, then onComMg_offlineImUpdated for those read), then
 * onHistoryMgr_loadComplete; loadInstantMessagesFromHistory; acknowledgeHistoryItems,
 * deleteElementsInHistory (the ids, or all), communicationManager.setOfflineImRead and
 * deleteOfflineIm, each change kept in the account's state and told to its signed-in pages. Peer
 * actions: `missedcall LOGIN` (a call to LOGIN that nobody answers, in both histories) and
 * `offlineim LOGIN TEXT...` (an instant message kept for LOGIN as an offline IM).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class HistoryArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.on("historyMgr.sendHistory", HistoryArea::sendHistory);
        registry.on("historyMgr.acknowledgeHistoryItems", HistoryArea::acknowledge);
        registry.on("historyMgr.deleteElementsInHistory", HistoryArea::delete);
        registry.on("historyMgr.loadInstantMessagesFromHistory", HistoryArea::loadInstantMessages);
        registry.on("communicationManager.setOfflineImRead", HistoryArea::setOfflineImRead);
        registry.on("communicationManager.deleteOfflineIm", HistoryArea::deleteOfflineIm);
        registry.peer("missedcall", HistoryArea::missedCall);
        registry.peer("offlineim", HistoryArea::offlineIm);
    }

    private static void sendHistory(MiddlewarePage page, JSONArray args) throws Exception {
        JSONArray history = page.account.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            page.emit("onHistoryMgr_newItem", item(history.getJSONObject(i), page.account));
        }
        JSONArray offline = offlineIms(page.account);
        for (int i = 0; i < offline.length(); i++) {
            page.emit("onComMg_offlineImAdded", offlineIm(offline.getJSONObject(i), page.account));
            if (offline.getJSONObject(i).optBoolean("read")) {
                page.emit("onComMg_offlineImUpdated", offlineIm(offline.getJSONObject(i), page.account));
            }
        }
        page.emitData("onHistoryMgr_loadComplete", new JSONArray());
    }

    /** A history item as the middleware sends it to that account. */
    static JSONObject item(JSONObject entry, JSONObject account) throws Exception {
        Server server = Server.get();
        long begin = server.at(-entry.optDouble("minutesAgo"));
        JSONObject item = new JSONObject().put("type", entry.optString("type")).put("id", entry.optString("id"))
                .put("beginDateInMs", String.valueOf(begin)).put("endDateInMs", String.valueOf(begin + entry.optLong("seconds") * 1000))
                .put("participants", new JSONArray().put(server.participant(entry.optString("with"), account)));
        if (entry.optString("type").equals("audio")) {
            item.put("acknowledged", entry.optBoolean("acknowledged")).put("answered", entry.optBoolean("answered"))
                    .put("isMissed", entry.optBoolean("isMissed")).put("outgoing", entry.optBoolean("outgoing"));
        }
        return item;
    }

    /** An offline instant message as the middleware sends it to that account. */
    private static JSONObject offlineIm(JSONObject entry, JSONObject account) throws Exception {
        Server server = Server.get();
        return new JSONObject().put("imDatas", new JSONObject().put("callid", entry.optString("id")).put("id", entry.optString("id"))
                .put("senderParticipant", server.participant(entry.optString("from"), account))
                .put("msSinceFirstOf1970", String.valueOf(server.at(-entry.optDouble("minutesAgo"))))
                .put("message", entry.optString("text")));
    }

    /** acknowledgeHistoryItems([ids], requestId): the calls among them are acknowledged. */
    private static void acknowledge(MiddlewarePage page, JSONArray args) throws Exception {
        JSONArray ids = args.getJSONArray(0);
        JSONArray history = page.account.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            if (entry.optString("type").equals("audio") && Server.contains(ids, entry.optString("id"))) {
                entry.put("acknowledged", true);
                tell(page.account, "onHistoryMgr_updateItem", item(entry, page.account));
            }
        }
    }

    /** deleteElementsInHistory({recordIdArray, deleteAll}, requestId): those items, or all, are deleted. */
    private static void delete(MiddlewarePage page, JSONArray args) throws Exception {
        JSONArray ids = args.getJSONObject(0).getJSONArray("recordIdArray");
        boolean all = args.getJSONObject(0).optBoolean("deleteAll");
        JSONArray history = page.account.getJSONArray("history");
        for (int i = history.length() - 1; i >= 0; i--) {
            JSONObject entry = history.getJSONObject(i);
            if (all || Server.contains(ids, entry.optString("id"))) {
                history.remove(i);
                tell(page.account, "onHistoryMgr_deleteItem", item(entry, page.account));
            }
        }
    }

    /** loadInstantMessagesFromHistory(id): the messages of that IM item, spread over its length. */
    private static void loadInstantMessages(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject entry = find(page.account.getJSONArray("history"), args.getString(0));
        if (entry == null) {
            return;
        }
        Server server = Server.get();
        long begin = server.at(-entry.optDouble("minutesAgo"));
        JSONArray messages = entry.getJSONArray("messages");
        JSONArray result = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            result.put(new JSONObject().put("senderParticipant", server.participant(message.optString("from"), page.account))
                    .put("msSinceFirstOf1970", String.valueOf(begin + entry.optLong("seconds") * 1000 * i / messages.length()))
                    .put("message", message.optString("text")));
        }
        page.emit("onHistoryMgr_loadIMsHistoryComplete", new JSONObject().put("historyItemId", entry.optString("id")).put("messages", result));
    }

    /** setOfflineImRead(id, requestId). */
    private static void setOfflineImRead(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject entry = find(offlineIms(page.account), args.getString(0));
        if (entry != null) {
            entry.put("read", true);
            tell(page.account, "onComMg_offlineImUpdated", offlineIm(entry, page.account));
        }
    }

    /** deleteOfflineIm(id, requestId). */
    private static void deleteOfflineIm(MiddlewarePage page, JSONArray args) throws Exception {
        JSONArray offline = offlineIms(page.account);
        for (int i = 0; i < offline.length(); i++) {
            JSONObject entry = offline.getJSONObject(i);
            if (entry.optString("id").equals(args.getString(0))) {
                offline.remove(i);
                tell(page.account, "onComMg_offlineImDeleted", offlineIm(entry, page.account));
                return;
            }
        }
    }

    /** missedcall LOGIN: the account calls LOGIN, who does not answer. */
    private static String missedCall(JSONObject account, List<String> args) throws Exception {
        JSONObject called = args.size() == 1 ? Server.get().account(args.get(0)) : null;
        if (called == null || called == account) {
            return "missedcall: the login of another account";
        }
        double minutesAgo = (Server.get().loadedAt - System.currentTimeMillis()) / 60000.0;
        JSONObject missed = new JSONObject().put("id", nextId()).put("type", "audio").put("with", account.optString("userid"))
                .put("minutesAgo", minutesAgo).put("seconds", 0).put("outgoing", false).put("answered", false)
                .put("isMissed", true).put("acknowledged", false);
        add(called, missed);
        add(account, new JSONObject(missed.toString()).put("id", nextId()).put("with", called.optString("userid"))
                .put("outgoing", true).put("isMissed", false).put("acknowledged", true));
        return account.optString("login") + " called " + called.optString("login") + ", who did not answer";
    }

    private static void add(JSONObject account, JSONObject entry) throws Exception {
        account.getJSONArray("history").put(entry);
        tell(account, "onHistoryMgr_newItem", item(entry, account));
    }

    /** offlineim LOGIN TEXT...: the account sends LOGIN an instant message, kept as an offline IM. */
    private static String offlineIm(JSONObject account, List<String> args) throws Exception {
        JSONObject to = args.size() >= 2 ? Server.get().account(args.get(0)) : null;
        if (to == null || to == account) {
            return "offlineim: the login of another account, then the text";
        }
        JSONObject entry = new JSONObject().put("id", nextId()).put("from", account.optString("userid"))
                .put("minutesAgo", (Server.get().loadedAt - System.currentTimeMillis()) / 60000.0)
                .put("text", String.join(" ", args.subList(1, args.size()))).put("read", false);
        offlineIms(to).put(entry);
        tell(to, "onComMg_offlineImAdded", offlineIm(entry, to));
        return account.optString("login") + " sent " + to.optString("login") + " an instant message";
    }

    /** The account's offline IMs (an account without any has no list in the data file). */
    private static JSONArray offlineIms(JSONObject account) throws Exception {
        if (!account.has("offlineIms")) {
            account.put("offlineIms", new JSONArray());
        }
        return account.getJSONArray("offlineIms");
    }

    /** Sends the event to each page signed in as the account. */
    private static void tell(JSONObject account, String event, JSONObject element) {
        for (MiddlewarePage page : Server.get().sessions) {
            if (page.account == account) {
                page.emit(event, element);
            }
        }
    }

    private static JSONObject find(JSONArray entries, String id) {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i).optString("id").equals(id)) {
                return entries.optJSONObject(i);
            }
        }
        return null;
    }

    /** The last id given out. */
    private static int lastId;

    /** A history or offline IM id that no entry has, nor had since the start: h1, h2... */
    static String nextId() {
        JSONArray accounts = Server.get().data.optJSONArray("accounts");
        int last = lastId;
        for (int a = 0; a < accounts.length(); a++) {
            for (String list : new String[] { "history", "offlineIms" }) {
                JSONArray entries = accounts.optJSONObject(a).optJSONArray(list);
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    String id = entries.optJSONObject(i).optString("id");
                    if (id.matches("h\\d+")) {
                        last = Math.max(last, Integer.parseInt(id.substring(1)));
                    }
                }
            }
        }
        lastId = last + 1;
        return "h" + lastId;
    }
}
