/*
 * Holds an ordered list of routing destinations and supports deep copying and order-sensitive
 * comparison.
 */
package com.lorrero.otc.infra.data_model;

import java.util.ArrayList;
import java.util.List;

public class PresentationRoute {

	List<RoutingDestination> destinations;

	public List<RoutingDestination> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<RoutingDestination> destinations) {
		this.destinations = destinations;
	}

	public PresentationRoute() {
		this.destinations = new ArrayList<RoutingDestination>();
	}

	/**
	 * Returns null for null input. Otherwise it copies each destination through
	 * RoutingDestination.newInstance, so setters called on the copy's destinations leave the
	 * source's destinations untouched.
	 */
	public static PresentationRoute newInstance(PresentationRoute presentationRoute) {

		PresentationRoute myPresentationRoute = null;

		if (presentationRoute != null) {
			myPresentationRoute = new PresentationRoute();

			List<RoutingDestination> routingDestinations = new ArrayList<RoutingDestination>();

			for (RoutingDestination routingDestination : presentationRoute.getDestinations()) {

				RoutingDestination myRoutingDestination = RoutingDestination.newInstance(routingDestination);
				routingDestinations.add(myRoutingDestination);
			}

			myPresentationRoute.setDestinations(routingDestinations);

		}

		return myPresentationRoute;
	}

	@Override
	public String toString() {
		return "PresentationRoute [destinations=" + destinations + "]";
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * Compares position by position with RoutingDestination.equals, which looks only at type and
	 * selection. For example, [OFFICE selected, MOBILE unselected] equals another route holding
	 * those two in the same order even if their numbers differ, but not the reversed order.
	 */
	@Override
	public boolean equals(Object other) {

		if (this == other) {
			return true;
		}

		if ((other == null) || (!(other instanceof PresentationRoute))) {
			return false;
		}

		PresentationRoute presentationRoute = (PresentationRoute) other;

		List<RoutingDestination> others = presentationRoute.getDestinations();
		if (others == null) {
			return false;
		}

		// routes with a different number of destinations are not equal
		if (getDestinations() != null && others.size() != getDestinations().size()) {
			return false;
		}

		// Once the loop runs, the size check above keeps others.get(i) in range.
		int i = 0;
		for (RoutingDestination routingDestination : getDestinations()) {

			if (routingDestination.equals(others.get(i)) == false) {
				return false;
			}

			i++;
		}

		return true;
	}

	/**
	 * Based only on the number of destinations, so it stays consistent with equals whatever
	 * RoutingDestination.hashCode does.
	 */
	@Override
	public int hashCode() {
		return (destinations == null) ? 0 : destinations.size();
	}
}
