package com.lorrero.otc.infra.data_model;

public class Device
{
	private String			id;
	
	private String			label;
	
	private DeviceState		state;
	
	private String			subType;
	
	private DeviceType		type;

	public enum DeviceType
	{
		SOFTPHONE,
		DESKPHONE,
		MOBILE,
		DECT,
		NOMADIC,
		UNKNOWN
	}

	public enum DeviceState
	{
		OUT_OF_SERVICE,
		IN_SERVICE,
		UNKNOWN
	}

	/**
	 * Leaves every field at the init() defaults: empty strings and UNKNOWN for state and type.
	 */
	public Device()
	{
		init();
	}

	/**
	 * init() runs first, and each argument then overwrites its default. A null argument stays null
	 * rather than falling back to "" or UNKNOWN.
	 */
	public Device(String id, String label, DeviceState state, String subType, DeviceType type)
	{
		init();
		
		this.id = id;
		this.label = label;
		this.state = state;
		this.subType = subType;
		this.type = type;
	}

	/**
	 * Gives the no-argument constructor non-null values. "" is used for the strings and UNKNOWN
	 * for both enums.
	 */
	private void init()
	{
		id = "";
		label = "";
		state = DeviceState.UNKNOWN;
		subType = "";
		type = DeviceType.UNKNOWN;
	}

	@Override
	public String toString()
	{
		return "Device [id=" + id + ", label=" + label + ", state=" + state + ", subType=" + subType + ", type=" + type + "]";
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * @return the state
	 */
	public DeviceState getState()
	{
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(DeviceState state)
	{
		this.state = state;
	}

	/**
	 * @return the subType
	 */
	public String getSubType()
	{
		return subType;
	}

	/**
	 * @param subType
	 *            the subType to set
	 */
	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	/**
	 * @return the type
	 */
	public DeviceType getType()
	{
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(DeviceType type)
	{
		this.type = type;
	}

	public boolean isValid()
	{
		return true;
	}
}
