/*
 * Builds a RoutingProfile from a message whose profile data sits either under a profile key or at
 * the top level. The profile's id and flags are copied first, then each presentation and forward
 * route is parsed into its list of destinations, and each destination may carry user information.
 * Nested objects and array elements are fetched in string form and handed to a new OtcJsonObject
 * before the helper for that level reads them. The constructor fills the profile, and callers read
 * it through getRoutingProfile.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.ForwardRoute;
import com.lorrero.otc.infra.data_model.PresentationRoute;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingUserInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * MW JSON parser for routing profile messages
 *
 */
public class OnRoutingMgrGetRoutingProfile extends OnRoutingMgrEvent {

	RoutingProfile routingProfile;

	public OnRoutingMgrGetRoutingProfile(OtcJsonObject messageData) throws JSONException {
		routingProfile = new RoutingProfile();
		// routing profile, either nested or at the top level
		if (messageData.has(PROFILE))
			this.fillRoutingProfile(new OtcJsonObject(messageData.getString(PROFILE)));
		else
			this.fillRoutingProfile(messageData);
	}

	private void fillRoutingProfile(OtcJsonObject messageData) throws JSONException {
		// The id and the five flags are read without a has() guard and so are treated as required,
		// while name is optional.
		routingProfile.setId(messageData.getString("id"));
		if (messageData.has("name"))
			routingProfile.setName(messageData.getString("name"));
		routingProfile.setDefault(messageData.getBoolean(DEFAULT_P));
		routingProfile.setActivable(messageData.getBoolean(ACTIVABLE));
		routingProfile.setRemovable(messageData.getBoolean(REMOVABLE));
		routingProfile.setRenameable(messageData.getBoolean(RENAMEABLE));
		routingProfile.setUpdatable(messageData.getBoolean(UPDATABLE));
		
		// An absent key leaves the routes unset, while an empty array sets an empty list; element
		// order is kept.
		if (messageData.has(PRESENTATION_ROUTE)) {
			// array of data
			JSONArray routeArray = messageData.getJSONArray(PRESENTATION_ROUTE);
			List<PresentationRoute> presentationRouteList = new ArrayList<PresentationRoute>();
			for (int i = 0; i < routeArray.length(); i++) {
				presentationRouteList.add(this.parsePresentationRoute(new OtcJsonObject(
						routeArray.getString(i))));
			}
			routingProfile.setPresentationRoutes(presentationRouteList);
		}
		
		if (messageData.has(FORWARD_ROUTE)) {
			// array of data
			JSONArray forwardArray = messageData.getJSONArray(FORWARD_ROUTE);
			List<ForwardRoute> forwardRouteList = new ArrayList<ForwardRoute>();
			for (int i = 0; i < forwardArray.length(); i++) {
				forwardRouteList.add(this.parseForwardRoute(new OtcJsonObject(
						forwardArray.getString(i))));
			}
			routingProfile.setForwardRoutes(forwardRouteList);
		}
		
		// Required here, though the routing state parser treats currentDeviceId as optional.
		routingProfile.setCurrentDeviceId(messageData.getString(CURRENT_DEVICE_ID));
	}

	/**
	 * Parser for presentation route
	 */
	private PresentationRoute parsePresentationRoute(OtcJsonObject messageData)
			throws JSONException {
		// An absent destination key leaves the route's destinations unset; each element present
		// becomes one RoutingDestination, in array order.
		PresentationRoute presentationRoute = new PresentationRoute();
		// array json of RoutingDestination
		if (messageData.has(DESTINATION)) {
			JSONArray jsonDestinationArray = messageData.getJSONArray(DESTINATION);
			List<RoutingDestination> dest = new ArrayList<RoutingDestination>();
			for (int i = 0; i < jsonDestinationArray.length(); i++) {
				dest.add(this.parseRoutingDestination(new OtcJsonObject(
						jsonDestinationArray.getString(i))));
			}
			presentationRoute.setDestinations(dest);
		}
		return presentationRoute;
	}

	/**
	 * Parser for forward route
	 */
	private ForwardRoute parseForwardRoute(OtcJsonObject messageData)
			throws JSONException {
		// Same steps as parsePresentationRoute, producing a ForwardRoute instead.
		ForwardRoute forwardRoute = new ForwardRoute();
		// array json of RoutingDestination
		if (messageData.has(DESTINATION)) {
			JSONArray jsonDestinationArray = messageData.getJSONArray(DESTINATION);
			List<RoutingDestination> dest = new ArrayList<RoutingDestination>();
			for (int i = 0; i < jsonDestinationArray.length(); i++) {
				dest.add(this.parseRoutingDestination(new OtcJsonObject(
						jsonDestinationArray.getString(i))));
			}
			forwardRoute.setDestinations(dest);
		}

		return forwardRoute;
	}

	/**
	 * deviceId, acceptable, number, selected and type are all read unguarded; only information is
	 * optional and is parsed as its own JSON object. The routing state parser holds an identical
	 * private copy of this helper and parseUserInformation, so a format change needs both.
	 */
	private RoutingDestination parseRoutingDestination(OtcJsonObject messageData) throws JSONException {
		RoutingDestination destination = new RoutingDestination();
		destination.setDeviceId(messageData.getString(DEVICE_ID));
		destination.setAcceptable(messageData.getBoolean(ACCEPTABLE));
		destination.setNumber(messageData.getString(NUMBER));
		destination.setSelected(messageData.getBoolean(SELECTED));
		destination.setType(messageData.getString("type"));
		if (messageData.has(INFORMATION))
			destination.setUserInformation(this.parseUserInformation(new OtcJsonObject(messageData.getString(INFORMATION))));
		return destination;
	}

	/**
	 * All five fields are read unguarded, so each must be present whenever information is.
	 */
	private RoutingUserInformation parseUserInformation(OtcJsonObject messageData) throws JSONException {
		RoutingUserInformation routingUserInformation = new RoutingUserInformation();
		routingUserInformation.setEmail(messageData.getString(EMAIL));
		routingUserInformation.setName(messageData.getString("name"));
		routingUserInformation.setFirstName(messageData.getString(FIRST_NAME));
		routingUserInformation.setLogin(messageData.getString(LOGIN));
		routingUserInformation.setPhoneNumber(messageData.getString(PHONE_NUMBER));
		return routingUserInformation;
	}

	public RoutingProfile getRoutingProfile() {
		return routingProfile;
	}
}
