/*
 * The list of the areas of the middleware stand-in, and what they registered: the handlers of the
 * scripts window.OTCGap.getRoot().<manager>.<method>(args) keyed "manager.method", the expressions
 * evaluated synchronously (SynchronousJavascriptInterface) keyed the same way, the peer actions
 * keyed by name, and the HTTP paths under a prefix. A new area is one more entry of LIST.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Areas {

    static final List<Area> LIST = List.of(
            new ConnectArea(),
            new ParticipantArea(),
            new SystemArea(),
            new RoutingArea(),
            new MeetingArea(),
            new MessagingArea(),
            new HistoryArea(),
            new LocalSipArea(),
            new DirectoryArea(),
            new MeArea(),
            new SupervisionArea(),
            new ManagerAssistantArea(),
            new HuntingGroupArea(),
            new ImArea(),
            new CommunicationArea(),
            new PresentationArea(),
            new SharingArea());

    /** A script handler: args are the call's arguments. */
    public interface Handler {
        void handle(MiddlewarePage page, JSONArray args) throws Exception;
    }

    /** A synchronous evaluation: returns the value of the expression as a string, or null. */
    public interface Evaluation {
        String evaluate(MiddlewarePage page, JSONArray args) throws Exception;
    }

    /** A peer action of an account: returns a one-line result. */
    public interface PeerAction {
        String act(JSONObject account, List<String> args) throws Exception;
    }

    /** What a POST to a path receives: the request's headers and body; returns the answer, or null to refuse it. */
    public interface Upload {
        byte[] receive(Map<String, List<String>> headers, byte[] body);
    }

    public static final class Registry {
        final Map<String, Handler> handlers = new HashMap<String, Handler>();
        final Map<String, Evaluation> evaluations = new HashMap<String, Evaluation>();
        final Map<String, PeerAction> peerActions = new LinkedHashMap<String, PeerAction>();
        final Map<String, Function<String, byte[]>> files = new LinkedHashMap<String, Function<String, byte[]>>();
        final Map<String, Upload> uploads = new HashMap<String, Upload>();

        public void on(String managerMethod, Handler handler) {
            handlers.put(managerMethod, handler);
        }

        public void evaluation(String managerMethod, Evaluation evaluation) {
            evaluations.put(managerMethod, evaluation);
        }

        public void peer(String action, PeerAction peerAction) {
            peerActions.put(action, peerAction);
        }

        /** Serves GET <prefix><rest> with the bytes the function computes from rest (null: 404). */
        public void file(String prefix, Function<String, byte[]> content) {
            files.put(prefix, content);
        }

        /** Takes POST <path> (refused with 403 when the upload returns null). */
        public void upload(String path, Upload upload) {
            uploads.put(path, upload);
        }
    }

    static final Registry REGISTRY = new Registry();

    static {
        for (Area area : LIST) {
            area.register(REGISTRY);
        }
    }

    private Areas() {
    }
}
