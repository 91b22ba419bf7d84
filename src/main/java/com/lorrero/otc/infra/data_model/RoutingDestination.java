/*
 * Describes one target a call can be routed to: its type, device id, number, acceptable and
 * selected flags, and user information. DestinationType attaches a localized label and a dial-from
 * flag to each kind, and offers two ways in. fromString matches the localized label, while
 * setType(String) matches fixed tokens. newInstance deep-copies a destination, and equality and
 * hashing use type and selection alone.
 */
package com.lorrero.otc.infra.data_model;

import android.content.Context;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

public class RoutingDestination {

	public enum DestinationType {

		/**
		 * Labels are read from application resources when the enum class is first initialized, so
		 * OtcApplication must already exist by then, and the labels stay in the language active at
		 * that moment. The boolean is canDialFrom, true for OFFICE through OTHER_NUMBER and false
		 * for VOICEMAIL, OTHER_USER and UNKNOWN.
		 */
		OFFICE(OtcApplication.getInstance().getString(R.string.deskphone), true), MOBILE(OtcApplication.getInstance()
				.getString(R.string.mobile), true), PC(OtcApplication.getInstance().getString(R.string.pc), true), TABLET(
				OtcApplication.getInstance().getString(R.string.tablet), true), VIDEO(OtcApplication.getInstance()
				.getString(R.string.video_equipment), true), HOME(OtcApplication.getInstance().getString(
				R.string.home_phone), true), OTHER_NUMBER(OtcApplication.getInstance().getString(R.string.other_number),
				true), VOICEMAIL(OtcApplication.getInstance().getString(R.string.voice_mail), false), OTHER_USER(
				OtcApplication.getInstance().getString(R.string.other_user), false), UNKNOWN(OtcApplication
				.getInstance().getString(R.string.unknown), false);

		private final String name;
		private boolean canDialFrom;

		DestinationType(String s, boolean canDialFrom) {
			name = s;
			this.canDialFrom = canDialFrom;
		}

		/**
		 * Compares against the localized label, not the constant name; a null argument gives
		 * false.
		 */
		public boolean equalsName(String otherName) {
			return (otherName == null) ? false : name.equals(otherName);
		}

		@Override
		public String toString() {
			return this.name;
		}

		public boolean canDialFrom() {
			return this.canDialFrom;
		}

		/**
		 * Matches s against the current resource strings in order, and s must not be null.
		 * Anything unmatched, including the UNKNOWN label itself, becomes UNKNOWN and logs a
		 * warning.
		 */
		public static DestinationType fromString(String s) {
			Context ctx = OtcApplication.getInstance();

			DestinationType type = DestinationType.UNKNOWN;

			if (s.equals(ctx.getString(R.string.deskphone))) {
				type = OFFICE;
			} else if (s.equals(ctx.getString(R.string.mobile))) {
				type = MOBILE;
			} else if (s.equals(ctx.getString(R.string.pc))) {
				type = PC;
			} else if (s.equals(ctx.getString(R.string.tablet))) {
				type = TABLET;
			} else if (s.equals(ctx.getString(R.string.video_equipment))) {
				type = VIDEO;
			} else if (s.equals(ctx.getString(R.string.home_phone))) {
				type = HOME;
			} else if (s.equals(ctx.getString(R.string.other_number))) {
				type = OTHER_NUMBER;
			} else if (s.equals(ctx.getString(R.string.voice_mail))) {
				type = VOICEMAIL;
			} else if (s.equals(ctx.getString(R.string.other_user))) {
				type = OTHER_USER;
			} else {
				type = DestinationType.UNKNOWN;
				OLog.getLogger().warn("RoutingDestination",
						"WARNING -  DestinationType fromString() : '" + s + "' is not a valid destination type");
			}

			return type;
		}
	};

	DestinationType type;
	String deviceId;
	String number;
	boolean acceptable;
	boolean selected;

	RoutingUserInformation userInformation;

	/**
	 * Defaults use empty strings and a fresh RoutingUserInformation rather than null, so getters
	 * return non-null values until a setter stores null.
	 */
	public RoutingDestination() {
		this.type = DestinationType.UNKNOWN;
		this.deviceId = "";
		this.number = "";
		this.acceptable = false;
		this.selected = false;
		this.userInformation = new RoutingUserInformation();
	}

	/**
	 * Returns null for null input. User information is copied through
	 * RoutingUserInformation.newInstance, while the strings and the enum are shared, since they
	 * are immutable.
	 */
	public static RoutingDestination newInstance(RoutingDestination routingDestination) {

		RoutingDestination myRoutingDestination = null;

		if (routingDestination != null) {
			myRoutingDestination = new RoutingDestination();

			myRoutingDestination.setType(routingDestination.getType());

			myRoutingDestination.setDeviceId(routingDestination.getDeviceId());
			myRoutingDestination.setNumber(routingDestination.getNumber());

			myRoutingDestination.setAcceptable(routingDestination.isAcceptable());
			myRoutingDestination.setSelected(routingDestination.isSelected());

			RoutingUserInformation myRoutingUserInformation = RoutingUserInformation.newInstance(routingDestination
					.getUserInformation());
			myRoutingDestination.setUserInformation(myRoutingUserInformation);
		}

		return myRoutingDestination;
	}

	@Override
	public String toString() {
		return "RoutingDestination [type=" + type + ", deviceId=" + deviceId + ", number=" + number + ", acceptable="
				+ acceptable + ", selected=" + selected + ", userInformation=" + userInformation + "]";
	}

	public DestinationType getType() {
		return type;
	}

	/**
	 * Maps fixed tokens case-insensitively, for example "mobile" to MOBILE, "OTHER" to
	 * OTHER_NUMBER and "USER" to OTHER_USER. Unlike fromString, it ignores localized labels and
	 * sends unmatched text to UNKNOWN without logging. A null argument throws
	 * NullPointerException.
	 */
	public void setType(String newTypeString) {

		if (newTypeString.equalsIgnoreCase("OFFICE")) {
			setType(DestinationType.OFFICE);
		} else if (newTypeString.equalsIgnoreCase("MOBILE")) {
			setType(DestinationType.MOBILE);
		} else if (newTypeString.equalsIgnoreCase("PC")) {
			setType(DestinationType.PC);
		} else if (newTypeString.equalsIgnoreCase("TABLET")) {
			setType(DestinationType.TABLET);
		} else if (newTypeString.equalsIgnoreCase("VIDEO")) {
			setType(DestinationType.VIDEO);
		} else if (newTypeString.equalsIgnoreCase("HOME")) {
			setType(DestinationType.HOME);
		} else if (newTypeString.equalsIgnoreCase("OTHER")) {
			setType(DestinationType.OTHER_NUMBER);
		} else if (newTypeString.equalsIgnoreCase("VOICEMAIL")) {
			setType(DestinationType.VOICEMAIL);
		} else if (newTypeString.equalsIgnoreCase("USER")) {
			setType(DestinationType.OTHER_USER);
		} else {
			setType(DestinationType.UNKNOWN);
		}
	}

	public void setType(DestinationType type) {
		this.type = type;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isAcceptable() {
		return acceptable;
	}

	public void setAcceptable(boolean acceptable) {
		this.acceptable = acceptable;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public RoutingUserInformation getUserInformation() {
		return userInformation;
	}

	public void setUserInformation(RoutingUserInformation userInformation) {
		this.userInformation = userInformation;
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * Two destinations with different numbers, device ids or user information, but the same type
	 * and selection, compare equal.
	 */
	@Override
	public boolean equals(Object other) {

		if (this == other) {
			return true;
		}

		if ((other == null) || (!(other instanceof RoutingDestination))) {
			return false;
		}
		RoutingDestination routingDestination = (RoutingDestination) other;

		// only type and selection are compared
		if ((this.type == routingDestination.getType()) && (this.selected == routingDestination.isSelected())) {
			return true;
		}

		return false;
	}

	/**
	 * Built from the same two fields as equals, so equal destinations hash alike: the type's hash
	 * times 31, plus 1 when selected.
	 */
	@Override
	public int hashCode() {
		int result = (type == null) ? 0 : type.hashCode();
		return 31 * result + (selected ? 1 : 0);
	}

}
