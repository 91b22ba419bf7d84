/*
 * The routingMgr area of the middleware stand-in: after the sign-in, the account's routing state
 * (the applied profile's routes, the activable profiles, the current device, the overflow routes)
 * and its routing profiles.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutingArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        try {
            page.emit("onRoutingMgr_StateChanged", new JSONObject().put("routingState", state(page.account)));
            page.emit("onRoutingMgr_ProfilesChanged", new JSONObject().put("profiles", profiles(page.account)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The routing state of the account, from its applied profile. */
    static JSONObject state(JSONObject account) throws Exception {
        JSONObject routing = account.getJSONObject("routing");
        JSONArray profiles = routing.getJSONArray("profiles");
        JSONObject applied = null;
        JSONArray activable = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            if (profile.optString("id").equals(routing.optString("appliedProfile"))) {
                applied = profile;
            }
            if (profile.optBoolean("activable")) {
                activable.put(summary(profile));
            }
        }
        return new JSONObject().put("appliedProfile", summary(applied)).put("activableProfile", activable)
                .put("currentDeviceId", routing.optString("currentDeviceId"))
                .put("presentationRoute", applied.getJSONArray("presentationRoute"))
                .put("forwardRoute", applied.getJSONArray("forwardRoute"))
                .put("overflowRoute", routing.getJSONArray("overflowRoute"));
    }

    /** The routing profiles of the account. */
    static JSONArray profiles(JSONObject account) throws Exception {
        JSONObject routing = account.getJSONObject("routing");
        JSONArray profiles = routing.getJSONArray("profiles");
        JSONArray result = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            result.put(new JSONObject(profiles.getJSONObject(i).toString()).put("currentDeviceId", routing.optString("currentDeviceId")));
        }
        return result;
    }

    private static JSONObject summary(JSONObject profile) throws Exception {
        return new JSONObject().put("id", profile.optString("id")).put("name", profile.optString("name"))
                .put("defaultp", profile.optBoolean("defaultp"));
    }
}
