/*
 * The routingMgr area of the middleware stand-in: after the sign-in, the account's routing state
 * (the applied profile's routes, the activable profiles, the current device, the overflow routes)
 * and its routing profiles; then the account's requests: apply a profile, change a profile's
 * routes, apply routes of its own (the custom profile), and the state and profiles asked again
 * after an error. The server keeps what it accepts and tells every page of
 * the account; what it refuses gets an onRoutingMgr_ErrorOccurred with the request's id.
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class RoutingArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.on("routingMgr.getRoutingState", (page, args) -> emitState(page));
        registry.on("routingMgr.getRoutingProfiles",
                (page, args) -> page.emit("onRoutingMgr_ProfilesChanged", new JSONObject().put("profiles", profiles(page.account))));
        registry.on("routingMgr.applyProfileRoutes", RoutingArea::applyProfileRoutes);
        registry.on("routingMgr.setRoutingProfile", RoutingArea::setRoutingProfile);
        registry.on("routingMgr.setRoutes", RoutingArea::setRoutes);
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        try {
            emitState(page);
            page.emit("onRoutingMgr_ProfilesChanged", new JSONObject().put("profiles", profiles(page.account)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The routing state of the account, from its applied profile, or its own routes when none is. */
    static JSONObject state(JSONObject account) throws Exception {
        JSONObject routing = account.getJSONObject("routing");
        JSONArray profiles = routing.getJSONArray("profiles");
        JSONObject applied = profile(account, routing.optString("appliedProfile"));
        JSONArray activable = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            if (profile.optBoolean("activable")) {
                activable.put(summary(profile));
            }
        }
        JSONObject routes = applied != null ? applied : routing;
        return new JSONObject().put("appliedProfile", applied != null ? summary(applied) : new JSONObject().put("id", "").put("name", ""))
                .put("activableProfile", activable)
                .put("currentDeviceId", routing.optString("currentDeviceId"))
                .put("presentationRoute", routes.getJSONArray("presentationRoute"))
                .put("forwardRoute", routes.getJSONArray("forwardRoute"))
                .put("overflowRoute", routing.getJSONArray("overflowRoute"));
    }

    /** The routing profiles of the account. */
    static JSONArray profiles(JSONObject account) throws Exception {
        JSONObject routing = account.getJSONObject("routing");
        JSONArray profiles = routing.getJSONArray("profiles");
        JSONArray result = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            result.put(withDevice(routing, profiles.getJSONObject(i)));
        }
        return result;
    }

    private static JSONObject withDevice(JSONObject routing, JSONObject profile) throws Exception {
        return new JSONObject(profile.toString()).put("currentDeviceId", routing.optString("currentDeviceId"));
    }

    private static JSONObject summary(JSONObject profile) throws Exception {
        return new JSONObject().put("id", profile.optString("id")).put("name", profile.optString("name"))
                .put("defaultp", profile.optBoolean("defaultp"));
    }

    private static JSONObject profile(JSONObject account, String id) {
        JSONArray profiles = account.optJSONObject("routing").optJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.optJSONObject(i).optString("id").equals(id)) {
                return profiles.optJSONObject(i);
            }
        }
        return null;
    }

    private static void emitState(MiddlewarePage page) throws Exception {
        page.emit("onRoutingMgr_StateChanged", new JSONObject().put("routingState", state(page.account)));
    }

    /** Every page of the account hears its new routing state. */
    private static void stateChanged(JSONObject account) throws Exception {
        for (MiddlewarePage page : Server.get().sessions) {
            if (page.account == account) {
                emitState(page);
            }
        }
    }

    private static void error(MiddlewarePage page, String requestId, String resultCode, String cause, String comment) throws Exception {
        page.emit("onRoutingMgr_ErrorOccurred", new JSONObject().put("requestId", requestId).put("resultCode", resultCode)
                .put("cause", cause).put("comment", comment));
    }

    /** applyProfileRoutes(profileId, requestId): an activable profile of the account becomes the applied one. */
    private static void applyProfileRoutes(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject profile = profile(page.account, args.getString(0));
        if (profile == null) {
            error(page, args.getString(1), "ERROR_UNKNOWN_PROFILE", "", "no profile " + args.getString(0));
        } else if (!profile.optBoolean("activable")) {
            error(page, args.getString(1), "ERROR_UNAUTHORIZED", "UNAUTHORIZED_PROFILE", profile.optString("name") + " cannot be applied");
        } else {
            JSONObject routing = page.account.getJSONObject("routing");
            routing.put("appliedProfile", profile.optString("id"));
            page.emitData("onRoutingMgr_ApplyProfileRoutesSuccess", new JSONArray().put(routing.optString("currentDeviceId")));
            stateChanged(page.account);
        }
    }

    /**
     * setRoutingProfile(id, name, presentationRoute, forwardRoute, currentDeviceId, requestId): an
     * updatable profile takes the routes (and the name, when it may be renamed); the applied one
     * takes the device too.
     */
    private static void setRoutingProfile(MiddlewarePage page, JSONArray args) throws Exception {
        String requestId = args.getString(5);
        JSONObject profile = profile(page.account, args.getString(0));
        if (profile == null) {
            error(page, requestId, "ERROR_UNKNOWN_PROFILE", "", "no profile " + args.getString(0));
            return;
        }
        if (!profile.optBoolean("updatable")) {
            error(page, requestId, "ERROR_INVALID_OPERATION", "PROFILE_NOT_UPDATEABLE", profile.optString("name") + " cannot be changed");
            return;
        }
        String refused = refusal(profile, args.getJSONObject(2), args.getJSONObject(3));
        if (refused != null) {
            error(page, requestId, "ERROR_BAD_PARAMETER_VALUE", refused, "");
            return;
        }
        if (profile.optBoolean("renameable")) {
            profile.put("name", args.getString(1));
        }
        profile.put("presentationRoute", new JSONArray().put(args.getJSONObject(2))).put("forwardRoute", new JSONArray().put(args.getJSONObject(3)));
        JSONObject routing = page.account.getJSONObject("routing");
        boolean applied = routing.optString("appliedProfile").equals(profile.optString("id"));
        if (applied) {
            routing.put("currentDeviceId", args.getString(4));
        }
        for (MiddlewarePage session : Server.get().sessions) {
            if (session.account == page.account) {
                session.emit("onRoutingMgr_SetRoutingProfile", new JSONObject().put("profile", withDevice(routing, profile)));
            }
        }
        if (applied) {
            stateChanged(page.account);
        }
    }

    /**
     * setRoutes(presentationRoute, forwardRoute, currentDeviceId, requestId): routes of the
     * account's own; the applied profile stays applied when they select what it selects, else
     * the account has no applied profile (the custom one).
     */
    private static void setRoutes(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject routing = page.account.getJSONObject("routing");
        JSONObject applied = profile(page.account, routing.optString("appliedProfile"));
        JSONObject current = applied != null ? applied : routing;
        String refused = refusal(current, args.getJSONObject(0), args.getJSONObject(1));
        if (refused != null) {
            error(page, args.getString(3), "ERROR_BAD_PARAMETER_VALUE", refused, "");
            return;
        }
        if (applied == null || !selected(applied.getJSONArray("presentationRoute").getJSONObject(0)).equals(selected(args.getJSONObject(0)))
                || !selected(applied.getJSONArray("forwardRoute").getJSONObject(0)).equals(selected(args.getJSONObject(1)))) {
            routing.put("appliedProfile", "");
        }
        routing.put("presentationRoute", new JSONArray().put(args.getJSONObject(0))).put("forwardRoute", new JSONArray().put(args.getJSONObject(1)))
                .put("currentDeviceId", args.getString(2));
        page.emitData("onRoutingMgr_SetRoutesSuccess", new JSONArray().put(args.getString(3)));
        stateChanged(page.account);
    }

    /**
     * Why routes asked for a profile (or the current routes) are refused, or null: each selected
     * destination must be one the profile offers and accepts, and a number of one's own must be
     * a phone number.
     */
    private static String refusal(JSONObject profile, JSONObject presentationRoute, JSONObject forwardRoute) throws Exception {
        Map<String, JSONObject> offered = new HashMap<String, JSONObject>();
        for (String key : new String[] {"presentationRoute", "forwardRoute"}) {
            JSONArray destinations = profile.getJSONArray(key).getJSONObject(0).getJSONArray("destination");
            for (int i = 0; i < destinations.length(); i++) {
                offered.put(key + destinations.getJSONObject(i).optString("type"), destinations.getJSONObject(i));
            }
        }
        JSONObject[] asked = {presentationRoute, forwardRoute};
        for (int r = 0; r < asked.length; r++) {
            String key = r == 0 ? "presentationRoute" : "forwardRoute";
            JSONArray destinations = asked[r].getJSONArray("destination");
            for (int i = 0; i < destinations.length(); i++) {
                JSONObject destination = destinations.getJSONObject(i);
                JSONObject known = offered.get(key + destination.optString("type"));
                if (!destination.optBoolean("selected")) {
                    continue;
                }
                if (known == null || !known.optBoolean("acceptable")) {
                    return r == 0 ? "INVALID_PRESENTATION_ROUTE" : "INVALID_FORWARD_ROUTE";
                }
                if (destination.optString("type").equals("OTHER") && !destination.optString("number").matches("\\+?[0-9 ]{3,}")) {
                    return "BAD_PHONE_NUMBER_FORMAT";
                }
            }
        }
        return null;
    }

    /** The types a route selects, in order. */
    private static String selected(JSONObject route) {
        StringBuilder types = new StringBuilder();
        JSONArray destinations = route.optJSONArray("destination");
        for (int i = 0; i < destinations.length(); i++) {
            if (destinations.optJSONObject(i).optBoolean("selected")) {
                types.append(destinations.optJSONObject(i).optString("type")).append(' ');
            }
        }
        return types.toString();
    }
}
