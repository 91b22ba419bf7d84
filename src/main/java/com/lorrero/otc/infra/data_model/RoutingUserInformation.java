/*
 * Holds one user's routing details as six string fields, each starting as an empty string and not
 * checked by any setter. newInstance makes a field-by-field copy. isValid returns true without
 * looking at any field.
 */
package com.lorrero.otc.infra.data_model;

public class RoutingUserInformation 
{
	String phoneNumber = "";
	String login = "";
	String name = "";
	String firstName = "";
	String email = "";
	String userid = "";
	
	/**
	 * Returns null when given null. Otherwise it builds a new instance and copies all six fields
	 * through the getters and setters. The copy shares the same String references, so changing one
	 * object's fields later does not affect the other.
	 */
	public static RoutingUserInformation newInstance(RoutingUserInformation other)
	{
		RoutingUserInformation copy = null;
		if (other != null) {
			copy = new RoutingUserInformation();
			copy.setPhoneNumber(other.getPhoneNumber());
			copy.setLogin(other.getLogin());
			copy.setName(other.getName());
			copy.setFirstName(other.getFirstName());
			copy.setEmail(other.getEmail());
			copy.setUserid(other.getUserid());
		}
		return copy;
	}

	@Override
	public String toString() {
		return "RoutingUserInformation [phoneNumber=" + phoneNumber + ", login=" + login + ", name=" + name
				+ ", firstName=" + firstName + ", email=" + email + ", userid=" + userid + "]";
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	};
	
	public boolean isValid()
	{
		return true;
	}

}
