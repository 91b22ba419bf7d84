/*
 * The huntingGroupManager area of the middleware stand-in: after the sign-in, each hunting group
 * the account belongs to (onHuntingGroupMgr_groupCreated), its members with their roles (AGENT:
 * logged in the group, NONE: not). The app joins and leaves groups on its own (no request reaches
 * the middleware); the peer action `huntinggroup join|leave GROUP` has an account join or leave
 * from another of its devices, and the pages of the group's members hear it
 * (onHuntingGroupMgr_groupModified).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class HuntingGroupArea implements Area {

    @Override
    public void register(Areas.Registry registry) {
        registry.peer("huntinggroup", HuntingGroupArea::joinOrLeave);
    }

    @Override
    public void signedIn(MiddlewarePage page) {
        JSONArray groups = Server.get().data.optJSONArray("huntingGroups");
        try {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                if (member(group, page.account.optString("userid")) != null) {
                    page.emit("onHuntingGroupMgr_groupCreated", new JSONObject().put("group", group(group, page.account)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** huntinggroup join|leave GROUP: the account's role in the group becomes AGENT or NONE. */
    private static String joinOrLeave(JSONObject account, List<String> args) throws Exception {
        JSONArray groups = Server.get().data.optJSONArray("huntingGroups");
        JSONObject group = null;
        for (int i = 0; args.size() == 2 && i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("identifier").equals(args.get(1))) {
                group = groups.getJSONObject(i);
            }
        }
        JSONObject member = group != null ? member(group, account.optString("userid")) : null;
        if (member == null || !args.get(0).matches("join|leave")) {
            return "huntinggroup: join|leave GROUP, a group of the account";
        }
        member.put("roles", args.get(0).equals("join") ? "AGENT" : "NONE");
        for (MiddlewarePage page : Server.get().sessions) {
            if (member(group, page.account.optString("userid")) != null) {
                JSONObject modified = new JSONObject().put("participant", Server.get().participant(account.optString("userid"), page.account))
                        .put("roles", member.getString("roles"));
                page.emit("onHuntingGroupMgr_groupModified", group(group, page.account).put("membersModified", new JSONArray().put(modified)));
            }
        }
        return account.optString("login") + (args.get(0).equals("join") ? " joined " : " left ") + group.getString("name");
    }

    private static JSONObject member(JSONObject group, String userid) {
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.optJSONObject(i).optString("userid").equals(userid)) {
                return members.optJSONObject(i);
            }
        }
        return null;
    }

    /** The group as the middleware sends it: its members are participants with their roles. */
    private static JSONObject group(JSONObject group, JSONObject viewer) throws Exception {
        JSONArray members = new JSONArray();
        for (int i = 0; i < group.getJSONArray("members").length(); i++) {
            JSONObject member = group.getJSONArray("members").getJSONObject(i);
            members.put(new JSONObject().put("participant", Server.get().participant(member.getString("userid"), viewer))
                    .put("roles", member.getString("roles")));
        }
        return new JSONObject().put("identifier", group.getString("identifier")).put("name", group.getString("name"))
                .put("groupType", group.getString("groupType")).put("members", members);
    }
}
