/*
 * Parses a change notice for one supervision group into three member lists: added, removed and
 * modified. Each array runs through the inherited parseMemberInfo in its own order. Absent keys
 * leave a list empty, and a missing identifier leaves groupId as an empty string.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.SupervisionMemberInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OnSupervisionMgrGroupModified extends OnSupervisionMgrEvent {

	/**
	 * groupId defaults to an empty string so callers can compare it without a null check.
	 */
	String groupId = "";
	/**
	 * The three lists always exist, and the getters hand out these same instances, so callers can
	 * read or change them directly.
	 */
	List<SupervisionMemberInfo> memberAdded = new ArrayList<SupervisionMemberInfo>();
	List<SupervisionMemberInfo> memberRemoved = new ArrayList<SupervisionMemberInfo>();
	List<SupervisionMemberInfo> memberModified = new ArrayList<SupervisionMemberInfo>();	
	
	public OnSupervisionMgrGroupModified(OtcJsonObject data) throws JSONException {

		if (data.has("identifier")) {
			groupId = data.getString("identifier");
		}

		// The arrays are handled one after another. A parse failure in an earlier one throws
		// before the later lists are filled.
		if (data.has("membersAdded")) {
			JSONArray jMemberAdded = data.getJSONArray("membersAdded");
			for (int i = 0; i < jMemberAdded.length(); i++) {
				OtcJsonObject fromMemberInfo = new OtcJsonObject(jMemberAdded.getString(i));
				memberAdded.add(parseMemberInfo(fromMemberInfo));
			}
		}

		if (data.has("membersRemoved")) {
			JSONArray jMemberRemoved = data.getJSONArray("membersRemoved");
			for (int i = 0; i < jMemberRemoved.length(); i++) {
				OtcJsonObject fromMemberInfo = new OtcJsonObject(jMemberRemoved.getString(i));
				memberRemoved.add(parseMemberInfo(fromMemberInfo));
			}
		}

		// Elements that are not JSON text make the OtcJsonObject constructor throw, exactly as in
		// the added and removed loops.
		if (data.has("membersModified")) {
			JSONArray jMemberModified = data.getJSONArray("membersModified");
				for (int i = 0; i < jMemberModified.length(); i++) {
					OtcJsonObject fromMemberInfo = new OtcJsonObject(jMemberModified.getString(i));
					memberModified.add(parseMemberInfo(fromMemberInfo));
				}
		}
	}

	public String getGroupId() {
		return groupId;
	}

	public List<SupervisionMemberInfo> getMemberAdded() {
		return memberAdded;
	}

	public List<SupervisionMemberInfo> getMemberRemoved() {
		return memberRemoved;
	}

	public List<SupervisionMemberInfo> getMemberModified() {
		return memberModified;
	}
}
