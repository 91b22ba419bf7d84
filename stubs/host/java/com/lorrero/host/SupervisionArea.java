/*
 * The supervisionManager area of the middleware stand-in: after the sign-in, the supervision
 * group the account belongs to (onSupervisionMgr_groupMemberInserted, each member with its right
 * and the role it is logged in with, NONE when logged off); a member logs in the group with a
 * role its right allows (loginGroup) or logs off (logoutGroup), and every signed-in member hears
 * the change (onSupervisionMgr_groupModified).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupervisionArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.on("supervisionManager.loginGroup", (page, args) -> log(page, args, args.getJSONObject(0).optString("role")));
        registry.on("supervisionManager.logoutGroup", (page, args) -> log(page, args, "NONE"));
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        JSONObject group = group(page.account.optString("userid"));
        if (group != null) {
            try {
                JSONArray members = new JSONArray();
                for (int i = 0; i < group.getJSONArray("members").length(); i++) {
                    members.put(member(group.getJSONArray("members").getJSONObject(i), page.account));
                }
                page.emit("onSupervisionMgr_groupMemberInserted", new JSONObject().put("identifier", group.getString("identifier"))
                        .put("name", group.getString("name")).put("type", group.getString("type")).put("members", members));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The supervision group of that user, or null. */
    private static JSONObject group(String userid) {
        JSONArray groups = Server.get().data.optJSONArray("supervisionGroups");
        for (int i = 0; i < groups.length(); i++) {
            if (entry(groups.optJSONObject(i), userid) != null) {
                return groups.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject entry(JSONObject group, String userid) {
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.optJSONObject(i).optString("userid").equals(userid)) {
                return members.optJSONObject(i);
            }
        }
        return null;
    }

    /** A member as the middleware sends it: its participant, its right, its role. */
    private static JSONObject member(JSONObject entry, JSONObject viewer) throws Exception {
        return new JSONObject().put("partyInfo", new JSONObject().put("participant", Server.get().participant(entry.getString("userid"), viewer)))
                .put("right", entry.getString("right")).put("role", entry.getString("role"));
    }

    /** loginGroup({groupId, role}, requestId) and logoutGroup({groupId}, requestId): the member's role changes. */
    private static void log(MiddlewarePage page, JSONArray args, String role) throws Exception {
        String userid = page.account.optString("userid");
        JSONObject group = group(userid);
        JSONObject entry = group != null && group.getString("identifier").equals(args.getJSONObject(0).optString("groupId")) ? entry(group, userid) : null;
        String right = entry != null ? entry.getString("right") : "";
        if (entry == null || !(role.equals("NONE") || role.equals(right) || right.equals("BOTH") && role.matches("SUPERVISOR|SUPERVISED"))) {
            page.emit("onSupervisionMgr_ErrorOccurred", new JSONObject().put("requestId", args.optString(1))
                    .put("category_errorKey", "SUPERVISION").put("labelKey", entry == null ? "NOT_A_MEMBER" : "ROLE_NOT_ALLOWED"));
            return;
        }
        entry.put("role", role);
        for (MiddlewarePage session : Server.get().sessions) {
            if (entry(group, session.account.optString("userid")) != null) {
                session.emit("onSupervisionMgr_groupModified", new JSONObject().put("identifier", group.getString("identifier"))
                        .put("membersModified", new JSONArray().put(member(entry, session.account))));
            }
        }
    }
}
