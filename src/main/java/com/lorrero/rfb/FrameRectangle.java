package com.lorrero.rfb;

/**
 * Header of one rectangle of a FramebufferUpdate: position and size (U16 each) and the signed
 * 32-bit encoding id.
 */
public class FrameRectangle {

	private int x;
	private int y;
	private int width;
	private int height;
	private int encoding;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getEncoding() {
		return encoding;
	}

	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}
}
