/*
 * History deletion event that relies on OnHistoryMgrEvent to parse the wall item. Its overrides
 * only delegate to the parent, and getId returns that wall item's id.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.WallItem;

public class OnHistoryMgrDeleteItem extends OnHistoryMgrEvent {

    public OnHistoryMgrDeleteItem(OtcJsonObject json) {
        super(json);
    }

    @Override
    public WallItem getWallItem() {
        return super.getWallItem();
    }

    /**
     * A wall item must already be set, since the id is read straight from it.
     */
    public String getId() {
        return super.getWallItem().getId();
    }

    @Override
    public void setWallItem(WallItem wallItem) {
        super.setWallItem(wallItem);
    }
}
