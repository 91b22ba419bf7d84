package com.lorrero.otc.infra.data_model;

/**
 * A hunting group the user belongs to, as the middleware describes it. The user is logged in the
 * group when his member role is AGENT.
 */
public class HuntingGroup {

	String id = "";
	String name = "";
	String type = "";
	boolean logged = false;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}
}
