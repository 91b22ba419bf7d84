/*
 * The directorySearchManager area of the middleware stand-in: searchOnServer and searchOnLocal
 * answered from the people of the server's directory whose names match the criteria (each word
 * typed starts the first or the last name), as participants seen by the account searching.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

final class DirectoryArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.on("directorySearchManager.searchOnServer",
                (page, args) -> page.emit("onDirectorySearchMgr_SearchOnServerResult", search(page, args)));
        registry.on("directorySearchManager.searchOnLocal",
                (page, args) -> page.emit("onDirectorySearchMgr_SearchOnLocalResult", search(page, args)));
    }

    /** search({"searchCriteria":{"name":"<text>"}}, "<requestId>"): the matching people. */
    private static JSONObject search(MiddlewarePage page, JSONArray args) throws Exception {
        String[] words = args.getJSONObject(0).getJSONObject("searchCriteria").optString("name").trim().toLowerCase(Locale.ROOT).split("\\s+");
        Server server = Server.get();
        JSONArray people = server.data.getJSONArray("people");
        JSONArray found = new JSONArray();
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (matches(words, person.optString("firstName"), person.optString("lastName"))) {
                found.put(server.participant(person.optString("userid"), page.account));
            }
        }
        return new JSONObject().put("requestId", args.optString(1)).put("participants", found);
    }

    private static boolean matches(String[] words, String firstName, String lastName) {
        for (String word : words) {
            if (word.isEmpty() || !firstName.toLowerCase(Locale.ROOT).startsWith(word) && !lastName.toLowerCase(Locale.ROOT).startsWith(word)) {
                return false;
            }
        }
        return true;
    }
}
