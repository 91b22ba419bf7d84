/*
 * Implements the Console domain: an "enable" request gets a boolean result and then receives the
 * messages queued while no connection was available, while messageAdded events from the page are
 * either sent as Console.messageAdded or queued. A page reload with a live connection clears the
 * queue and tells the client, and clearMessages empties the queue before being forwarded. All
 * other methods fall back to the DomainHandler defaults.
 */
package org.priritec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ConsoleDomain extends DomainHandler {
    /**
     * Methods answered locally with a fixed boolean result; only "enable" (true) is registered, so
     * every other name takes the else branch below.
     */
    private final HashMap<String, Boolean> enabledFlags = new HashMap();
    // Messages collected while no client is connected.
    private final List<JsonObject> pendingMessages = new ArrayList();

    public ConsoleDomain(DebugSession paramSession) {
        super(paramSession, "Console");
        enabledFlags.put("enable", Boolean.valueOf(true));
    }

    @Override
    public final void dispatch(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        // Order matters: the reply goes out first, then queued messages in arrival order, and only
        // then is the queue emptied so none is sent twice.
        if (enabledFlags.containsKey(paramString)) {
            JsonObject localJson = new JsonObject();
            localJson.put("id", paramJson.getInt("id"));
            localJson.put("result", new JsonObject().put("result", enabledFlags.get(paramString)));
            paramConnection.send(localJson.toString());
            Iterator localIterator = pendingMessages.iterator();
            while (localIterator.hasNext())
                sendMessageAdded(paramConnection, (JsonObject) localIterator.next());
            pendingMessages.clear();
        } else {
            if (paramString.equals("clearMessages"))
                pendingMessages.clear();
            super.dispatch(paramConnection, paramString, paramJson);
        }
    }

    @Override
    public final JsonObject handleMethod(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        // Always returns null, whichever branch runs.
        if ("messageAdded".equals(paramString))
            sendMessageAdded(paramConnection, paramJson);
        else if (paramString.equals("GlobalPageReload")) {
            // With no connection the reload is ignored, so queued messages survive it.
            if (paramConnection != null) {
                paramConnection.send(new JsonStringer().object().key("method").value("Console.messagesCleared").endObject().toString());
                pendingMessages.clear();
            }
        } else {
            super.handleMethod(paramConnection, paramString, paramJson);
        }
        return null;
    }

    /**
     * A null connection queues the message until the next enable instead of sending it.
     */
    private void sendMessageAdded(ClientConnection paramConnection, JsonObject paramJson) {
        if (paramConnection != null)
            paramConnection.send(new JsonStringer().object().key("method").value("Console.messageAdded").key("params").value(paramJson).endObject().toString());
        else
            pendingMessages.add(paramJson);
    }

    public static void sendConsoleMessage(ClientConnection paramConnection, String paramString1, String paramString2, String paramString3) {
        // Builds one console-api message with repeatCount 1; its type is "trace" only when the
        // level is exactly "trace", and "log" for any other level.
        paramConnection.send(new JsonStringer().object().key("method").value("Console.messageAdded").key("params").object().key("message").object().key("level").value(paramString1).key("repeatCount").value(1L).key("source").value("console-api").key("text").value(paramString3).key("type").value("trace".equals(paramString1) ? "trace" : "log").endObject().endObject().endObject().toString());
    }
}
