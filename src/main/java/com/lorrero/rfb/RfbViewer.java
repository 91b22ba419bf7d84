/*
 * Viewer-side operations: focus, desktop resizing, size, options, the display board and recording
 * status.
 */
package com.lorrero.rfb;

public interface RfbViewer {

	void moveFocusToDesktop();

	void resizeDesktopFrame(int w, int h);

	void waitIfDeferUpdateRequests();

	int getWidth();

	int getHeight();

	RfbOptions getOptions();

	RfbDisplay getBoard();

	boolean checkRecordingStatus();

}
