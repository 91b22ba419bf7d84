/*
 * User extends Contact with the signed-in account's own data: credentials and server addresses
 * kept in a Settings object, system parameters, the device list, avatars and rights. update merges
 * a freshly received User into this one. It only overwrites a field when the incoming value is
 * present, and it starts background downloads for avatars it has not seen before; each finished
 * download calls notifyPhotoChanged. Several lookup methods convert between device type/subtype
 * pairs, routing destination types and localized labels from the app resources. They match those
 * labels against the destinations of the first presentation route in the routing manager's state,
 * so labels act as the shared key between devices and destinations.
 */
package com.lorrero.otc.infra.data_model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.application.OtcDevice;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;
import com.lorrero.otc.infra.mw_proxy.HttpImageDownloader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class User extends Contact {

	/**
	 * Built from the runtime class, so a subclass instance logs under the subclass name.
	 */
	private final String			TAG	= this.getClass().getSimpleName();

	/**
	 * Every credential, login and server-URL accessor below delegates to this object; init creates
	 * one without a Context and the Context constructor then replaces it.
	 */
	private Settings				settings;

	private List<Avatar>			avatars;
	private List<Device>			devices;
	private String					dialFrom;
	private String					voiceMail;
	private UserType				userType;
	private String					timeZone;
	private HashMap<String, Boolean>presentationsTypesAllowed;
	private String					language;
	private UserRights				userRights;
	private String					colleagueNumber;
	private String					faxNumber;
	private String					homeNumber;
	private String					privateMobileNumber;
	/**
	 * Created once in init and afterwards only changed field by field through setSystemParameters,
	 * never replaced.
	 */
	private SystemParameters		systemParameters;
	private ClirMode				clirMode;
	private ManagerAssistantMgr.FilteringLevel	filteringLevel;
	/**
	 * Overwritten on every downloadAvatar call, so it only holds the handler of the most recent
	 * download request.
	 */
	private Handler					handler;

	public enum UserType {
		ICM, OXE, UNKNOWN
	}

	/**
	 * A non-static inner class, so every instance is tied to an enclosing User and must be created
	 * through one, for example user.new UserRights().
	 */
	public class UserRights {
		private boolean	businessCommunications;
		private boolean	conferencing;
		private boolean	desktop;
		private boolean	nomadic;
		private boolean	offSiteMobility;
		private boolean	tablet;
		private boolean	voiceMailRight;

		public UserRights() {

			this.init();
		}

		/**
		 * init clears every flag first, and each one is then overwritten, so the result matches
		 * the arguments exactly; offsitemobility feeds offSiteMobility and voicemail feeds
		 * voiceMailRight.
		 */
		public UserRights(boolean businessCommunications, boolean conferencing, boolean desktop, boolean nomadic, boolean offsitemobility, boolean tablet, boolean voicemail) {

			this.init();
			this.businessCommunications = businessCommunications;
			this.conferencing = conferencing;
			this.desktop = desktop;
			this.nomadic = nomadic;
			this.offSiteMobility = offsitemobility;
			this.tablet = tablet;
			this.voiceMailRight = voicemail;
		}

		private void init() {

			this.businessCommunications = false;
			this.conferencing = false;
			this.desktop = false;
			this.nomadic = false;
			this.offSiteMobility = false;
			this.tablet = false;
			this.voiceMailRight = false;
		}

		@Override
		public String toString() {

			return "UserRights [businesscommunications=" + this.businessCommunications + ", conferencing=" + this.conferencing + ", desktop=" + this.desktop + ", nomadic=" + this.nomadic + ", offSiteMobility=" + this.offSiteMobility + ", tablet=" + this.tablet + ", voiceMail=" + this.voiceMailRight + "]";
		}

		/**
		 * Returns true whatever the flags hold.
		 */
		public boolean isValid() {

			return true;
		}
	}

	public User() {

		super();
		this.init();
	}

	/**
	 * init runs first and builds a default Settings; it is then discarded in favour of one built
	 * from ctx.
	 */
	public User(Context ctx) {

		super();
		this.init();
		this.settings = new Settings(ctx);
	}

	/**
	 * Strings start empty rather than null, so callers such as getDeviceInServiceList can call
	 * isEmpty() on the getters directly. clirMode starts as UNKNOWN, which update treats as "no
	 * value".
	 */
	private void init() {

		this.settings = new Settings();
		this.avatars = new ArrayList<Avatar>();
		this.devices = new ArrayList<Device>();
		this.dialFrom = "";
		this.voiceMail = "";
		this.userType = UserType.UNKNOWN;
		this.timeZone = "";
		this.presentationsTypesAllowed = new HashMap<String, Boolean>();
		this.language = "";
		this.userRights = new UserRights();
		this.colleagueNumber = "";
		this.faxNumber = "";
		this.homeNumber = "";
		this.privateMobileNumber = "";
		this.systemParameters = new SystemParameters();
		this.filteringLevel = ManagerAssistantMgr.FilteringLevel.NO_FILTER;
		this.clirMode = ClirMode.UNKNOWN;
	}

	@Override
	public String toString() {

		// Guards against a null list, which setDevices allows; avatars is printed through the
		// list's own toString.
		String devicesStr = (this.devices == null) ? "" : Arrays.toString(this.devices.toArray());
		return "User [ " + super.toString() + "avatars=" + this.avatars + ", devices=" + devicesStr + ", " + "dialFrom=" + this.dialFrom + ", voiceMail=" + this.voiceMail + ", userType=" + this.userType + ", timeZone=" + this.timeZone + ", presentationsTypesAllowed=" + this.presentationsTypesAllowed + ", language=" + this.language + ", userRights=" + this.userRights + ", colleagueNumber=" + this.colleagueNumber + ", faxNumber=" + this.faxNumber + ", homeNumber=" + this.homeNumber + ", privateMobileNumber=" + this.privateMobileNumber + ", " + "clirMode=" + this.clirMode + "]";
	}

	/**
	 * Applies only when the argument is a User; for any other Contact nothing happens, not even
	 * super.update. Null values, empty strings and empty lists leave the current value in place,
	 * so a partial update cannot clear a field. For example, an incoming faxNumber of "" keeps the
	 * old fax number.
	 */
	@Override
	public void update(Contact contact) {

		if (contact instanceof User) {
			User user = (User) contact;
			super.update(contact);

			// Download the avatars not known yet, then take over the new list.
			boolean needToDownloadAvatar = false;
			// indexOf relies on Avatar equality. With old avatars [A, B] and incoming [A], nothing
			// is downloaded and the size drops from 2 to 1, so the view is notified here. With
			// incoming [A, C], only C is downloaded, and the notification comes later from its
			// download handler.
			if ((user.getAvatars() != null) && (!user.getAvatars().isEmpty())) {
				// Taken before setAvatars replaces the list, so the shrink test below compares
				// against the previous size.
				int oldAvatarSize = this.getAvatars().size();
				for (Avatar avatar : user.getAvatars()) {
					if (this.getAvatars().indexOf(avatar) == -1) {
						this.downloadAvatar(avatar);
						needToDownloadAvatar = true;
					}
				}
				// Stores the incoming user's list object itself, so both users share one list
				// afterwards.
				this.setAvatars(user.getAvatars());
				// if no new avatars and the avatar list is smaller -> notify
				// to update view
				if ((!needToDownloadAvatar) && (user.getAvatars().size() < oldAvatarSize)) {
					this.notifyPhotoChanged();
				}
			}

			if ((user.getDevices() != null) && (!user.getDevices().isEmpty())) {
				this.setDevices(user.getDevices());
			}
			if ((user.getDialFrom() != null) && (!user.getDialFrom().isEmpty())) {
				this.setDialFrom(user.getDialFrom());
			}
			if ((user.getVoiceMail() != null) && (!user.getVoiceMail().isEmpty())) {
				this.setVoiceMail(user.getVoiceMail());
			}
			// Any non-null type is taken, including UNKNOWN, unlike clirMode below.
			if (user.getUserType() != null) {
				this.setUserType(user.getUserType());
			}
			if ((user.getTimeZone() != null) && (!user.getTimeZone().isEmpty())) {
				this.setTimeZone(user.getTimeZone());
			}
			if ((user.getLanguage() != null) && (!user.getLanguage().isEmpty())) {
				this.setLanguage(user.getLanguage());
			}
			// Replaced as a whole object; the individual flags are not merged.
			if (user.getUserRights() != null) {

				this.setUserRights(user.getUserRights());
			}
			if ((user.getColleagueNumber() != null) && (!user.getColleagueNumber().isEmpty())) {
				this.setColleagueNumber(user.getColleagueNumber());
			}
			if ((user.getFaxNumber() != null) && (!user.getFaxNumber().isEmpty())) {
				this.setFaxNumber(user.getFaxNumber());
			}
			if ((user.getHomeNumber() != null) && (!user.getHomeNumber().isEmpty())) {
				this.setHomeNumber(user.getHomeNumber());
			}
			if ((user.getPrivateMobileNumber() != null) && (!user.getPrivateMobileNumber().isEmpty())) {
				this.setPrivateMobileNumber(user.getPrivateMobileNumber());
			}
			// UNKNOWN means "not provided" here. setClirMode also refreshes the view, but only
			// when the mode actually changes.
			if (user.getClirMode() != ClirMode.UNKNOWN) {
				this.setClirMode(user.getClirMode());
			}
		}
	}

	/**
	 * Returns the presence field inherited from Contact.
	 */
	@Override
	public Presence getOtPresence() {

		return this.otPresence;
	}

	public String getPublicServerUrl() {

		return this.settings.getPublicServerURL();
	}

	public void savePublicServerUrl(String publicServerUrl) {

		this.settings.setPublicServerURL(publicServerUrl);
	}

	public String getPrivateServerUrl() {

		return this.settings.getPrivateServerURL();
	}

	public void savePrivateServerUrl(String privateServerUrl) {

		this.settings.setPrivateServerURL(privateServerUrl);
	}

	public String getPassword() {

		return this.settings.getPassword();
	}

	public void savePassword(String pass) {

		this.settings.setPassword(pass);
	}

	@Override
	public String getOtLogin() {

		// Of the settings delegates, this is the only one that tolerates a null settings object;
		// in that case it falls back to the Contact login.
		return (this.settings == null) ? super.getOtLogin() : this.settings.getLogin();
	}

	public String getReverseLogin() {

		return this.settings.getReverseLogin();
	}

	public String getReversePassword() {

		return this.settings.getReversePassword();
	}

	public boolean getRememberPassword() {

		return this.settings.getRememberPassword();
	}

	public void saveLogin(String login) {

		this.settings.setLogin(login);
	}

	public void saveReverseLogin(String reverseLogin) {

		this.settings.setReverseLogin(reverseLogin);
	}

	public void saveReversePassword(String reversePassword) {

		this.settings.setReversePassword(reversePassword);
	}

	public void saveRememberPassword(boolean rememberPassword) {

		this.settings.setRememberPassword(rememberPassword);
	}

	public void saveCertifications(HashSet<String> certifs) {

		this.settings.setListCertif(certifs);
	}

	/**
	 * Used as the local page address when the private server URL cannot be parsed.
	 */
	private final static String	webAppUrl	= "file:///android_asset/web/index_android.html?lang=en&domain=otc-server.example&device_name=OTC_TABLET&_3pccMode=false";

	/**
	 * Builds the local web page address, with the host of the private server URL placed in the
	 * domain parameter. The private server URL must be non-null.
	 */
	public String getLocalURL() {

		String origURL = this.settings.getPrivateServerURL();
		String updURL = (!origURL.startsWith("http")) ? "http://" + this.settings.getPrivateServerURL() : origURL;
		String localURL = null;
		try {
			URL url = new URL(updURL);
			String host = url.getHost();
			// If getHost returns null, localURL stays null and null is returned.
			if (host != null) {
				localURL = "file:///android_asset/web/index_android.html?lang=en&domain=" + host + "&device_name=OTC_TABLET&_3pccMode=false";
			}
		} catch (MalformedURLException e) {
			OLog.getLogger().debug(TAG, "Malformed URL => use default local URL instead");
			localURL = webAppUrl;
		}
		return localURL;
	}

	public List<Avatar> getAvatars() {

		return this.avatars;
	}

	public void setAvatars(List<Avatar> avatars) {

		this.avatars = avatars;
	}

	public List<Device> getDevices() {

		return this.devices;
	}

	/**
	 * The app's own device type is read again on every pass of the loop. On a tablet, the result
	 * is the id of the first SOFTPHONE device with subtype OTC_TABLET. On a mobile, the first
	 * MOBILE device with subtype MOBILE_ANDROID stops the loop and logs an error, leaving "". In
	 * every other case "" is returned.
	 */
	public String getLocalDevicePhoneNumber() {

		String phoneNumber = "";

		Iterator<Device> deviceIterator = this.devices.iterator();
		while (deviceIterator.hasNext()) {
			Device device = deviceIterator.next();

			if (OtcDevice.OtcDeviceType.DEVICE_TYPE_MOBILE == OtcApplication.getOtcDevice().getDeviceType()) {
				if (Device.DeviceType.MOBILE == device.getType()) {
					if (device.getSubType().equalsIgnoreCase("MOBILE_ANDROID")) {
						// need to retrieve what is my mobile phone Number from
						// MW
						OLog.getLogger().error(TAG, "we need to get the associated number from the MW");
						break;
					}
				}
			} else if (OtcApplication.getOtcDevice().getDeviceType() == OtcDevice.OtcDeviceType.DEVICE_TYPE_TABLET) {
				if (Device.DeviceType.SOFTPHONE == device.getType()) {
					if (device.getSubType().equalsIgnoreCase("OTC_TABLET")) {
						phoneNumber = device.getId();
						break;
					}
				}
			}
		}
		OLog.getLogger().info(TAG, "getLocalDevicePhoneNumber() = the device phone number is : " + phoneNumber);
		return phoneNumber;
	}

	public void setDevices(List<Device> devices) {

		this.devices = devices;
	}

	public String getDialFrom() {

		return this.dialFrom;
	}

	public void setDialFrom(String dialFrom) {

		this.dialFrom = dialFrom;
	}

	public String getVoiceMail() {

		return this.voiceMail;
	}

	public void setVoiceMail(String voiceMail) {

		this.voiceMail = voiceMail;
	}

	public UserType getUserType() {

		return this.userType;
	}

	public void setUserType(UserType userType) {

		this.userType = userType;
	}

	public String getTimeZone() {

		return this.timeZone;
	}

	public void setTimeZone(String timeZone) {

		this.timeZone = timeZone;
	}

	public HashMap<String, Boolean> getPresentationsTypesAllowed() {

		return this.presentationsTypesAllowed;
	}

	public void setPresentationsTypesAllowed(HashMap<String, Boolean> presentationsTypesAllowed) {

		this.presentationsTypesAllowed = presentationsTypesAllowed;
	}

	/**
	 * Served from systemParameters, which setSystemParameters only overwrites with a non-empty
	 * list.
	 */
	public List<String> getTimezones() {

		return this.systemParameters.getTimezones();
	}

	public String getDefaultTimezone() {

		return this.systemParameters.getDefaultTimeZone();
	}

	public String getLanguage() {

		return this.language;
	}

	public void setLanguage(String language) {

		this.language = language;
	}

	public UserRights getUserRights() {

		return this.userRights;
	}

	public void setUserRights(UserRights userRights) {

		this.userRights = userRights;
	}

	public String getColleagueNumber() {

		return this.colleagueNumber;
	}

	public void setColleagueNumber(String colleagueNumber) {

		this.colleagueNumber = colleagueNumber;
	}

	public String getFaxNumber() {

		return this.faxNumber;
	}

	public void setFaxNumber(String faxNumber) {

		this.faxNumber = faxNumber;
	}

	public String getHomeNumber() {

		return this.homeNumber;
	}

	public void setHomeNumber(String homeNumber) {

		this.homeNumber = homeNumber;
	}

	public String getPrivateMobileNumber() {

		return this.privateMobileNumber;
	}

	public void setPrivateMobileNumber(String privMobileNumber) {

		this.privateMobileNumber = privMobileNumber;
	}

	public boolean getConfigAvailability() {

		return this.settings.getValidConfig();
	}

	public Settings getSettings() {

		return this.settings;
	}

	/**
	 * Maps a device type and subtype to a localized label, or to "" when no label applies, for
	 * example a SOFTPHONE with an unlisted subtype. Callers treat "" as "skip this device".
	 * subType must be non-null for DESKPHONE, SOFTPHONE and NOMADIC.
	 */
	public String getTranslatedDeviceName(Device.DeviceType type, String subType) {

		String localizedDeviceName = "";

		if (type == Device.DeviceType.DESKPHONE) {
			if (subType.equalsIgnoreCase("THIRD_PARTY_VIDEO")) {
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.video_equipment);
			} else {
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.deskphone);
			}
			return localizedDeviceName;
		} else if (type == Device.DeviceType.MOBILE) {
			localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.mobile);
			return localizedDeviceName;
		} else if (type == Device.DeviceType.SOFTPHONE) {
			if (subType.equalsIgnoreCase("OTC_TABLET")) {
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.tablet);
			} else if (subType.equalsIgnoreCase("MYICSIP")) {
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.pc);
			}
			return localizedDeviceName;
		} else if (type == Device.DeviceType.NOMADIC) {
			if (subType.equalsIgnoreCase("NOMADIC_OTHER")) {
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.other_number);
			} else if (subType.equalsIgnoreCase("NOMADIC_HOME")) {
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.home_phone);
			}
			return localizedDeviceName;
		} else {
			return "";
		}
	}

	/**
	 * Uses the same string resources as getTranslatedDeviceName, so a destination label and a
	 * device label can be compared with equals. A null type makes the switch throw a
	 * NullPointerException.
	 */
	public String getTranslatedDestinationType(RoutingDestination.DestinationType type) {

		String localizedDeviceName = "";

		switch (type) {
			case OFFICE:
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.deskphone);
				break;
			case TABLET:
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.tablet);
				break;
			case VIDEO:
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.video_equipment);
				break;
			case PC:
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.pc);
				break;
			case MOBILE:
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.mobile);
				break;
			case HOME:
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.home_phone);
				break;
			case OTHER_NUMBER:
				localizedDeviceName = OtcApplication.getInstance().getResources().getString(R.string.other_number);
				break;
			default:
				localizedDeviceName = "";
		}

		return localizedDeviceName;

	}

	/**
	 * Reverses the label mapping: a localized label becomes a destination type, and the number of
	 * the first destination of that type is returned. A label that matches nothing stays UNKNOWN
	 * and only finds a destination whose type is UNKNOWN. Otherwise the result is "".
	 */
	public String getPhoneNumberOfDestination(String destinationType) {

		RoutingDestination.DestinationType enumType = RoutingDestination.DestinationType.UNKNOWN;

		Resources r = OtcApplication.getInstance().getResources();
		if (destinationType.equalsIgnoreCase(r.getString(R.string.home_phone))) {
			enumType = RoutingDestination.DestinationType.HOME;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.deskphone))) {
			enumType = RoutingDestination.DestinationType.OFFICE;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.pc))) {
			enumType = RoutingDestination.DestinationType.PC;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.mobile))) {
			enumType = RoutingDestination.DestinationType.MOBILE;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.other_number))) {
			enumType = RoutingDestination.DestinationType.OTHER_NUMBER;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.tablet))) {
			enumType = RoutingDestination.DestinationType.TABLET;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.video_equipment))) {
			enumType = RoutingDestination.DestinationType.VIDEO;
		}

		// only the first presentation route is searched
		for (RoutingDestination destination : ((PresentationRoute) OtcApplication.getRoutingMgr().getRoutingState().getPresentationRoutes().get(0)).getDestinations()) {
			if (destination.getType() == enumType) {
				return destination.getNumber();
			}
		}

		return "";

	}
	/**
	 * Compares case-insensitively against the tablet label.
	 */
	public Boolean isTablet(String destinationType) {
		return destinationType.equalsIgnoreCase(OtcApplication.getInstance().getResources().getString(R.string.tablet)) ? true : false;
	}
	/**
	 * Same label-to-type mapping as getPhoneNumberOfDestination, but it returns the device id of
	 * the first matching destination in the first presentation route.
	 */
	public String getDeviceIdByName(String destinationType) {

		RoutingDestination.DestinationType enumType = RoutingDestination.DestinationType.UNKNOWN;

		Resources r = OtcApplication.getInstance().getResources();
		if (destinationType.equalsIgnoreCase(r.getString(R.string.home_phone))) {
			enumType = RoutingDestination.DestinationType.HOME;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.deskphone))) {
			enumType = RoutingDestination.DestinationType.OFFICE;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.pc))) {
			enumType = RoutingDestination.DestinationType.PC;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.mobile))) {
			enumType = RoutingDestination.DestinationType.MOBILE;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.other_number))) {
			enumType = RoutingDestination.DestinationType.OTHER_NUMBER;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.tablet))) {
			enumType = RoutingDestination.DestinationType.TABLET;
		} else if (destinationType.equalsIgnoreCase(r.getString(R.string.video_equipment))) {
			enumType = RoutingDestination.DestinationType.VIDEO;
		}

		for (RoutingDestination destination : ((PresentationRoute) OtcApplication.getRoutingMgr().getRoutingState().getPresentationRoutes().get(0)).getDestinations()) {
			if (destination.getType() == enumType) {
				return destination.getDeviceId();
			}
		}

		return "";

	}

	/**
	 * Paired with getMyDeviceSubType to identify this app's own entry in the device list; any
	 * device type other than mobile counts as a SOFTPHONE.
	 */
	public Device.DeviceType getMyDeviceType() {

		if (OtcApplication.getOtcDevice().getDeviceType() == OtcDevice.OtcDeviceType.DEVICE_TYPE_MOBILE) {
			return Device.DeviceType.MOBILE;
		} else {
			return Device.DeviceType.SOFTPHONE;
		}
	}

	public String getMyDeviceSubType() {

		if (OtcApplication.getOtcDevice().getDeviceType() == OtcDevice.OtcDeviceType.DEVICE_TYPE_MOBILE) {
			return "";
		} else {
			return "OTC_TABLET";
		}

	}

	/**
	 * Skips avatars with an empty URL; getUrl must be non-null. The downloader runs on the
	 * application's single executor and reports back through the handler: what 0 refreshes the
	 * photo, and any other code is only logged.
	 */
	private void downloadAvatar(final Avatar avatar) {

		if (!avatar.getUrl().isEmpty()) {
			OLog.getLogger().debug(this.TAG, " request avatar for id " + avatar.getId());

			this.handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 0:
							OLog.getLogger().debug(TAG, "avatar downloaded for id " + avatar.getId());
							notifyPhotoChanged();
							break;
						default:
							OLog.getLogger().debug(TAG, "error while downloading avatars ");
							break;
					}
				}
			};
			// The file is written to the avatar's local URI, and the handler is notified with the
			// outcome.
			HttpImageDownloader runnable = new HttpImageDownloader(this.handler, avatar.getUrl(), avatar.getLocalAvatarUri());
			OtcApplication.getInstance().getSingleExecutor().execute(runnable);
		}
	}

	/**
	 * Returns the labels of routing destinations that a call can be switched to. The result is
	 * empty when there is no routing state or no route list.
	 */
	public List<String> getAvailableDestinationForSwitchDevice() {
		RoutingState routingState = OtcApplication.getRoutingMgr().getRoutingState();
		List<String> availableDeviceList = new ArrayList<String>();

		if (routingState == null || routingState.getPresentationRoutes() == null) {
			return availableDeviceList;
		}

		// get(0) assumes the route list is not empty.
		List<RoutingDestination> destinations = ((PresentationRoute) routingState.getPresentationRoutes().get(0)).getDestinations();
		for (RoutingDestination destination : destinations) {
			String candidateDevice = this.getTranslatedDestinationType(destination.getType());
			// Only OFFICE, PC, MOBILE, HOME and VIDEO are considered; TABLET, OTHER_NUMBER and any
			// other type are skipped.
			switch (destination.getType()) {
				case OFFICE:
				case PC:
				case MOBILE:
				case HOME:
				case VIDEO:
					List<Device> searchedDevices = this.getDevices();
					for (Device searchedDevice : searchedDevices) {
						String deviceFromList = this.getTranslatedDeviceName(searchedDevice.getType(), searchedDevice.getSubType());
						// Destinations and devices are matched by label. An OFFICE destination
						// matches every DESKPHONE device whose subtype is not THIRD_PARTY_VIDEO,
						// and HOME matches NOMADIC_HOME devices. The label is added once for each
						// matching device that is not out of service.
						if (candidateDevice.equals(deviceFromList)) {
							// destinations whose device is out of service are not available
							if (searchedDevice.getState() != Device.DeviceState.OUT_OF_SERVICE) {
								availableDeviceList.add(candidateDevice);
							}
						}
					}
					break;
			}
		}
		return availableDeviceList;
	}

	/**
	 * Returns the labels of devices other than this app's own that can currently be used, in
	 * device-list order.
	 */
	public List<String> getDeviceInServiceList() {
		List<Device> devices = this.getDevices();
		Device.DeviceType myDeviceType = this.getMyDeviceType();
		String myDeviceSubType = this.getMyDeviceSubType();

		List<String> availableDeviceList = new ArrayList<String>();

		for (int i = 0; i < devices.size(); i++) {
			String localDeviceName = this.getTranslatedDeviceName(devices.get(i).getType(), devices.get(i).getSubType());

			// A NOMADIC_HOME device counts whenever a home number is set, whatever its state. If
			// it is also in service, the check below adds its label a second time.
			if ((devices.get(i).getType() == Device.DeviceType.NOMADIC) && (devices.get(i).getSubType().equals("NOMADIC_HOME")) && (!this.getHomeNumber().isEmpty())) {
				availableDeviceList.add(localDeviceName);
			}

			// Needs IN_SERVICE and a non-empty label, and excludes the entry equal to this app's
			// own type and subtype. On a mobile, the own subtype is "", so only MOBILE devices
			// with an empty subtype are excluded.
			if ((devices.get(i).getState() == Device.DeviceState.IN_SERVICE) && (!localDeviceName.isEmpty()) && !((devices.get(i).getType() == myDeviceType) && (devices.get(i).getSubType().equals(myDeviceSubType)))) {
				availableDeviceList.add(localDeviceName);
			}
		}
		return availableDeviceList;

	}

	/**
	 * Lists every device that has a label, whatever its state. Collections.sort orders the labels
	 * by case-sensitive String comparison.
	 */
	public List<String> getDialFromDeviceList() {
		List<Device> devices = this.getDevices();

		List<String> availableDeviceList = new ArrayList<String>();

		for (int i = 0; i < devices.size(); i++) {
			String localDeviceName = this.getTranslatedDeviceName(devices.get(i).getType(), devices.get(i).getSubType());

			if (!localDeviceName.isEmpty()) {
				availableDeviceList.add(localDeviceName);
			}
		}

		Collections.sort(availableDeviceList);

		return availableDeviceList;
	}

	/**
	 * Keeps devices that are in service, plus the other-number device in any state. The order of
	 * the device list is kept and nothing is sorted.
	 */
	public List<String> getInServiceDialFromDeviceList() {
		List<Device> devices = this.getDevices();
		List<String> availableDeviceList = new ArrayList<String>();
		// The OTHER_NUMBER destination label comes from the same resource as the NOMADIC_OTHER
		// device label, so this comparison picks out that device.
		String otherNumStr = this.getTranslatedDestinationType(RoutingDestination.DestinationType.OTHER_NUMBER);
		for (Iterator<Device> iterator = this.getDevices().iterator(); iterator.hasNext();) {

			Device currentDevice = iterator.next();

			String deviceName = this.getTranslatedDeviceName(currentDevice.getType(), currentDevice.getSubType());
			if ((!deviceName.isEmpty()) && ((currentDevice.getState() == Device.DeviceState.IN_SERVICE) || deviceName.equals(otherNumStr)))
				availableDeviceList.add(deviceName);

		}

		return availableDeviceList;

	}

	/**
	 * Always valid, whatever the field values.
	 */
	@Override
	public boolean isValid() {

		return true;
	}

	public SystemParameters getSystemParameters() {
		return systemParameters;
	}

	/**
	 * Merges the values field by field into the existing parameters. Negative numbers and empty
	 * strings or lists mean "not provided" and keep the current value, while 0 is applied. For
	 * example, an audio minimum length of -1 keeps the old value, but 0 replaces it and makes
	 * isMeetingAudioPasswordRequired false.
	 */
	public void setSystemParameters(SystemParameters params) {
		if (params.getAudioPasswordMinLength() >= 0) {
			this.systemParameters.setAudioPasswordMinLength(params.getAudioPasswordMinLength());
		}

		if (!params.getDefaultTimeZone().isEmpty()) {
			this.systemParameters.setDefaultTimeZone(params.getDefaultTimeZone());
		}
		if (!params.getInvitationPhones().isEmpty()) {
			this.systemParameters.setInvitationPhones(params.getInvitationPhones());
		}
		if (params.getMax_im_length() >= 0) {
			this.systemParameters.setMax_im_length(params.getMax_im_length());
		}
		if (!params.getTimezones().isEmpty()) {
			this.systemParameters.setTimezones(params.getTimezones());
		}
		if (params.getWebPasswordMinLength() >= 0) {
			this.systemParameters.setWebPasswordMinLength(params.getWebPasswordMinLength());
		}
		if (params.getWebPasswordDigitNeeded() >= 0) {
			this.systemParameters.setWebPasswordDigitNeeded(params.getWebPasswordDigitNeeded());
		}
		if (params.getWebPasswordLowerCaseNeeded() >= 0) {
			this.systemParameters.setWebPasswordLowerCaseNeeded(params.getWebPasswordLowerCaseNeeded());
		}
		if (params.getWebPasswordSpecialCharNeeded() >= 0) {
			this.systemParameters.setWebPasswordSpecialCharNeeded(params.getWebPasswordSpecialCharNeeded());
		}
		if (params.getWebPasswordUpperCaseNeeded() >= 0) {
			this.systemParameters.setWebPasswordUpperCaseNeeded(params.getWebPasswordUpperCaseNeeded());
		}
	}

	/**
	 * True when either the audio or the web minimum password length is above 0.
	 */
	public boolean isMeetingPasswordRequired() {
		return ((this.systemParameters.getAudioPasswordMinLength() > 0) || (this.systemParameters.getWebPasswordMinLength() > 0));
	}

	public boolean isMeetingAudioPasswordRequired() {
		return (this.systemParameters.getAudioPasswordMinLength() > 0);
	}

	public boolean isMeetingWebPasswordRequired() {
		return (this.systemParameters.getWebPasswordMinLength() > 0);
	}

	/**
	 * Only a real change updates the field and triggers notifyPhotoChanged, so setting the same
	 * mode again does not refresh the view.
	 */
	public void setClirMode(ClirMode clirMode) {
		if (clirMode != this.clirMode) {
			this.clirMode = clirMode;
			this.notifyPhotoChanged();
		}

	}

	public ClirMode getClirMode() {
		return clirMode;
	}
}
