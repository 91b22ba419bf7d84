/*
 * The calls between the accounts of the server stand-in (its part of Server: Server.get().calls).
 * A call has a caller and a callee (logins; the callee is null for a number no account has), the
 * numbers each side shows, a state (RINGING, ACTIVE, ENDED), the parties holding it, the DTMF
 * digits each party sent and the audio samples each party sent. The devices registered for an
 * account (the SIP engine stand-in) are told of every change of that account's calls, but for the
 * calls the account is in from another of its devices; listeners (the middleware) of every change
 * of every call. The peers act through the peer actions of LocalSipArea. It is used on the main
 * looper; only the audio count comes from the engine's audio thread.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class Calls {

    public enum State { RINGING, ACTIVE, ENDED }

    public static final class Call {
        public final String id;
        /** Logins of the parties; callee is null when the number reaches no account. */
        public final String caller;
        public final String callee;
        /** The number each party shows to the other. */
        public final String from;
        public final String to;
        public State state = State.RINGING;
        /** The parties (logins) holding the call. */
        public final Set<String> holding = new HashSet<String>();
        /**
         * The parties (logins) in the call from another of their devices (desk phone, mobile):
         * their registered device is not told of it.
         */
        public final Set<String> otherDevice = new HashSet<String>();
        /** The DTMF digits each party sent, by login. */
        public final Map<String, String> dtmf = new HashMap<String, String>();
        /** The party that ended the call, and why ("" or CallToReplace when it was transferred). */
        public String endedBy;
        public String reason = "";
        private final Map<String, Integer> samples = new HashMap<String, Integer>();

        Call(String id, String caller, String from, String callee, String to) {
            this.id = id;
            this.caller = caller;
            this.from = from;
            this.callee = callee;
            this.to = to;
        }

        /** The other party of login (null for a number no account has). */
        public String other(String login) {
            return login.equals(caller) ? callee : caller;
        }

        /** The number the party login shows. */
        public String number(String login) {
            return login != null && login.equals(caller) ? from : to;
        }

        /** The audio samples the party login sent to the other one. */
        public synchronized int samplesFrom(String login) {
            return samples.getOrDefault(login, 0);
        }

        synchronized void sent(String login, int count) {
            samples.merge(login, count, Integer::sum);
        }
    }

    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    private final Map<String, Consumer<Call>> devices = new HashMap<String, Consumer<Call>>();
    private final List<Consumer<Call>> listeners = new ArrayList<Consumer<Call>>();
    private int lastId;

    /** The device of login is told of each change of its calls from now on. */
    public void register(String login, Consumer<Call> device) {
        devices.put(login, device);
    }

    /** The listener is told of each change of every call, after the parties' devices. */
    public void listen(Consumer<Call> listener) {
        listeners.add(listener);
    }

    public void unregister(String login) {
        devices.remove(login);
    }

    public boolean registered(String login) {
        return devices.containsKey(login);
    }

    /** The call of that id, or null. */
    public Call find(String id) {
        return calls.get(id);
    }

    /** The calls of login that have not ended, oldest first. */
    public List<Call> of(String login) {
        List<Call> result = new ArrayList<Call>();
        for (Call call : calls.values()) {
            if (call.state != State.ENDED && (login.equals(call.caller) || login.equals(call.callee))) {
                result.add(call);
            }
        }
        return result;
    }

    /** The SIP user of the account login ("" if it has none). */
    public static String number(String login) {
        JSONObject sip = Server.get().account(login).optJSONObject("sip");
        return sip != null ? sip.optString("user") : "";
    }

    /**
     * Calls a number from the account caller, shown as from: the callee is the account whose SIP
     * user is the number (or the user of a SIP URI), else the account one of whose phone numbers
     * ends with the number's digits (dialling zeros dropped, at least 4 digits) or the other way
     * round; else no account (an outside number, which rings until it is hung up).
     */
    public Call place(String caller, String from, String dialled) {
        return place(caller, from, dialled, false);
    }

    /** The same, from another device of the caller than its registered one when otherDevice is true. */
    public Call place(String caller, String from, String dialled, boolean otherDevice) {
        Call call = new Call("call-" + (++lastId), caller, from, reached(dialled), dialled);
        if (otherDevice) {
            call.otherDevice.add(caller);
        }
        calls.put(call.id, call);
        changed(call);
        return call;
    }

    public void answer(Call call) {
        if (call.state == State.RINGING) {
            call.state = State.ACTIVE;
            changed(call);
        }
    }

    public void hold(Call call, String login, boolean held) {
        if (call.state == State.ACTIVE && (held ? call.holding.add(login) : call.holding.remove(login))) {
            changed(call);
        }
    }

    public void dtmf(Call call, String login, String digits) {
        call.dtmf.merge(login, digits, String::concat);
    }

    /** The party login ends the call: hangs up, or declines it while it rings. */
    public void end(Call call, String login, String reason) {
        if (call.state != State.ENDED) {
            call.state = State.ENDED;
            call.endedBy = login;
            call.reason = reason;
            changed(call);
        }
    }

    /**
     * login takes the active call on another of its devices (otherDevice) or back on its
     * registered one: an active call between the same parties replaces it.
     */
    public Call move(Call call, String login, boolean otherDevice) {
        Call moved = new Call("call-" + (++lastId), call.caller, call.from, call.callee, call.to);
        moved.state = State.ACTIVE;
        moved.otherDevice.addAll(call.otherDevice);
        if (otherDevice) {
            moved.otherDevice.add(login);
        } else {
            moved.otherDevice.remove(login);
        }
        calls.put(moved.id, moved);
        end(call, login, "");
        changed(moved);
        return moved;
    }

    /**
     * login joins the other parties of its two calls (attended transfer): a new active call
     * between them replaces replaced, and login leaves both.
     */
    public Call transfer(Call replaced, Call replacing, String login) {
        String a = replaced.other(login);
        String b = replacing.other(login);
        Call joined = new Call("call-" + (++lastId), a, replaced.number(a), b, replacing.number(b));
        joined.state = State.ACTIVE;
        calls.put(joined.id, joined);
        end(replaced, login, "CallToReplace");
        end(replacing, login, "");
        changed(joined);
        return joined;
    }

    private void changed(Call call) {
        for (String party : new String[] { call.caller, call.callee }) {
            Consumer<Call> device = party != null && !call.otherDevice.contains(party) ? devices.get(party) : null;
            if (device != null) {
                device.accept(call);
            }
        }
        for (Consumer<Call> listener : new ArrayList<Consumer<Call>>(listeners)) {
            listener.accept(call);
        }
    }

    private static String reached(String dialled) {
        String user = dialled.replaceFirst("^sips?:", "").replaceFirst("[@;].*$", "");
        String digits = user.replaceAll("\\D", "").replaceFirst("^0+", "");
        JSONArray accounts = Server.get().data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            JSONObject sip = account.optJSONObject("sip");
            if (sip != null && sip.optString("user").equals(user)) {
                return account.optString("login");
            }
            JSONObject person = Server.get().person(account.optString("userid"));
            for (String list : new String[] { "phoneNumberList", "mobileNumberList" }) {
                JSONArray numbers = person != null ? person.optJSONArray(list) : null;
                for (int n = 0; numbers != null && n < numbers.length(); n++) {
                    String number = numbers.optJSONObject(n).optString("number").replaceAll("\\D", "");
                    if (Math.min(digits.length(), number.length()) >= 4 && (number.endsWith(digits) || digits.endsWith(number))) {
                        return account.optString("login");
                    }
                }
            }
        }
        return null;
    }
}
