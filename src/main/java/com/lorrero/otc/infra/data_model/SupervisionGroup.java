package com.lorrero.otc.infra.data_model;

import java.util.ArrayList;
import java.util.List;

/**
 * The supervision group of the user and its members. A group without id is the empty group: the
 * user belongs to no supervision group.
 */
public class SupervisionGroup {

	String id = "";
	String name = "";
	String type = "";
	List<SupervisionMemberInfo> membersInfo = new ArrayList<SupervisionMemberInfo>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The members, in the live list that parsers and the manager fill and empty.
	 */
	public List<SupervisionMemberInfo> getMembersInfo() {
		return membersInfo;
	}

	public boolean isEmpty() {
		return id.isEmpty();
	}
}
