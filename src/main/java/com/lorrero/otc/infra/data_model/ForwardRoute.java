/*
 * Holds an ordered list of routing destinations, with a deep copy through newInstance and
 * order-sensitive equality.
 */
package com.lorrero.otc.infra.data_model;

import java.util.ArrayList;
import java.util.List;

public class ForwardRoute {
  List<RoutingDestination> destinations = new ArrayList<RoutingDestination>();

  /**
   * @return the destinations
   */
  public List<RoutingDestination> getDestination() {
    return destinations;
  }

  /**
   * @param destinations the destinations to set
   */
  public void setDestinations(List<RoutingDestination> destinations) {
    this.destinations = destinations;
  }
  
  /**
   * Returns null for null input; otherwise a new route whose list holds a
   * RoutingDestination.newInstance copy of each destination, in the same order.
   */
  static public ForwardRoute newInstance(ForwardRoute routing) {
    ForwardRoute newInstance = null;
    if(routing!=null) {
      newInstance = new ForwardRoute();
      
      List<RoutingDestination> newDestinations = new ArrayList<RoutingDestination>();
      for (RoutingDestination dfe : routing.getDestination()) {
        newDestinations.add(RoutingDestination.newInstance(dfe));
      }
      newInstance.setDestinations(newDestinations);
    }
    return newInstance;
  }

  /**
   * Every route counts as valid, including one with no destinations.
   */
  public boolean isValid() {
    return true;
  }
  
  /**
   * Accepts ForwardRoute or a subclass. Lists must have the same size and pairwise equal entries
   * in order, so [A, B] and [B, A] differ; a null list on the other side gives false.
   */
  @Override
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj == null) return false;
    if(obj instanceof ForwardRoute) {
      ForwardRoute other = (ForwardRoute)obj;
      List<RoutingDestination> otherList = other.getDestination();
      if(otherList != null && otherList.size() == this.getDestination().size()) {
        int index = 0;
        for(RoutingDestination dst : this.getDestination()) {
          if(dst.equals(otherList.get(index++))) {
          } else 
            return false;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    String str = "ForwardRoute [" 
        + "destination=";
    for (RoutingDestination routing : destinations) {
      str+=routing.toString();
    }
    str += "]"; 
    return str;
  }
  
}
