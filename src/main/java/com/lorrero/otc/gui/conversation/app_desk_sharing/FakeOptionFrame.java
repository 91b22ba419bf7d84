/*
 * Supplies a fixed set of framebuffer options to the RFB code: 32 bits per pixel until adjusted, a
 * fixed encoding list, the cursor kept and input allowed.
 */
package com.lorrero.otc.gui.conversation.app_desk_sharing;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.rfb.RfbOptions;

public class FakeOptionFrame implements RfbOptions {

	

	private final String TAG = this.getClass().getSimpleName();
	int bitsPerPixel = 32;
	/**
	 * The same array instance is returned to every caller.
	 */
	private int[] encodings = { 5, 0, -223 };
	public FakeOptionFrame() {

	}

	@Override
	public int getBitsPerPixel() {

		return bitsPerPixel;
	}

	@Override
	public void adjustBitsPerPixel(int oldValue, int newValue) {
		OLog.getLogger().verbose(TAG, "adjustBitsPerPixel..."+oldValue + "," + newValue);
		this.bitsPerPixel = newValue;

	}

	@Override
	public int[] getEncodings() {
		return this.encodings;
	}

	@Override
	public int getBytesPerPixel() {
		// Integer division, so 32 bits gives 4 bytes and 12 bits would give 1.
		return getBitsPerPixel() / 8;
	}

	@Override
	public boolean isCursorToBeIgnored() {
		return false;
	}

	@Override
	public boolean isViewOnly() {
		return false;
	}

}
