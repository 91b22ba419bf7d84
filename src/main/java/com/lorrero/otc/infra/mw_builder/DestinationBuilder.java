/*
 * Converts a RoutingDestination into a JSON object by mapping its enum type to a fixed text label
 * and copying its device id, number, acceptable and selected fields. ForwardRouteBuilder and
 * PresentationRouteBuilder create one per destination and read the result through getJson.
 */
package com.lorrero.otc.infra.mw_builder;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.mw_parser.OnRoutingMgrEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationBuilder extends OnRoutingMgrEvent {

	private String TAG = "DestinationBuilder";

	JSONObject json = new JSONObject();

	DestinationBuilder(RoutingDestination dest) throws JSONException {

		String type;

		// Most labels match the enum names, but OTHER_NUMBER becomes "OTHER", OTHER_USER becomes
		// "USER", and UNKNOWN becomes "UNKNOW".
		switch (dest.getType()) {
		case HOME:
			type = "HOME";
			break;

		case OFFICE:
			type = "OFFICE";
			break;

		case MOBILE:
			type = "MOBILE";
			break;

		case PC:
			type = "PC";
			break;

		case TABLET:
			type = "TABLET";
			break;

		case VIDEO:
			type = "VIDEO";
			break;

		case OTHER_NUMBER:
			type = "OTHER";
			break;

		case OTHER_USER:
			type = "USER";
			break;

		case VOICEMAIL:
			type = "VOICEMAIL";
			break;

		case UNKNOWN:
			type = "UNKNOW";
			break;

		// Reached only by an enum value this switch does not list; it is logged and sent with the
		// same label as UNKNOWN.
		default:
			type = "UNKNOW";
			OLog.getLogger().error(TAG, "Unknown destination : " + dest.getType());
		}

		json.put("type", type);
		json.put("deviceId", dest.getDeviceId());
		json.put("number", dest.getNumber());
		json.put("acceptable", dest.isAcceptable());
		json.put("selected", dest.isSelected());

		// Without user information the whole "information" object is left out rather than sent
		// empty.
		if (dest.getUserInformation() != null) {
			JSONObject info = new JSONObject();
			info.put("phoneNumber", dest.getUserInformation().getPhoneNumber());
			json.put("information", info);
		}

	}

	JSONObject getJson() {
		return json;
	}

}
