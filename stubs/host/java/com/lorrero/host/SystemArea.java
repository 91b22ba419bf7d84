/*
 * The "systemManager " area of the middleware stand-in: after the sign-in, the server's dialing
 * rules, system parameters, presentation types, conference durations and servers.
 */
package com.lorrero.host;

import org.json.JSONObject;

final class SystemArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.on("nativeInterface.switchToNativeNumbering", (page, args) -> page.settings.put("nativeNumbering", "true"));
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        JSONObject system = Server.get().data.optJSONObject("system");
        try {
            page.emit("onSystemMgr_dialingRulesPositioned", new JSONObject().put("dialingRules", system.get("dialingRules")));
            page.emit("onSystemMgr_systemParametersChange", new JSONObject().put("parameters", system.get("parameters")));
            page.emit("onSystemMgr_presentationsTypesChange",
                    new JSONObject().put("presentationsTypesAllowed", system.get("presentationsTypesAllowed")));
            page.emit("onSystemMgr_maxConferenceDurationChange",
                    new JSONObject().put("maximumConferenceDuration", system.get("maximumConferenceDuration")));
            page.emit("onSystemMgr_serversLoaded", new JSONObject().put("servers", system.get("servers")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
