/*
 * The localSipManager area of the middleware stand-in: after the sign-in of an account that has a
 * SIP user (its "sip" section in server.json), the SIP configuration (onLocalSipMgr_
 * SIPConfigurationLoaded: the server's SIP settings, the account's user, password and registrar,
 * its own security settings over the server's); the soft phone object the app registers for the
 * page (registerSoftPhoneInterface, kept in the page's settings as "softPhoneInterface"); and the
 * peer actions on the calls of the server (Calls): `call ACCOUNT`, `answer [CALL]`, `hangup [CALL]`.
 */
package com.lorrero.host;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

final class LocalSipArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.on("localSipManager.registerSoftPhoneInterface", (page, args) -> page.settings.put("softPhoneInterface", args.getString(0)));
        registry.peer("call", LocalSipArea::call);
        registry.peer("answer", LocalSipArea::answer);
        registry.peer("hangup", LocalSipArea::hangup);
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        if (page.account.has("sip")) {
            try {
                page.emit("onLocalSipMgr_SIPConfigurationLoaded", configuration(page.account));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The SIP configuration of the account, as the middleware sends it. */
    static JSONObject configuration(JSONObject account) throws Exception {
        Server server = Server.get();
        JSONObject sip = account.getJSONObject("sip");
        JSONObject person = server.person(account.optString("userid"));
        JSONObject configuration = new JSONObject(server.data.getJSONObject("sip").getJSONObject("configuration").toString());
        configuration.put("sipUser", new JSONObject().put("user_name", sip.getString("user"))
                .put("display_name", person.optString("firstName") + " " + person.optString("lastName"))
                .put("login_name", sip.getString("user")).put("user_password", sip.getString("password"))
                .put("user_domain", sip.getString("registrar")).put("user_domain_port", sip.getString("port"))
                .put("authentication_realm", sip.getString("registrar")).put("sip_max_call", sip.getInt("maxCalls")));
        JSONObject own = sip.optJSONObject("security");
        if (own != null) {
            for (Iterator<String> keys = own.keys(); keys.hasNext(); ) {
                String key = keys.next();
                configuration.getJSONObject("security").put(key, own.get(key));
            }
        }
        return configuration;
    }

    /** call ACCOUNT: the peer calls that account's SIP user. */
    private static String call(JSONObject account, List<String> args) {
        JSONObject callee = args.size() == 1 ? Server.get().account(args.get(0)) : null;
        if (callee == null || !callee.has("sip")) {
            return "call: ACCOUNT, an account with a SIP user";
        }
        String login = account.optString("login");
        Calls.Call call = Server.get().calls.place(login, Calls.number(login), Calls.number(args.get(0)));
        return login + " calls " + args.get(0) + " (" + call.id + ")";
    }

    /** answer [CALL]: the peer answers the call ringing it (the first one, or that id). */
    private static String answer(JSONObject account, List<String> args) {
        String login = account.optString("login");
        Calls.Call call = callOf(login, args, true);
        if (call == null) {
            return "answer: no call ringing " + login;
        }
        Server.get().calls.answer(call);
        return login + " answers " + call.id;
    }

    /** hangup [CALL]: the peer hangs up its call (the first one, or that id), or declines it. */
    private static String hangup(JSONObject account, List<String> args) {
        String login = account.optString("login");
        Calls.Call call = callOf(login, args, false);
        if (call == null) {
            return "hangup: " + login + " has no call";
        }
        Server.get().calls.end(call, login, "");
        return login + " hangs up " + call.id;
    }

    /** The call of login with the id in args (or its first one); only one ringing it if ringing. */
    private static Calls.Call callOf(String login, List<String> args, boolean ringing) {
        for (Calls.Call call : Server.get().calls.of(login)) {
            if ((args.isEmpty() || call.id.equals(args.get(0)))
                    && (!ringing || call.state == Calls.State.RINGING && login.equals(call.callee))) {
                return call;
            }
        }
        return null;
    }
}
