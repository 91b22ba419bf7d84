/*
 * Decodes one rectangle's encoded data and, when draw is true, displays it.
 */
package com.lorrero.rfb.encoding;

public interface EncodingHandler {

	abstract void decodeRect(int x, int y, int width, int height, boolean draw)
			throws Exception;
}
