/*
 * Parses a history entry through the inherited OnHistoryMgrEvent constructor; the overrides only
 * make the item accessors public.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.WallItem;

public class OnHistoryMgrnewItem extends OnHistoryMgrEvent {

	public OnHistoryMgrnewItem(OtcJsonObject jsonHistoryItem) {
		super(jsonHistoryItem);
	}

	@Override
	public WallItem getWallItem() {
		return super.getWallItem();
	}

	@Override
	public void setWallItem(WallItem wallItem) {
		super.setWallItem(wallItem);
	}

}
