/*
 * Wraps one volatile long, set by the constructor, behind fourteen volatile padding longs.
 */
package org.priritec;

final class PaddedLong {
	// padding fields keep the value apart from neighbouring data
	volatile long padding1;
	volatile long padding2;
	volatile long padding3;
	volatile long padding4;
	volatile long padding5;
	volatile long padding6;
	volatile long padding7;
	volatile long padding8;
	volatile long padding9;
	volatile long padding10;
	volatile long padding11;
	volatile long padding12;
	volatile long padding13;
	volatile long padding14;
	/**
	 * Volatile, so writes from one thread are visible to reads in others.
	 */
	volatile long value;
	
	PaddedLong(long val) {
		this.value = val;
	}
}
