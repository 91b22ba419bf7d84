/*
 * A CallWallItem built either from a contact list, passing an empty string and two current-time
 * Dates to the superclass, or with no arguments.
 */
package com.lorrero.otc.infra.data_model;

import java.util.Date;
import java.util.List;

public class StageWallItem extends CallWallItem {

	public StageWallItem(List<Contact> contacts) {
		super("", new Date(), new Date(), contacts);
	}
	
	public StageWallItem() {
		
	}

}
