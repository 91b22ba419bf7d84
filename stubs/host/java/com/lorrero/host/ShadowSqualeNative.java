/*
 * Stand-in for the native SIP engine, the library squale-service that
 * com.cyrero.squale.api.impl.SqualeNative binds: a Robolectric shadow of SqualeNative, registered
 * in src/test/resources/robolectric.properties, whose static initializer loads no library. It
 * plays the engine against the server stand-in:
 * - Squale_GetInstance keeps the objects the engine calls back and reports its stacks (rtp, sip)
 *   in service;
 * - the settings made between SetConfigParamInProgress and SetApplyConfig are applied together;
 *   RegisterUser registers the configured SIP user with the server's accounts (right user and
 *   password: registerok; else registernok with a reason), through the SBC when one is set: over
 *   TLS its certificate is checked with SqualeCertificate.checkCertificate and an untrusted one
 *   refused with reason 906 until the user bypasses it (BypassCertificate once or always). The
 *   registration is refreshed every register duration, lost when the network goes (an address
 *   0.0.0.0) and made again when it comes back;
 * - the call natives act on the server's calls (Calls); each change of the account's calls comes
 *   back as a call event: created or modified (RINGING_OUTGOING, RINGING_INCOMING, ACTIVE, HELD),
 *   removed (reason "" or CallToReplace); past the maximum number of calls a new call fails
 *   (service failed, 917) and an incoming one is declined;
 * - while a call is active it reads the microphone through SqualeAudioManager's recorder and sends
 *   the samples to the other party, unless the microphone or the call is muted.
 * The natives it does not implement (traces, the settings it has no use for) do nothing, as
 * Robolectric leaves them. The engine works on the main looper, where the server lives, and reads
 * the microphone on a thread of its own.
 */
package com.lorrero.host;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrero.squale.api.impl.ICallback;
import com.cyrero.squale.api.impl.SqualeAudioManager;
import com.cyrero.squale.api.impl.SqualeCertificate;
import com.cyrero.squale.api.impl.SqualeNative;
import com.cyrero.squale.api.impl.SqualeVoipStatManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SqualeNative.class, isInAndroidSdk = false)
public class ShadowSqualeNative {

    private static final String TAG = "SipEngine";
    private static final String VERSION = "host-1.0";

    private static Handler main;
    private static ScheduledExecutorService media;
    private static ICallback callback;
    private static SqualeAudioManager audio;
    private static int micSampleRate = 16000;
    /** The settings being made and those applied, by the name of their native. */
    private static Map<String, String> settings = new HashMap<String, String>();
    private static Map<String, String> applied = new HashMap<String, String>();
    /** The account registered, or null; whether the network took its registration. */
    private static String login;
    private static boolean lostNetwork;
    private static final Runnable REFRESH = () -> register(true);
    /** The SBC certificates the user trusts always, and the one trusted for the next registration. */
    private static final Set<String> trusted = new HashSet<String>();
    private static String trustedOnce;
    private static volatile boolean micMuted;
    private static final Map<String, Leg> legs = new LinkedHashMap<String, Leg>();
    private static int lastKey;

    /** The engine's side of a call. */
    private static final class Leg {
        final int key = ++lastKey;
        String state;
        volatile boolean muted;
        ScheduledFuture<?> audio;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---------------------------------------------------------------------------------------------
    // The engine's instance

    @Implementation
    protected static void Squale_GetInstance(ICallback call, SqualeAudioManager audioManager, SqualeVoipStatManager statManager) {
        drop();
        callback = call;
        audio = audioManager;
        media = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "engine-audio");
            thread.setDaemon(true);
            return thread;
        });
        post(() -> {
            info("<info source=\"rtp\"/><origin value=\"stack\" state=\"inserv\"/>");
            info("<info source=\"sip\"/><origin value=\"stack\" state=\"inserv\"/>");
        });
    }

    @Implementation
    protected static void Squale_DeleteInstance() {
        post(() -> {
            if (login != null) {
                Server.get().calls.unregister(login);
            }
            drop();
        });
    }

    /** Forgets the former instance: its registration, calls, settings and call backs. */
    private static void drop() {
        if (main != null) {
            main.removeCallbacksAndMessages(null);
        }
        if (media != null) {
            media.shutdown();
        }
        callback = null;
        login = null;
        lostNetwork = false;
        settings = new HashMap<String, String>();
        applied = new HashMap<String, String>();
        trusted.clear();
        trustedOnce = null;
        micMuted = false;
        legs.clear();
    }

    @Implementation
    protected static String Squale_GetSqualeVersion() {
        return VERSION;
    }

    @Implementation
    protected static void setSampleRateForMicAndroid(int sampleRate) {
        micSampleRate = sampleRate;
    }

    // ---------------------------------------------------------------------------------------------
    // Settings

    @Implementation
    protected void Squale_SetConfigParamInProgress() {
        post(() -> settings = new HashMap<String, String>(applied));
    }

    @Implementation
    protected static void Squale_SetApplyConfig() {
        post(() -> applied = new HashMap<String, String>(settings));
    }

    @Implementation
    protected void Squale_SetUserName(String name) {
        set("UserName", name);
    }

    @Implementation
    protected void Squale_SetLoginName(String name) {
        set("LoginName", name);
    }

    @Implementation
    protected void Squale_SetUserPassword(String password) {
        set("UserPassword", password);
    }

    @Implementation
    protected void Squale_SetUserDomain(String domain) {
        set("UserDomain", domain);
    }

    @Implementation
    protected void Squale_SetSBCAddress(String address) {
        set("SBCAddress", address);
    }

    @Implementation
    protected void Squale_SetSBCProtocol(String protocol) {
        set("SBCProtocol", protocol);
    }

    @Implementation
    protected void Squale_SetNbMaxCallSip(String number) {
        set("NbMaxCallSip", number);
    }

    @Implementation
    protected void Squale_SetRegisterDuration(String seconds) {
        set("RegisterDuration", seconds);
    }

    private static void set(String name, String value) {
        post(() -> settings.put(name, value));
    }

    // ---------------------------------------------------------------------------------------------
    // Registration

    @Implementation
    protected void Squale_RegisterUser() {
        post(() -> register(false));
    }

    @Implementation
    protected void Squale_UnregisterUser() {
        post(() -> {
            main.removeCallbacks(REFRESH);
            if (login == null) {
                info("<info source=\"sip\"/><origin value=\"user\" state=\"unregisternok\"/>" + reason("minor", "notregistered", ""));
                return;
            }
            Server.get().calls.unregister(login);
            login = null;
            info("<info source=\"sip\"/><origin value=\"user\" state=\"unregisterok\"/>");
        });
    }

    @Implementation
    protected void Squale_BypassCertificate(String mode, String certificate) {
        post(() -> {
            if ("always".equals(mode)) {
                trusted.add(certificate);
            } else if ("once".equals(mode)) {
                trustedOnce = certificate;
            } else {
                return;
            }
            register(false);
        });
    }

    @Implementation
    protected void Squale_ResetBypassHistory() {
        post(trusted::clear);
    }

    @Implementation
    protected void Squale_OnDataNetworkChange(String address, boolean active, boolean roaming) {
        post(() -> {
            if ("0.0.0.0".equals(address) && login != null) {
                main.removeCallbacks(REFRESH);
                Server.get().calls.unregister(login);
                login = null;
                lostNetwork = true;
                info("<info source=\"sip\"/><origin value=\"user\" state=\"registernok\"/>" + reason("major", "network", "503"));
            } else if (!"0.0.0.0".equals(address) && lostNetwork) {
                lostNetwork = false;
                register(false);
            }
        });
    }

    /**
     * Registers the applied user with the server; a refresh reports only a change. Accepted, it
     * is refreshed after the register duration.
     */
    private static void register(boolean refresh) {
        main.removeCallbacks(REFRESH);
        Server server = Server.get();
        String account = null;
        String refusal;
        try {
            refusal = sbcRefusal(server);
            String user = applied.getOrDefault("UserName", "");
            JSONArray accounts = server.data.getJSONArray("accounts");
            for (int i = 0; refusal == null && account == null && i < accounts.length(); i++) {
                JSONObject sip = accounts.getJSONObject(i).optJSONObject("sip");
                if (sip != null && sip.optString("user").equals(user) && sip.optString("registrar").equals(applied.get("UserDomain"))) {
                    account = accounts.getJSONObject(i).optString("login");
                    if (!sip.optString("password").equals(applied.get("UserPassword")) || !user.equals(applied.getOrDefault("LoginName", user))) {
                        refusal = reason("major", "unauthorized", "401");
                    }
                }
            }
            if (refusal == null && account == null) {
                refusal = reason("major", "notfound", "404");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String before = login;
        if (login != null) {
            server.calls.unregister(login);
            login = null;
        }
        if (refusal != null) {
            if (!refresh || before != null) {
                info("<info source=\"sip\"/><origin value=\"user\" state=\"registernok\"/>" + refusal);
            }
            return;
        }
        login = account;
        server.calls.register(login, ShadowSqualeNative::changed);
        main.postDelayed(REFRESH, Long.parseLong(applied.getOrDefault("RegisterDuration", "3600")) * 1000);
        if (!refresh || !account.equals(before)) {
            info("<info source=\"sip\"/><origin value=\"user\" state=\"registerok\"/>");
        }
    }

    /** Through an SBC over TLS: null when its certificate is trusted, else why it is refused. */
    private static String sbcRefusal(Server server) throws Exception {
        String sbc = applied.getOrDefault("SBCAddress", "");
        if (sbc.isEmpty() || !"TLS".equalsIgnoreCase(applied.get("SBCProtocol"))) {
            return null;
        }
        String certificate = server.data.getJSONObject("sip").getJSONObject("sbcCertificates").optString(sbc, null);
        if (certificate == null) {
            return reason("major", "timeout", "408");
        }
        boolean bypassed = trusted.contains(certificate) || certificate.equals(trustedOnce);
        trustedOnce = null;
        byte[] der = Base64.getDecoder().decode(certificate);
        if (bypassed || SqualeCertificate.checkCertificate(der)) {
            return null;
        }
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        return reason("major", "certificate", "906") + "<certificate server-hostname=\"" + xml(sbc) + "\" issuer-name=\""
                + xml(x509.getIssuerX500Principal().getName()) + "\" begin-date=\"" + day.format(x509.getNotBefore())
                + "\" expiry-date=\"" + day.format(x509.getNotAfter()) + "\">" + certificate + "</certificate>";
    }

    // ---------------------------------------------------------------------------------------------
    // Calls

    @Implementation
    protected void Squale_MakeCallAudio(String address, String callerId) {
        post(() -> {
            if (login == null) {
                Log.w(TAG, "not registered, no call to " + address);
            } else if (legs.size() >= maxCalls()) {
                info("<info source=\"sip\"/><origin value=\"service\" state=\"failed\"/>" + reason("minor", "call", "917"));
            } else {
                Server.get().calls.place(login, callerId == null || callerId.isEmpty() ? Calls.number(login) : callerId, address);
            }
        });
    }

    @Implementation
    protected void Squale_TakeCallAudio(String callId) {
        onCall(callId, (calls, call, leg) -> {
            if ("RINGING_INCOMING".equals(leg.state)) {
                calls.answer(call);
            } else if ("HELD".equals(leg.state)) {
                calls.hold(call, login, false);
            }
        });
    }

    @Implementation
    protected void Squale_HoldCall(String callId) {
        onCall(callId, (calls, call, leg) -> calls.hold(call, login, true));
    }

    @Implementation
    protected void Squale_RejectCall(String callId) {
        onCall(callId, (calls, call, leg) -> calls.end(call, login, ""));
    }

    @Implementation
    protected void Squale_ClearCall(String callId) {
        onCall(callId, (calls, call, leg) -> calls.end(call, login, ""));
    }

    @Implementation
    protected void Squale_ClearAllCalls() {
        post(() -> {
            for (String callId : new ArrayList<String>(legs.keySet())) {
                Server.get().calls.end(Server.get().calls.find(callId), login, "");
            }
        });
    }

    @Implementation
    protected void Squale_ReferCall(String callId, String replacementCallId) {
        onCall(callId, (calls, call, leg) -> {
            if (legs.containsKey(replacementCallId)) {
                calls.transfer(call, calls.find(replacementCallId), login);
            }
        });
    }

    @Implementation
    protected void Squale_SendDtmf(String callId, String digits) {
        onCall(callId, (calls, call, leg) -> calls.dtmf(call, login, digits));
    }

    @Implementation
    protected void Squale_MuteAudioCall(String callId, boolean muted) {
        onCall(callId, (calls, call, leg) -> leg.muted = muted);
    }

    @Implementation
    protected boolean Squale_MuteMicro(boolean muted) {
        micMuted = muted;
        return true;
    }

    private interface CallAction {
        void act(Calls calls, Calls.Call call, Leg leg);
    }

    /** Acts on one of the engine's calls, on the main looper. */
    private static void onCall(String callId, CallAction action) {
        post(() -> {
            Leg leg = legs.get(callId);
            if (leg == null) {
                Log.w(TAG, "no call " + callId);
                return;
            }
            action.act(Server.get().calls, Server.get().calls.find(callId), leg);
        });
    }

    /** A call of the registered account changed on the server: the engine's side follows. */
    private static void changed(Calls.Call call) {
        Leg leg = legs.get(call.id);
        String state = call.state == Calls.State.ENDED ? null
                : call.state == Calls.State.RINGING ? (login.equals(call.caller) ? "RINGING_OUTGOING" : "RINGING_INCOMING")
                : call.holding.contains(login) ? "HELD" : "ACTIVE";
        String participant = xml(call.number(call.other(login)));
        if (leg == null) {
            if (state == null) {
                return;
            }
            if (legs.size() >= maxCalls()) {
                Server.get().calls.end(call, login, "");
                return;
            }
            leg = new Leg();
            legs.put(call.id, leg);
            leg.state = state;
            callEvent("created", "<call id=\"" + xml(call.id) + "\" state=\"" + state + "\" participant=\"" + participant + "\"/>");
        } else if (state == null) {
            legs.remove(call.id);
            stopAudio(leg);
            callEvent("removed", "<call id=\"" + xml(call.id) + "\"/><reason value=\"" + xml(call.reason) + "\"/>");
            return;
        } else if (!state.equals(leg.state)) {
            leg.state = state;
            callEvent("modified", "<call id=\"" + xml(call.id) + "\" state=\"" + state + "\" participant=\"" + participant + "\"/>");
        }
        if ("ACTIVE".equals(state)) {
            startAudio(call, leg);
        } else {
            stopAudio(leg);
        }
    }

    private static int maxCalls() {
        return Integer.parseInt(applied.getOrDefault("NbMaxCallSip", "2"));
    }

    // ---------------------------------------------------------------------------------------------
    // Audio: 20 ms frames of the microphone

    private static void startAudio(Calls.Call call, Leg leg) {
        if (leg.audio != null) {
            return;
        }
        SqualeAudioManager microphone = audio;
        String from = login;
        int rate = micSampleRate;
        media.execute(() -> {
            microphone.initRecorder(rate, rate / 50, leg.key);
            microphone.startRecorder(leg.key);
        });
        leg.audio = media.scheduleAtFixedRate(() -> {
            short[] samples = microphone.getRecordedBuffer(leg.key);
            if (samples != null && !micMuted && !leg.muted) {
                call.sent(from, samples.length);
            }
        }, 20, 20, TimeUnit.MILLISECONDS);
    }

    private static void stopAudio(Leg leg) {
        if (leg.audio != null) {
            leg.audio.cancel(false);
            leg.audio = null;
            SqualeAudioManager microphone = audio;
            media.execute(() -> microphone.stopRecorder(leg.key));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Reports

    private static void post(Runnable runnable) {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        main.post(runnable);
    }

    private static void info(String body) {
        if (callback != null) {
            callback.onSipphoneInformation("<sipphone>" + body + "</sipphone>");
        }
    }

    private static void callEvent(String type, String body) {
        if (callback != null) {
            callback.onCallEvent("<callEvent type=\"" + type + "\">" + body + "</callEvent>");
        }
    }

    private static String reason(String severity, String value, String comment) {
        return "<reason severity=\"" + severity + "\" value=\"" + value + "\" comment=\"" + comment + "\"/>";
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
