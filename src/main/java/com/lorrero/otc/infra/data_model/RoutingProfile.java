/*
 * A mutable routing profile: an id, a name, permission flags, presentation and forward route
 * lists, the id of the device calls are placed from, and a user contact. Most queries and updates
 * scan routes in list order and act on the first destination of a requested type. Dial-from
 * handling reads only the first presentation route and maps between currentDeviceId and a
 * destination type. newInstance copies a profile with its route lists rebuilt from per-route
 * copies, and newCustomProfile derives an editable custom profile from such a copy. equals and
 * hashCode depend on the id alone, while isEqual compares the routes and the user.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.infra.data_model.RoutingDestination.DestinationType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoutingProfile implements IMultiSelectable, Serializable {

		/**
		 * The only field used by equals, hashCode and isValid.
		 */
		String  id;
        String	name;
        boolean isDefault;
        boolean activable;
        boolean removable;
        boolean renameable;
        boolean updatable;
        /**
         * The first element matters most: getDialFrom and setDialFrom read only
         * presentationRoutes.get(0).
         */
        List<PresentationRoute> presentationRoutes;
        List<ForwardRoute>  forwardRoutes;
        /**
         * Holds a destination device id; getDialFrom turns it back into a destination type by
         * matching it against the first presentation route.
         */
        String currentDeviceId;
        Contact user;
        
     
        /**
         * Returns null for a null source. Scalar fields are copied directly. Each route list is
         * rebuilt in a new ArrayList from PresentationRoute.newInstance and
         * ForwardRoute.newInstance, so later list edits on the copy do not touch the source's
         * lists. The user is passed through setUser, so both profiles refer to the same Contact
         * object. A source with a null route list throws NullPointerException in the for-each
         * loop.
         */
        public static RoutingProfile newInstance(RoutingProfile fromRoutingProfile) {
			
        	RoutingProfile routingProfile = null;
        	
        	if(fromRoutingProfile != null) {
        		
        		routingProfile = new RoutingProfile();
        		routingProfile.setId(fromRoutingProfile.getId());
        		routingProfile.setName(fromRoutingProfile.getName());
        		routingProfile.setDefault(fromRoutingProfile.isDefault());
        		routingProfile.setActivable(fromRoutingProfile.isActivable());
        		routingProfile.setRemovable(fromRoutingProfile.isRemovable());
        		routingProfile.setRenameable(fromRoutingProfile.isRenameable());
        		routingProfile.setUpdatable(fromRoutingProfile.isUpdatable());
        		routingProfile.setCurrentDeviceId(fromRoutingProfile.getCurrentDeviceId());
        		routingProfile.setUser(fromRoutingProfile.getUser());
        		
        		List<PresentationRoute> dstPresentationRoutes = new ArrayList<PresentationRoute>();
        		for(PresentationRoute route : fromRoutingProfile.getPresentationRoutes()) {
        			dstPresentationRoutes.add(PresentationRoute.newInstance(route));
        		}
        		routingProfile.setPresentationRoutes(dstPresentationRoutes);
        		
        		List<ForwardRoute> dstForwardRoutes = new ArrayList<ForwardRoute>();
        		for(ForwardRoute route : fromRoutingProfile.getForwardRoutes()) {
        			dstForwardRoutes.add(ForwardRoute.newInstance(route));
        		}
        		routingProfile.setForwardRoutes(dstForwardRoutes);
        		
        	} 
        	
        	return routingProfile;
		}
		
		/**
		 * Starts from a newInstance copy and then overrides the identity and permissions. The id
		 * becomes the fixed "CUSTOM_PROFILE_ID". The profile becomes activable, removable and
		 * updatable, but neither default nor renameable. Because the id is fixed, any two custom
		 * profiles are equal under equals. A null source gives null.
		 */
		public static RoutingProfile newCustomProfile(RoutingProfile fromRoutingProfile) {
			
			RoutingProfile  customProfile = RoutingProfile.newInstance(fromRoutingProfile);
			
			if(customProfile != null) {
				
				customProfile.setId("CUSTOM_PROFILE_ID");
				customProfile.setActivable(true);
				customProfile.setDefault(false);
				customProfile.setRemovable(true);
				customProfile.setRenameable(false);
				customProfile.setUpdatable(true);
				
			}
			
			return customProfile;
		}
		
		/**
		 * Every reference field starts non-null: an empty Contact, empty lists and empty strings.
		 * This keeps getDialFrom, isValid and the route scans on a fresh instance from throwing.
		 */
		public RoutingProfile() {
			
	        user = new Contact();
	        presentationRoutes = new ArrayList<PresentationRoute>();
	        forwardRoutes = new ArrayList<ForwardRoute>();
	        currentDeviceId = "";
	        name = "";
	        id = "";
	        isDefault = false;
	        activable = false;
	        removable = false;
	        renameable = false;
	        updatable = false;
		}
		
        public String toString() {
            return "RoutingProfile [id=" 
                    + id 
                    + ", name=" 
                    + name 
                    + ", isDefault=" 
                    + isDefault
                    + ", activable=" 
                    + activable 
                    + ", removable=" 
                    + removable
                    + ", renameable=" 
                    + renameable 
                    + ", updatable=" 
                    + updatable 
                    + ", presentationRoutes=" 
                    + presentationRoutes
                    + ", forwardRoutes=" 
                    + forwardRoutes 
                    + ", currentDeviceId=" 
                    + currentDeviceId 
                    + ", user=" 
                    + user
                    + "]";
        }

        public String getId() {
        	return id;
        }

        public void setId(String id) {
        	this.id = id;
        }

        public String getName() {
        	return name;
        }

        public void setName(String name) {
        	this.name = name;
        }

        public boolean isDefault() {
        	return isDefault;
        }

        public void setDefault(boolean isDefault) {
        	this.isDefault = isDefault;
        }

        public boolean isActivable() {
        	return activable;
        }

        public void setActivable(boolean activable) {
        	this.activable = activable;
        }

        public boolean isRemovable() {
        	return removable;
        }

        public void setRemovable(boolean removable) {
        	this.removable = removable;
        }

        public boolean isRenameable() {
        	return renameable;
        }

        public void setRenameable(boolean renameable) {
        	this.renameable = renameable;
        }
        
        public boolean isUpdatable() {
        	return updatable;
        }
        
        public void setUpdatable(boolean updatable) {
        	this.updatable = updatable;
        }

        public String getCurrentDeviceId() {
            return currentDeviceId;
        }

        public void setCurrentDeviceId(String currentDeviceId) {
        	this.currentDeviceId = currentDeviceId;
        }
        
        public List<PresentationRoute> getPresentationRoutes() {
        	return presentationRoutes;
        }
        
        public void setPresentationRoutes(List<PresentationRoute>
        presentationRoutes) {
        	this.presentationRoutes = presentationRoutes;
        }
        
        public List<ForwardRoute> getForwardRoutes() {
        	return forwardRoutes;
        }
        
        public void setForwardRoutes(List<ForwardRoute> forwardRoutes) {
        	this.forwardRoutes = forwardRoutes;
        }

        
        /**
         * Walks every forward route. In each one, the first destination of the given type has its
         * selected flag set, and the break ends only that route's inner loop, so each route
         * updates at most one destination. The number is written only for OTHER_USER and only when
         * it is non-null.
         */
        public void setForwardRoute(DestinationType destinationType, boolean select, String number) {

        	for(ForwardRoute route: forwardRoutes) {
	        	for (RoutingDestination destination : route.getDestination()) {
	                if( destination.getType() == destinationType) {
	                	destination.setSelected(select);
	                	
	                	if((number != null) && destination.getType().equals(DestinationType.OTHER_USER)) {
	                		destination.setNumber(number);
	                	}
	                	break;
	                }
	            }
        	}
        }

        /**
         * Returns the selected flag of the first destination of the type found across the
         * presentation routes in order. Returns false when no destination has that type.
         */
        public boolean isRouteActivated( DestinationType destinationType) {

        	for(PresentationRoute route: presentationRoutes) {
	        	for (RoutingDestination destination : route.getDestinations()) {
	                if( destination.getType() == destinationType) {
	                	return destination.isSelected();
	                }
	            }
        	}
        	return false;
        }
        
        /**
         * Same search as isRouteActivated but over forward routes, reached through getDestination
         * rather than getDestinations.
         */
        public boolean isForwardRouteActivated( DestinationType destinationType) {
        	
        	for(ForwardRoute route: forwardRoutes) {
	        	for (RoutingDestination destination : route.getDestination()) {
	                if( destination.getType() == destinationType) {
	                	return destination.isSelected();
	                }
	            }
        	}
        	
        	return false;
        }
        
        /**
         * In each presentation route, selects or deselects the first destination of the type. For
         * OTHER_NUMBER the given number is stored as passed, with no null check, unlike
         * setForwardRoute.
         */
        public void setActivateRoute(DestinationType destinationType, boolean select, String number) {

        	for(PresentationRoute route: presentationRoutes) {
	        	for (RoutingDestination destination : route.getDestinations()) {
	                if( destination.getType() == destinationType) {
	                	
	                	destination.setSelected(select);
	                	if (destination.getType().equals(DestinationType.OTHER_NUMBER)) {
	                		destination.setNumber(number);
	                	}
	                	break;
	                }
	            }
        	}
        }

 
        /**
         * Reports the destination's acceptable flag regardless of the updatable permission; the
         * checkable variants below also require updatable.
         */
        public boolean isRouteAccceptable( DestinationType destinationType) {

        	for(PresentationRoute route: presentationRoutes) {
	        	for (RoutingDestination destination : route.getDestinations()) {
	                if( destination.getType() == destinationType) {
	                	return destination.isAcceptable();
	                }
	            }
        	}
        	return false;
        }
        
        /**
         * A forward destination is checkable only when the profile is updatable and the first
         * matching destination is acceptable. For example, with updatable false the result is
         * false even for an acceptable destination, and it is also false when the type is absent.
         */
        public boolean isForwardRouteCheckable( DestinationType destinationType) {

        	for(ForwardRoute route: forwardRoutes) {
	        	for (RoutingDestination destination : route.getDestination()) {
	                if( destination.getType() == destinationType) {
	                	return updatable ? destination.isAcceptable() : false;
	                }
	            }
        	}
        	return false;
        }
        
        /**
         * The presentation-route counterpart of isForwardRouteCheckable, with the same
         * updatable-and-acceptable rule.
         */
        public boolean isRouteCheckable( DestinationType destinationType) {

        	for(PresentationRoute route: presentationRoutes) {
	        	for (RoutingDestination destination : route.getDestinations()) {
	                if( destination.getType() == destinationType) {
	                	return updatable ? destination.isAcceptable() : false;
	                }
	            }
        	}
        	return false;
        }
        
		/**
		 * Returns the type of the first destination in the first presentation route whose device
		 * id equals currentDeviceId. It falls back to OFFICE when there are no presentation routes
		 * or no destination matches. A null currentDeviceId would throw at equals; the constructor
		 * sets it to "".
		 */
		public DestinationType getDialFrom() {
			
			String currentDeviceId = this.getCurrentDeviceId();
			if(this.getPresentationRoutes().size() > 0) {
				for (RoutingDestination destination : this.getPresentationRoutes().get(0).getDestinations()) {
		            if(currentDeviceId.equals(destination.getDeviceId()))
		            	return destination.getType(); 
		        }
			}
			
			return DestinationType.OFFICE;
		}
		
		/**
		 * Inverse of getDialFrom: stores the device id of the first destination of the given type
		 * in the first presentation route. It leaves currentDeviceId unchanged when nothing
		 * matches. After setDialFrom(MOBILE), getDialFrom() returns MOBILE unless an earlier
		 * destination shares that device id.
		 */
		public void setDialFrom(DestinationType destinationType) {
			
			if(this.getPresentationRoutes().size() > 0) {
				for (RoutingDestination destination : this.getPresentationRoutes().get(0).getDestinations()) {
		            if(destination.getType() == destinationType) {
		            	OLog.getLogger().verbose("RoutingProfile", "setDialFrom(destinationType="+destinationType.toString()+")");
		            	this.setCurrentDeviceId(destination.getDeviceId());
		            	break;
		            }
		        }
			}
		}
		
		/**
		 * Works only on the first forward route, so it needs at least one: get(0) throws
		 * IndexOutOfBoundsException on an empty list. It fills the first OTHER_USER destination
		 * with the contact's phone number, email and user id, and makes that destination the
		 * current device. The profile's own user field is not changed.
		 */
		public void setUserNumber(Contact user) {

			for (RoutingDestination destination : this.getForwardRoutes().get(0).getDestination()) {
				if(destination.getType() == DestinationType.OTHER_USER) {
					RoutingUserInformation userinfo = new RoutingUserInformation();
					userinfo.setEmail(user.getOtEmail());
					userinfo.setUserid(user.getOtUserid());
		        	destination.setNumber(user.getPhoneNumber());
		        	destination.setUserInformation(userinfo);
		        	this.setCurrentDeviceId(destination.getDeviceId());
		        	break;
		        }
		    }
		}
		
		/**
		 * Returns the number of the first OTHER_NUMBER destination across the presentation routes,
		 * or "" when there is none.
		 */
		public String getOtherNumber() {
			
        	for(PresentationRoute route: presentationRoutes) {
	        	for (RoutingDestination destination : route.getDestinations()) {
	                if( destination.getType() == DestinationType.OTHER_NUMBER) {
	                	return destination.getNumber();
	                }
	            }
        	}
			return "";
		}
		
		/**
		 * Equality is by id only, so two profiles with the same id but different routes or flags
		 * are equal. If either id is null, only the same instance counts as equal.
		 */
		public boolean equals(Object obj) {
			
			boolean result = false;
			
			if (this == obj)
	            result = true;
			else if ((obj != null) && (obj instanceof RoutingProfile)) {
				
				RoutingProfile profile = (RoutingProfile) obj;
				if(this.getId() != null && profile.getId() != null)
					result  = this.getId().equals(profile.getId());
			}
			return result;
		}
		
		/**
		 * Kept consistent with equals by hashing the id alone, with 0 for a null id.
		 */
		public int hashCode() {
			return (id != null) ? id.hashCode() : 0;
		}
		
		/**
		 * Compares routes by position with each route's equals, then the user with Contact.equals.
		 * It ignores id, name and flags. Only as many positions as this profile has are checked,
		 * and a shorter list in obj throws IndexOutOfBoundsException. The result is true only when
		 * both of obj's lists are non-null, every route matches and the users are equal. A null
		 * obj throws NullPointerException.
		 */
		public boolean isEqual(RoutingProfile obj) {
			
			boolean result = false;

			List<PresentationRoute> obj_presentationRoutes = obj.getPresentationRoutes();
			
			if (obj_presentationRoutes != null) {
				int index = 0;
				for(PresentationRoute srcRoute : this.getPresentationRoutes()) {
					
					PresentationRoute dstRoute = obj_presentationRoutes.get(index);
					
					if(srcRoute.equals(dstRoute)) {
						index++;
						continue;
					}
					else
						return false;
				}

				List<ForwardRoute> obj_forwardRoutes = obj.getForwardRoutes();

				if (obj_forwardRoutes != null) {
					int forwardIndex = 0;
					for(ForwardRoute srcRoute : this.getForwardRoutes()) {
						
						ForwardRoute dstRoute = obj_forwardRoutes.get(forwardIndex);
						if(srcRoute.equals(dstRoute)) {
							forwardIndex++;
							continue;
						}
						else
							return false;
					}
					
					if(user.equals(obj.getUser()))
						result = true;
				}
			}

			return result;
		}

		public Contact getUser() {
			return user;
		}

		public void setUser(Contact user) {
			this.user = user;
		}

		/**
		 * A profile counts as valid exactly when its id is non-empty; a null id would throw at
		 * isEmpty.
		 */
		public boolean isValid() {
			if(id.isEmpty())
				 return false;
			else
				return true;
		}
}
