/*
 * Wall entry for a past item; it only passes the id, dates and contacts to WallItem.
 */
package com.lorrero.otc.infra.data_model;

import java.util.Date;
import java.util.List;

public class PastWallItem extends WallItem{

	public PastWallItem() {
		super();
	}
	
	public PastWallItem(String id, Date startDate, Date endDate, List<Contact> contacts){
		super(id, startDate, endDate, contacts);
	}

}
