/*
 * The managerAssistantManager area of the middleware stand-in: after the sign-in, a manager's
 * assistants, an assistant's managers and the filtering level of each manager/assistant pair
 * (server.json "managerAssistant"); a manager sets the level of a pair (setFilteringLevel), and
 * the pages of the manager and of the assistant hear it; a page asks the levels of a manager
 * (getFilteringLevel).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManagerAssistantArea implements Area {

    private static final String LEVELS = "NO_FILTER|ASSISTANT_NOTIFICATION|MANAGER_NOTIFICATION|FORWARD_TO_ASSISTANT";

    @Override
    public void register(Areas.Registry registry) {
        registry.on("managerAssistantManager.setFilteringLevel", ManagerAssistantArea::setFilteringLevel);
        registry.on("managerAssistantManager.getFilteringLevel", (page, args) -> {
            JSONArray pairs = pairs();
            for (int i = 0; i < pairs.length(); i++) {
                if (pairs.getJSONObject(i).getString("manager").equals(args.getJSONObject(0).getJSONObject("manager").optString("userid"))) {
                    page.emit("onManagerAssistantMgr_filteringLevelUpdated", level(pairs.getJSONObject(i), page.account));
                }
            }
        });
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        Server server = Server.get();
        String me = page.account.optString("userid");
        try {
            JSONArray pairs = pairs();
            JSONArray assistants = new JSONArray();
            JSONArray managers = new JSONArray();
            for (int i = 0; i < pairs.length(); i++) {
                if (pairs.getJSONObject(i).getString("manager").equals(me)) {
                    assistants.put(server.participant(pairs.getJSONObject(i).getString("assistant"), page.account));
                } else if (pairs.getJSONObject(i).getString("assistant").equals(me)) {
                    managers.put(server.participant(pairs.getJSONObject(i).getString("manager"), page.account));
                }
            }
            if (assistants.length() > 0) {
                page.emit("onManagerAssistantMgr_assistantsListUpdated",
                        new JSONObject().put("manager", server.participant(me, page.account)).put("assistants", assistants));
            }
            if (managers.length() > 0) {
                page.emit("onManagerAssistantMgr_managersListUpdated",
                        new JSONObject().put("assistant", server.participant(me, page.account)).put("managers", managers));
            }
            for (int i = 0; i < pairs.length(); i++) {
                if (pairs.getJSONObject(i).getString("manager").equals(me) || pairs.getJSONObject(i).getString("assistant").equals(me)) {
                    page.emit("onManagerAssistantMgr_filteringLevelUpdated", level(pairs.getJSONObject(i), page.account));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray pairs() {
        return Server.get().data.optJSONArray("managerAssistant");
    }

    private static JSONObject level(JSONObject pair, JSONObject viewer) throws Exception {
        Server server = Server.get();
        return new JSONObject().put("manager", server.participant(pair.getString("manager"), viewer))
                .put("assistant", server.participant(pair.getString("assistant"), viewer)).put("filteringLevel", pair.getString("filteringLevel"));
    }

    /** setFilteringLevel({manager, assistant, filteringLevel}, requestId): only the manager of the pair sets it. */
    private static void setFilteringLevel(MiddlewarePage page, JSONArray args) throws Exception {
        JSONObject request = args.getJSONObject(0);
        String manager = request.getJSONObject("manager").optString("userid");
        String assistant = request.getJSONObject("assistant").optString("userid");
        JSONObject pair = null;
        JSONArray pairs = pairs();
        for (int i = 0; i < pairs.length(); i++) {
            if (pairs.getJSONObject(i).getString("manager").equals(manager) && pairs.getJSONObject(i).getString("assistant").equals(assistant)) {
                pair = pairs.getJSONObject(i);
            }
        }
        if (pair == null || !manager.equals(page.account.optString("userid")) || !request.optString("filteringLevel").matches(LEVELS)) {
            page.emit("onManagerAssistantMgr_ErrorOccurred", new JSONObject().put("requestId", args.optString(1))
                    .put("category_errorKey", "MANAGER_ASSISTANT").put("labelKey", pair == null ? "NOT_MANAGER_ASSISTANT" : "UNAUTHORIZED"));
            return;
        }
        pair.put("filteringLevel", request.getString("filteringLevel"));
        page.emit("onManagerAssistantMgr_setFilteringLevelSuccess", new JSONObject().put("requestId", args.optString(1)));
        for (MiddlewarePage session : Server.get().sessions) {
            String userid = session.account.optString("userid");
            if (userid.equals(manager) || userid.equals(assistant)) {
                session.emit("onManagerAssistantMgr_filteringLevelUpdated", level(pair, session.account));
            }
        }
    }
}
