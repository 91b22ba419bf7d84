/*
 * The historyMgr area of the middleware stand-in: sendHistory answered with the account's history
 * (calls and instant messages, onHistoryMgr_newItem each), then onHistoryMgr_loadComplete.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.on("historyMgr.sendHistory", HistoryArea::sendHistory);
    }

    private static void sendHistory(MiddlewarePage page, JSONArray args) throws Exception {
        JSONArray history = page.account.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            page.emit("onHistoryMgr_newItem", item(history.getJSONObject(i), page.account));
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
}
