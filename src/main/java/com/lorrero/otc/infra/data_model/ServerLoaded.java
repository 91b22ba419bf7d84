/*
 * Classifies a loaded server along three independent axes: type, subtype and integration mode.
 * Each starts as UNKNOWN. Every axis has two setters: one takes the enum directly, and one takes
 * text and maps it case-insensitively. Text that matches no constant sets that axis back to
 * UNKNOWN instead of keeping the previous value.
 */
package com.lorrero.otc.infra.data_model;

public class ServerLoaded 
{
	public enum ServerLoadedType
	{
		EXT_COLLABORATION,
		UNKNOWN
	}

	public enum ServerLoadedSubtype
	{
		SAMETIME,
		SKYPE_FOR_BUSINESS,
		UNKNOWN
	}
	
	public enum ServerLoadedIntegrationMode
	{
		ATTACHED,
		DETACHED,
		UNKNOWN
	}	
	
	ServerLoadedType type = ServerLoadedType.UNKNOWN;
	ServerLoadedSubtype subType = ServerLoadedSubtype.UNKNOWN;
	ServerLoadedIntegrationMode integrationMode = ServerLoadedIntegrationMode.UNKNOWN;
		
	public ServerLoadedType getType() {
		return type;
	}

	public void setType(ServerLoadedType type) {
		this.type = type;
	}
	
	/**
	 * The literal is the receiver of equalsIgnoreCase, so a null argument gives UNKNOWN rather
	 * than an exception. For example, "ext_collaboration" maps to EXT_COLLABORATION. "
	 * EXT_COLLABORATION" with a leading space maps to UNKNOWN because the text is not trimmed.
	 */
	public void setType(String type) {
		if ("EXT_COLLABORATION".equalsIgnoreCase(type))
		{
			this.type = ServerLoadedType.EXT_COLLABORATION;
		}
		else
		{
			this.type = ServerLoadedType.UNKNOWN;
		}
	}

	public ServerLoadedSubtype getSubType() {
		return subType;
	}

	public void setSubType(ServerLoadedSubtype subType) {
		this.subType = subType;
	}

	/**
	 * The text must match a constant name exactly apart from letter case. For example,
	 * "Skype_For_Business" maps to SKYPE_FOR_BUSINESS, but "SKYPE FOR BUSINESS" with spaces maps
	 * to UNKNOWN.
	 */
	public void setSubType(String subType) {
		if ("SAMETIME".equalsIgnoreCase(subType))
		{
			this.subType = ServerLoadedSubtype.SAMETIME;
		}
		else if ("SKYPE_FOR_BUSINESS".equalsIgnoreCase(subType))
		{
			this.subType = ServerLoadedSubtype.SKYPE_FOR_BUSINESS;
		}
		else
		{
			this.subType = ServerLoadedSubtype.UNKNOWN;
		}
	}

	public ServerLoadedIntegrationMode getIntegrationMode() {
		return integrationMode;
	}

	public void setIntegrationMode(ServerLoadedIntegrationMode integrationMode) {
		this.integrationMode = integrationMode;
	}
	
	/**
	 * Uses the same matching rules as the other string setters. For example, "detached" maps to
	 * DETACHED, and null or any other text maps to UNKNOWN.
	 */
	public void setIntegrationMode(String integrationMode) {
		if ("ATTACHED".equalsIgnoreCase(integrationMode))
		{
			this.integrationMode = ServerLoadedIntegrationMode.ATTACHED;
		}
		else if ("DETACHED".equalsIgnoreCase(integrationMode))
		{
			this.integrationMode = ServerLoadedIntegrationMode.DETACHED;
		}
		else
		{
			this.integrationMode = ServerLoadedIntegrationMode.UNKNOWN;
		}
	}
	
}
