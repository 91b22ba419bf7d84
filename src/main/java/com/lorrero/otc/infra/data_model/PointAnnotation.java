/*
 * Android Point whose toString gives the compact form "[x,y]", e.g. "[3,4]".
 */
package com.lorrero.otc.infra.data_model;

import android.graphics.Point;

public class PointAnnotation extends Point{
    public PointAnnotation(int x, int y) {
		super(x,y);
	}

	@Override
	public String toString()
	{
		return "[" + x + "," + y + "]";
	}
}
