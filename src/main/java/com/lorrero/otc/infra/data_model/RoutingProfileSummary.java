package com.lorrero.otc.infra.data_model;

/**
 * Id, name and default flag of a routing profile, as listed in the routing state (applied profile,
 * activable profiles). A summary without id stands for no profile, i.e. a custom routing.
 */
public class RoutingProfileSummary {

	String id;
	String name;
	boolean defaultp;

	public RoutingProfileSummary() {
		id = "";
		name = "";
		defaultp = false;
	}

	public RoutingProfileSummary(String id, String name, boolean defaultp) {
		this.id = id;
		this.name = name;
		this.defaultp = defaultp;
	}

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

	public void setDefaultp(boolean defaultp) {
		this.defaultp = defaultp;
	}

	/**
	 * Valid when it has an id, as RoutingProfile.
	 */
	public boolean isValid() {
		return !id.isEmpty();
	}
}
