/*
 * Describes a server endpoint. Five string fields are fixed by the constructor, and a joinable
 * flag starts false and is set separately. Equality and hashing use only the hostname, so two
 * instances with different URLs or ports but the same hostname count as equal and fall into the
 * same hash bucket.
 */
package com.lorrero.otc.infra.data_model;

public class ServerInformation {

	String serviceName = "";
	String url = "";
	String protocol = "";
	String hostname = "";
	String port = "";
	
	// Not part of the constructor's arguments
	boolean joinable = false;

	public ServerInformation(String serviceName, String url, String protocol, String hostname, String port) {
		this.serviceName = serviceName;
		this.url = url;
		this.protocol = protocol;
		this.hostname = hostname;
		this.port = port;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getUrl() {
		return url;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHostname() {
		return hostname;
	}

	public String getPort() {
		return port;
	}

	public boolean isJoinable() {
		return joinable;
	}

	public void setJoinable(boolean joinable) {
		this.joinable = joinable;
	}

	/**
	 * An identical reference keeps result true through the empty branch. Null or a
	 * non-ServerInformation object gives false. Otherwise the result comes only from comparing
	 * hostnames; serviceName, url, protocol, port and joinable are ignored.
	 */
	@Override
	public boolean equals(Object other) {
		
		boolean result = true;
		
		if (this == other)
		{
			
		}
		else if (other == null)
		{
			result = false;
		}
		else if (! (other instanceof ServerInformation))
		{
			result = false;
		}
		else if( ! ((ServerInformation)other).getHostname().equals(this.getHostname()))
		{
			result = false;
		}
		
		return result;

	}

	@Override
	public int hashCode() {
		// Hashes only the hostname, matching equals; a null hostname hashes to 0.
		return hostname == null ? 0 : hostname.hashCode();
	}
	
	
	
}
