/*
 * Holds one contact's presence status and turns it into display text. getTranslation and
 * getTranslationForMeArea map each status to a label, and toString gives a fixed English tag for
 * logs. A new instance starts as UNKNOWN, and the two label methods differ only in which string
 * resource they use for OFFLINE.
 */
package com.lorrero.otc.infra.data_model;

import android.content.Context;

import com.lorrero.otc.R;

public class Presence {

	public enum PresenceStatus {
		ONLINE, ONTHEPHONE, OFFLINE, COMING_SOON, BUSY, IN_A_MEETING, FREE, NOT_AVAILABLE, UNKNOWN
	}

	/**
	 * Package-private, so same-package code may set it directly. All three switches below
	 * dereference it, so a null here makes them throw NullPointerException.
	 */
	PresenceStatus status = PresenceStatus.UNKNOWN;

	public Presence() {
	}

	public Presence(PresenceStatus status) {
		this.status = status;
	}

	public PresenceStatus getStatus() {
		return this.status;
	}

	public void setStatus(PresenceStatus status) {
		this.status = status;
	}

	/**
	 * Looks the label up in the given Context's resources; for example BUSY yields the
	 * generic_presence_busy text. IN_A_MEETING, FREE and NOT_AVAILABLE return fixed English text
	 * whatever the locale, and UNKNOWN reaches the default branch.
	 */
	public String getTranslation(Context context) {

		String translation = null;

		switch (status) {
			case ONLINE:
				translation = context.getString(R.string.generic_presence_available);
				break;
			case ONTHEPHONE:
				translation = context.getString(R.string.onthephone);
				break;
			case OFFLINE:
				translation = context.getString(R.string.generic_presence_offline_wall);
				break;
			case BUSY:
				translation = context.getString(R.string.generic_presence_busy);
				break;
			case COMING_SOON:
				translation = context.getString(R.string.generic_presence_coming_soon);
				break;
			case IN_A_MEETING:
				translation = "in a meeting";
				break;
			case FREE:
				translation = "free";
				break;
			case NOT_AVAILABLE:
				translation = "not available";
				break;
			default:
				translation = context.getString(R.string.unknown);
				break;
		}

		return translation;
	}

	/**
	 * Same mapping as getTranslation except that OFFLINE reads generic_presence_offline instead of
	 * generic_presence_offline_wall.
	 */
	public String getTranslationForMeArea(Context context) {

		String translation = null;

		switch (status) {
			case ONLINE:
				translation = context.getString(R.string.generic_presence_available);
				break;
			case ONTHEPHONE:
				translation = context.getString(R.string.onthephone);
				break;
			case OFFLINE:
				translation = context.getString(R.string.generic_presence_offline);
				break;
			case BUSY:
				translation = context.getString(R.string.generic_presence_busy);
				break;
			case COMING_SOON:
				translation = context.getString(R.string.generic_presence_coming_soon);
				break;
			case IN_A_MEETING:
				translation = "in a meeting";
				break;
			case FREE:
				translation = "free";
				break;
			case NOT_AVAILABLE:
				translation = "not available";
				break;
			default:
				translation = context.getString(R.string.unknown);
				break;
		}

		return translation;
	}

	@Override
	public String toString() {

		// Produces for example "[Presence:coming soon]" for COMING_SOON, and needs no Context.
		String string = "[Presence:";

		switch (status) {
			case ONLINE:
				string += "online";
				break;
			case ONTHEPHONE:
				string += "onthephone";
				break;
			case OFFLINE:
				string += "offline";
				break;
			case BUSY:
				string += "busy";
				break;
			case COMING_SOON:
				string += "coming soon";
				break;
			case IN_A_MEETING:
				string += "in a meeting";
				break;
			case FREE:
				string += "free";
				break;
			case NOT_AVAILABLE:
				string += "not available";
				break;
			default:
				string += "unknown";
				break;
		}

		string += "]";
		return string;
	}

	public boolean isValid() {
		return true;
	}
}
