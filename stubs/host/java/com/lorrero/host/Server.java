/*
 * Stand-in for the communication server behind the middleware page: the people of the directory,
 * the accounts (password, local data, favourites, routing, history, voicemail), the meetings, the
 * groups and the system settings, loaded from the data file server.json (stubs/host/resources),
 * and the pages signed in to it (the sessions). Its files are served over HTTP by FileServer.
 * The state is kept as the JSON of the data file, changed in place; it is used on the main looper.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Server {

    private static Server instance;

    /** The data file, changed in place as the accounts act. */
    public final JSONObject data;
    /** The moment the data file was loaded: its times count from it. */
    final long loadedAt = System.currentTimeMillis();
    /** The pages signed in, each with its account. */
    public final List<MiddlewarePage> sessions = new ArrayList<MiddlewarePage>();
    /** The calls between the accounts. */
    public final Calls calls = new Calls();

    private Server(JSONObject data) {
        this.data = data;
    }

    /** The server, its data file loaded at the first call. */
    public static synchronized Server get() {
        if (instance == null) {
            instance = new Server(load());
            FileServer.start();
        }
        return instance;
    }

    /** Forgets the state and the sessions: the next get() loads the data file again. */
    public static synchronized void reset() {
        instance = null;
    }

    private static JSONObject load() {
        try (InputStream in = Server.class.getResourceAsStream("/server.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load server.json", e);
        }
    }

    /** The account of that login, or null. */
    public JSONObject account(String login) {
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("login").equals(login)) {
                return accounts.optJSONObject(i);
            }
        }
        return null;
    }

    /** The page signed in with the account of that login, or null. */
    public MiddlewarePage session(String login) {
        for (MiddlewarePage page : sessions) {
            if (page.account != null && page.account.optString("login").equals(login)) {
                return page;
            }
        }
        return null;
    }

    /** The meetings, as the accounts changed them. */
    public JSONArray meetings() {
        return data.optJSONArray("meetings");
    }

    /** The directory entry of that user id, or null. */
    public JSONObject person(String userid) {
        JSONArray people = data.optJSONArray("people");
        for (int i = 0; i < people.length(); i++) {
            if (people.optJSONObject(i).optString("userid").equals(userid)) {
                return people.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The participant object of a person, as shown to the viewer's account: the directory entry
     * with its presence, its picture and whether the viewer has it as a favourite. An id that is not in the
     * directory is taken as a phone number.
     */
    public JSONObject participant(String userid, JSONObject viewer) {
        JSONObject person = person(userid);
        try {
            if (person == null) {
                return new JSONObject().put("phoneNumber", userid).put("type", "UNKNOWN").put("imgSrc", "");
            }
            JSONObject participant = new JSONObject(person.toString());
            participant.put("imgSrc", person.optString("imgSrc"));
            participant.put("isFavourite", viewer != null && contains(viewer.optJSONArray("favourites"), userid));
            return participant;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The epoch ms of a time given in minutes from the load of the data file. */
    public long at(double minutes) {
        return loadedAt + Math.round(minutes * 60000);
    }

    /** The pages signed in to that account. */
    static List<MiddlewarePage> sessions(JSONObject account) {
        List<MiddlewarePage> pages = new ArrayList<MiddlewarePage>();
        for (MiddlewarePage page : Server.get().sessions) {
            if (page.account == account) {
                pages.add(page);
            }
        }
        return pages;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
