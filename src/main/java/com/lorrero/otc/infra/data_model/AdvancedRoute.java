package com.lorrero.otc.infra.data_model;

/**
 * An advanced route of the routing state; only its description is kept.
 */
public class AdvancedRoute {

	String description = "";

	public void setDescription(String description) {
		this.description = description;
	}
}
