/*
 * Builds a RoutingState from a message. fillRoutingState checks each top-level section separately:
 * the applied profile and the activable profiles become RoutingProfileSummary objects,
 * currentDeviceId is copied, and the presentation, overflow and forward route arrays are each
 * parsed into route objects holding RoutingDestination lists. Every section is optional, so a
 * message with none of these keys yields a RoutingState holding only its defaults. Nested objects
 * and array elements are fetched in string form and handed to a new OtcJsonObject before the next
 * helper reads them.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.AdvancedRoute;
import com.lorrero.otc.infra.data_model.ForwardRoute;
import com.lorrero.otc.infra.data_model.OverflowRoute;
import com.lorrero.otc.infra.data_model.PresentationRoute;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.data_model.RoutingProfileSummary;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.data_model.RoutingUserInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * MW JSON parser for routing state messages
 * 
 */
public class OnRoutingMgrGetRoutingState extends OnRoutingMgrEvent {

	/**
	 * Replaced by a new object in the constructor, then filled in place by fillRoutingState.
	 */
	RoutingState routingState;

	/**
	 * Constructor of the routing state event from the JSON data retrieved.
	 */
	public OnRoutingMgrGetRoutingState(OtcJsonObject messageData) throws JSONException {
		// Must be created before fillRoutingState, which only calls setters on it.
		routingState = new RoutingState();
		this.fillRoutingState(messageData);
	}

	/**
	 * Fill a RoutingState object
	 * 
	 * Doesnt return anything, the routing state is modified on the fly
	 */
	private void fillRoutingState(OtcJsonObject management) throws JSONException {
		// Applied profile
		if (management.has(APPLIED_PROFILE))
			routingState.setAppliedProfile(this.parseProfileSummary(new OtcJsonObject(
					management.getString(APPLIED_PROFILE))));
		// An absent key leaves the list unset, while an empty array sets an empty list; profile
		// order in the array is kept.
		if (management.has(ACTIVABLE_PROFILE)) {
			// array of data
			JSONArray activableProfileArray = management.getJSONArray(ACTIVABLE_PROFILE);
			List<RoutingProfileSummary> activableprofiles = new ArrayList<RoutingProfileSummary>();
			for (int i = 0; i < activableProfileArray.length(); i++) {
				activableprofiles.add(this.parseProfileSummary(new OtcJsonObject(
						activableProfileArray.getString(i))));
			}
			routingState.setActivableProfiles(activableprofiles);
		}
		// Optional here, unlike in the routing profile parser, which reads currentDeviceId
		// unguarded.
		if (management.has(CURRENT_DEVICE_ID)) {
			routingState.setCurrentDeviceId(management.getString(CURRENT_DEVICE_ID));
		}
		// Presentation route
		if (management.has(PRESENTATION_ROUTE)) {
			// array of data
			JSONArray routeArray = management.getJSONArray(PRESENTATION_ROUTE);
			List<PresentationRoute> presentationRouteList = new ArrayList<PresentationRoute>();
			for (int i = 0; i < routeArray.length(); i++) {
				// Order follows the JSON array, so index i of the list holds element i of
				// presentationRoute.
				presentationRouteList.add(this.parsePresentationRoute(new OtcJsonObject(
						routeArray.getString(i))));
			}
			routingState.setPresentationRoutes(presentationRouteList);
		}

		// Overflow route
		if (management.has(OVERFLOW_ROUTE)) {
			// Each element is parsed by parseOverflowRoute, which also reads its overflowType.
			JSONArray overflowArray = management.getJSONArray(OVERFLOW_ROUTE);
			List<OverflowRoute> overflowRouteList = new ArrayList<OverflowRoute>();
			for (int i = 0; i < overflowArray.length(); i++) {
				overflowRouteList.add(this.parseOverflowRoute(new OtcJsonObject(overflowArray
						.getString(i))));
			}
			routingState.setOverflowRoutes(overflowRouteList);
		}

		// Forward route
		if (management.has(FORWARD_ROUTE)) {
			JSONArray forwardArray = management.getJSONArray(FORWARD_ROUTE);
			List<ForwardRoute> forwardRouteList = new ArrayList<ForwardRoute>();
			for (int i = 0; i < forwardArray.length(); i++) {
				forwardRouteList.add(this.parseForwardRoute(new OtcJsonObject(forwardArray
						.getString(i))));
			}
			routingState.setForwardRoutes(forwardRouteList);
		}
	}

	private RoutingProfileSummary parseProfileSummary(OtcJsonObject jsonDestination)
			throws JSONException {
		RoutingProfileSummary profileSummary = new RoutingProfileSummary();
		// id, name and defaultp are all read unguarded, so a summary must carry a name even though
		// the profile parser treats name as optional.
		profileSummary.setId(jsonDestination.getString("id"));
		profileSummary.setName(jsonDestination.getString("name"));
		profileSummary.setDefaultp(jsonDestination.getBoolean(DEFAULT_P));
		return profileSummary;
	}

	/**
	 * Parser for presentation route
	 */
	private PresentationRoute parsePresentationRoute(OtcJsonObject jsonPresentationRoute)
			throws JSONException {
		// The same helper exists in the routing profile parser, so a change to the destination
		// format must be made in both.
		PresentationRoute presentationRoute = new PresentationRoute();
		// array json of RoutingDestination
		if (jsonPresentationRoute.has(DESTINATION)) {
			JSONArray jsonDestinationArray = jsonPresentationRoute.getJSONArray(DESTINATION);
			List<RoutingDestination> dest = new ArrayList<RoutingDestination>();
			for (int i = 0; i < jsonDestinationArray.length(); i++) {
				dest.add(this.parseRoutingDestination(new OtcJsonObject(jsonDestinationArray
						.getString(i))));
			}
			presentationRoute.setDestinations(dest);
		}
		return presentationRoute;
	}

	/**
	 * Parser for overflow route
	 */
	private OverflowRoute parseOverflowRoute(OtcJsonObject jsonOverflowRoute) throws JSONException {
		// Destinations and overflowType are both optional; the destination list is stored with
		// setDestination, and an absent key leaves each field at its default.
		OverflowRoute overflowRoute = new OverflowRoute();

		// array json of RoutingDestination
		if (jsonOverflowRoute.has(DESTINATION)) {
			JSONArray jsonDestinationArray = jsonOverflowRoute.getJSONArray(DESTINATION);
			List<RoutingDestination> dest = new ArrayList<RoutingDestination>();
			for (int i = 0; i < jsonDestinationArray.length(); i++) {
				dest.add(this.parseRoutingDestination(new OtcJsonObject(jsonDestinationArray
						.getString(i))));
			}
			overflowRoute.setDestination(dest);
		}
		if (jsonOverflowRoute.has(OVERFLOW_TYPE))
			overflowRoute.setOverflowType(jsonOverflowRoute.getString(OVERFLOW_TYPE));

		return overflowRoute;
	}

	/**
	 * Parser for forward route
	 */
	private ForwardRoute parseForwardRoute(OtcJsonObject jsonForwardRoute) throws JSONException {
		// Same steps as parsePresentationRoute, producing a ForwardRoute.
		ForwardRoute forwardRoute = new ForwardRoute();
		// array json of RoutingDestination
		if (jsonForwardRoute.has(DESTINATION)) {
			JSONArray jsonDestinationArray = jsonForwardRoute.getJSONArray(DESTINATION);
			List<RoutingDestination> dest = new ArrayList<RoutingDestination>();
			for (int i = 0; i < jsonDestinationArray.length(); i++) {
				dest.add(this.parseRoutingDestination(new OtcJsonObject(jsonDestinationArray
						.getString(i))));
			}
			forwardRoute.setDestinations(dest);
		}
		return forwardRoute;
	}

	/**
	 * Parser for advanced route - data not used
	 */
	private AdvancedRoute parseAdvancedRoute(OtcJsonObject jsonAdvancedRoute) throws JSONException {
		// Copies only the optional description; nothing else in the entry is read.
		AdvancedRoute advancedRoute = new AdvancedRoute();
		if (jsonAdvancedRoute.has(DESCRIPTION))
			advancedRoute.setDescription(jsonAdvancedRoute.getString(DESCRIPTION));
		return advancedRoute;
	}

	/**
	 * deviceId, acceptable, number, selected and type must be present, since none is guarded; the
	 * information object is optional and parsed separately.
	 */
	private RoutingDestination parseRoutingDestination(OtcJsonObject jsonDestination) throws JSONException {
		RoutingDestination destination = new RoutingDestination();
		destination.setDeviceId(jsonDestination.getString(DEVICE_ID));
		destination.setAcceptable(jsonDestination.getBoolean(ACCEPTABLE));
		destination.setNumber(jsonDestination.getString(NUMBER));
		destination.setSelected(jsonDestination.getBoolean(SELECTED));
		destination.setType(jsonDestination.getString("type"));
		if (jsonDestination.has(INFORMATION))
			destination.setUserInformation(this.parseUserInformation(new OtcJsonObject(jsonDestination.getString(INFORMATION))));

		return destination;
	}

	/**
	 * Every field is read unguarded, so an information object that is present must hold all five.
	 */
	private RoutingUserInformation parseUserInformation(OtcJsonObject jsonUserInformation) throws JSONException {
		RoutingUserInformation routingUserInformation = new RoutingUserInformation();
		routingUserInformation.setEmail(jsonUserInformation.getString(EMAIL));
		routingUserInformation.setName(jsonUserInformation.getString("name"));
		routingUserInformation.setFirstName(jsonUserInformation.getString(FIRST_NAME));
		routingUserInformation.setLogin(jsonUserInformation.getString(LOGIN));
		routingUserInformation.setPhoneNumber(jsonUserInformation.getString(PHONE_NUMBER));
		return routingUserInformation;
	}

	/**
	 * Returns the object built in the constructor, not a copy.
	 */
	public RoutingState getRoutingState() {
		return routingState;
	}

}
