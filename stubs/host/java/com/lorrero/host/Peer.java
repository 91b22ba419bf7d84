/*
 * Lets another account act on the server stand-in, as that person would from their own device:
 * the host driver's action `peer ACCOUNT ACTION ARGS...` (e.g. `peer ann presence busy`). The
 * actions are those the areas registered (Areas.Registry.peer).
 */
package com.lorrero.host;

import org.json.JSONObject;

import java.util.List;

public final class Peer {

    private Peer() {
    }

    /** words: ACCOUNT ACTION ARGS...; returns a one-line result. */
    public static String act(List<String> words) {
        if (words.size() < 2) {
            return "peer: ACCOUNT ACTION ARGS... (actions: " + Areas.REGISTRY.peerActions.keySet() + ")";
        }
        JSONObject account = Server.get().account(words.get(0));
        if (account == null) {
            return "peer: no account " + words.get(0);
        }
        Areas.PeerAction action = Areas.REGISTRY.peerActions.get(words.get(1));
        if (action == null) {
            return "peer: no action " + words.get(1) + " (actions: " + Areas.REGISTRY.peerActions.keySet() + ")";
        }
        try {
            return action.act(account, words.subList(2, words.size()));
        } catch (Exception e) {
            return "peer: " + words.get(1) + " failed: " + e;
        }
    }
}
