/*
 * Mutable holder for five short values used for a tone: two frequencies, two volumes and a
 * duration, with plain getters and setters and no range checks. Fields are package-visible, so
 * code in the same package can set them directly.
 */
package com.cyrero.squale.api.impl;

public class ToneParamTone {
    short freq1;
    short freq2;
    short vol1;
    short vol2;
    short duration;

	
	public short getDuration() {
		return duration;
	}
	public void setDuration(short duration) {
		this.duration = duration;
	}
	public short getFreq1() {
		return freq1;
	}
	public void setFreq1(short freq1) {
		this.freq1 = freq1;
	}
	public short getFreq2() {
		return freq2;
	}
	public void setFreq2(short freq2) {
		this.freq2 = freq2;
	}
	public short getVol1() {
		return vol1;
	}
	public void setVol1(short vol1) {
		this.vol1 = vol1;
	}
	public short getVol2() {
		return vol2;
	}
	public void setVol2(short vol2) {
		this.vol2 = vol2;
	}

}
