/*
 * Models one contact built from two sources: fields prefixed ot are filled from the OT directory,
 * and fields prefixed native from the device address book. The local flag decides which source the
 * name, nickname, job and company getters return, while phone, IM and email getters merge both
 * sources. Setters and update() tell registered observers about changes through the notify
 * methods, each of which casts every observer to ContactObserver. Photos come from a cache or from
 * an HttpImageDownloader task, whose Handler reply reaches setOtPhoto and then onPhotoChanged on
 * the UI thread. buildDisplayName picks the label used by toString and compareTo, and the nested
 * enums map each content type to a string resource and an Android ContactsContract type code.
 */
package com.lorrero.otc.infra.data_model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;
import com.lorrero.otc.infra.mw_proxy.HttpImageDownloader;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;
import com.lorrero.otc.utils.StringsUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Contact extends OtcObservable implements IMultiSelectable,  Comparable<Contact> {
	/**
	 * Each instance computes its own log tag from the runtime class, so a subclass logs under its
	 * own simple name.
	 */
	private final String TAG = getClass().getSimpleName();
	/**
	 * Set to true just before a download task is queued, and reset to false when the download
	 * Handler receives any message. update() checks it so that a new image source is not applied
	 * while a download is still pending.
	 */
	private boolean photoDownloading = false;

	/**
	 * Holds the Handler created by the latest downloadPhoto call. The no-argument Handler
	 * constructor binds to the calling thread's Looper, so downloadPhoto must run on a thread that
	 * has one.
	 */
	private Handler handler;

	/**
	 * Defaults to false, so getFullName gives "Last First" and buildShortName gives "Last F.".
	 * setFirstNameBeforeLast flips both formats and notifies observers.
	 */
	private boolean firstNameBeforeLast = false;

	// Manager / Assistant
	ManagerAssistantMgr.MgrAssistantRole roleMgrAssistant = ManagerAssistantMgr.MgrAssistantRole.NONE;
	/**
	 * Only a change of filtering level notifies observers. A role change is only logged.
	 */
	ManagerAssistantMgr.FilteringLevel filteringLevelMgrAssistant = ManagerAssistantMgr.FilteringLevel.NO_FILTER;

	// Favourite and local
	boolean favourite; // in OTC favourites or presences
	/**
	 * Switches name, nickname, job title and company getters to the native values, and lets
	 * getThumbnail and the photo lookups use the native photo.
	 */
	boolean local; // found in native contacts, some OT info is added.

	// Identification
	String otLogin;
	String otFirstName;
	String nativeLookupKey;
	String nativeFirstName;
	String otLastName;
	String nativeLastName;
	String otNickname;
	String nativeNickname;
	String otImgSrc;
	String nativeThumbnailUri;
	String nativeBigPhotoUri;
	/**
	 * Compared case-insensitively with SERVICE, ANONYMOUS and SPEED_DIAL in buildDisplayName and
	 * update, but case-sensitively with FEDERATED_USER in isFederated.
	 */
	String otType;

	Bitmap otThumbnail;
	/**
	 * getThumbnail prefers otThumbnail whether or not the contact is local. nativeThumbnail is
	 * used only when local is true.
	 */
	Bitmap nativeThumbnail;

	// Presence
	Presence otPresence;
	String otMoodMessage;
	Presence calendarPresence;
	/**
	 * Parsed by getCalendarPresenceLabel as a UTC timestamp in the form yyyy-MM-dd'T'HH:mm:ss'Z'.
	 * An empty string means the calendar status has no end time.
	 */
	String calendarPresenceEndDate = "";
	/**
	 * getOtPresence returns this instead of otPresence when the contact is not a favourite.
	 */
	Presence instantPresence;

	// Job / company
	String otJobTitle; // from OT directory
	String nativeJobTitle;
	String otCompanyName; // from OT directory
	String nativeCompanyName;

	// Phone numbers
	MultiMap<PhoneType, String> otPhoneNumbers;
	/**
	 * OT numbers lose their spaces and newlines when added. Native numbers are stored exactly as
	 * given.
	 */
	MultiMap<PhoneType, String> nativePhoneNumbers;

	// Other OT Communication
	String otUserid; // sip uri, used for instant messaging
	boolean joignableByIM; // indicates if it's possible to send an IM to this contact

	// IM / Email / Web
	MultiMap<ImType, String> nativeImAddresses;
	MultiMap<ImType, String> otImAddresses;
	MultiMap<EmailType, String> nativeEmailAddresses;
	MultiMap<EmailType, String> otEmailAddresses;
	MultiMap<WebType, String> nativeWebSites;

	// Misc
	MultiMap<Contact.AddressType, String> nativePostalAddresses;

	// Calls
	int numberMissedCallsNotRead; // does not include VMs
	/**
	 * Together with the missed-call count, these feed getNumberOfAllMissed. Only the IM counter is
	 * floored at zero when decremented.
	 */
	int numberVMsNotRead;
	int numberMissedIMsNotRead;

	/**
	 * Derived in setOtImgSrc as the contact manager's photo directory plus the last path segment
	 * of the image source. It serves both as the bitmap cache key and as the download destination.
	 */
	String otLocalPhotoUri;

	/**
	 * -1 means no default avatar has been chosen yet. downloadPhoto assigns it once, from the
	 * display name, when there is no image source. getThumbnail and getBigPhoto pass it to
	 * getDefaultBitmap.
	 */
	private int defaultAvatarNumber;

	/**
	 * Changed by addRef and removeRef and never below zero. Together with favourite and the
	 * observer count, it decides isNotUsed.
	 */
	int refCount;

	// ---------------------------------------------------------------------------
	//      Constructor
	// ---------------------------------------------------------------------------
	public Contact() {
		// The constructor only runs init, so every String, map and Presence starts non-null. Most
		// getters and comparisons below depend on that and do not check for null.
		init();
	}

	/**
	 * Strings start empty, maps start as new empty MultiMaps, and each presence starts as its own
	 * UNKNOWN instance. nativeLookupKey is reset here together with the phone numbers.
	 */
	private void init() {
		// Favourite and local
		favourite = false;
		local = false;

		// Identification
		otLogin = "";
		otFirstName = "";
		nativeFirstName = "";
		otLastName = "";
		nativeLastName = "";
		otNickname = "";
		nativeNickname = "";
		otImgSrc = "";
		nativeThumbnailUri = "";
		nativeBigPhotoUri = "";
		otType = "";

		otThumbnail = null;
		nativeThumbnail = null;

		// Presence
		otPresence = new Presence(Presence.PresenceStatus.UNKNOWN);
		calendarPresence = new Presence(Presence.PresenceStatus.UNKNOWN);
		calendarPresenceEndDate = "";
		instantPresence = new Presence(Presence.PresenceStatus.UNKNOWN);
		otMoodMessage = "";

		// Job / company
		otJobTitle = ""; // from OT directory
		nativeJobTitle = "";
		otCompanyName = ""; // from OT directory
		nativeCompanyName = "";
		nativePostalAddresses = new MultiMap<AddressType, String>();

		// Calls
		numberMissedCallsNotRead = 0; // does not include VMs
		numberVMsNotRead = 0;
		numberMissedIMsNotRead = 0;

		// Phone numbers
		nativeLookupKey = "";
		nativePhoneNumbers = new MultiMap<PhoneType, String>();
		otPhoneNumbers = new MultiMap<PhoneType, String>();

		// Other OT Communication
		otUserid = "";
		joignableByIM = false;

		// IM / Email / Web
		nativeImAddresses = new MultiMap<ImType, String>();
		otImAddresses = new MultiMap<ImType, String>();
		nativeEmailAddresses = new MultiMap<EmailType, String>();
		otEmailAddresses = new MultiMap<EmailType, String>();
		nativeWebSites = new MultiMap<WebType, String>();

		otLocalPhotoUri = "";
		defaultAvatarNumber = -1;

		refCount = 0;
	}

	/**
	 * Only phone numbers, the userid and native emails count. A contact that has just a name or OT
	 * email addresses is still empty, and isValid returns the opposite.
	 */
	public boolean isEmpty() {
		return (nativePhoneNumbers.isEmpty() && otPhoneNumbers.isEmpty() && otUserid.isEmpty() && nativeEmailAddresses.isEmpty());
	}

	@Override
	public String toString() {
		return toShortString();
	}

	/**
	 * Builds its text from getDisplayName, which reads OtcApplication resources and user data, so
	 * even toString needs the application singletons to be ready.
	 */
	public String toShortString() {
		return "Contact [" 
				+ getDisplayName()
				+ " ]";	
	}

	/**
	 * Lists both sources side by side for logging. Calendar and instant presence, IM counts and
	 * photos are not included.
	 */
	public String toLongString() {
		return "Contact [isFavourite=" + (favourite ? "yes" : "no")
				+ ",isLocal=" + (local ? "yes" : "no")
				+ ", OT phone numbers=[" + otPhoneNumbers
				+ "], native phone numbers=[" + nativePhoneNumbers
				+ "], userid (OT IM address)=" + otUserid
				+ ", ot IM addresses=[" + otImAddresses
				+ "], native IM addresses=[" + nativeImAddresses
				+ "], OT email addresses=[" + otEmailAddresses
				+ "], native email addresses=[" + nativeEmailAddresses
				+ "], native web sites=[" + nativeWebSites
				+ "], login=" + otLogin
				+ ", otFirstName=" + otFirstName
				+ ", nativeFirstName=" + nativeFirstName
				+ ", otLastName=" + otLastName
				+ ", nativeLastName=" + nativeLastName
				+ ", otNickname=" + otNickname
				+ ", nativeNickname=" + nativeNickname
				+ ", otImgSrc=" + otImgSrc
				+ ", nativeThumbnailUri=" + nativeThumbnailUri
				+ ", otType=" + otType
				+ ", otPresence=" + otPresence.getStatus()
				+ ", otMoodMessage=" + otMoodMessage
				+ ", otJobTitle=" + otJobTitle
				+ ", nativeJobTitle=" + nativeJobTitle
				+ ", otCompanyName=" + otCompanyName
				+ ", nativeCompanyName=" + nativeCompanyName
				+ ", nativeAddress=[" + nativePostalAddresses
				+ "], numberMissedCalls=" + numberMissedCallsNotRead
				+ ", numberVMs=" + numberVMsNotRead
				+ ", native lookup key=" + nativeLookupKey
				+ " ]";
	}

	// ---------------------------------------------------------------------------
	//      functions ...
	// ---------------------------------------------------------------------------
	@Override
	public boolean equals(Object o) {
		// After the identity and type checks, two contacts match if their merged phone maps share
		// values, as decided by MultiMap.containsValues, or if they have the same non-empty
		// userid. For example, two contacts with different names but the same userid are equal.
		boolean ret = false;
		if (this == o) {
			ret = true;
		} else if ((o == null) || !(o instanceof Contact)) {
			ret = false;
		} else {
			Contact contactToCompare = (Contact) o;
			MultiMap<PhoneType,String> mapPhoneNumber1 = getPhoneNumbers();
			MultiMap<PhoneType,String> mapPhoneNumber2 = contactToCompare.getPhoneNumbers();
			boolean hasCommonPhone = mapPhoneNumber1 != null && mapPhoneNumber2 != null && !mapPhoneNumber1.isEmpty()
					&& !mapPhoneNumber2.isEmpty() && mapPhoneNumber1.containsValues(mapPhoneNumber2.values());
			// The userid comparison is case-sensitive, and empty userids never match. Two separate
			// contacts with no phone numbers and empty userids are therefore unequal.
			boolean isSameOTUSerId = otUserid   != null && contactToCompare.otUserid != null && 
					!otUserid.isEmpty() && !contactToCompare.otUserid.isEmpty() && (otUserid.equals(contactToCompare.otUserid));
			ret = (hasCommonPhone || isSameOTUSerId);
		}
		return ret;
	}

	@Override
	public int hashCode() {
		// equals matches on any shared phone number or any shared userid, so contacts can be equal
		// through different fields. Only a constant hash stays consistent with it.
		return 0;
	}

	/**
	 * Merges otherContact into this one and does nothing if both are the same object. The display
	 * name is read before the merge and compared after it, so a name change also fires
	 * onMiscContactChange. Individual setters may already have fired it during the merge.
	 */
	public void update(Contact otherContact) {
		if (this != otherContact) {
			String previousDisplayName = getDisplayName();
			// A local otherContact supplies only native data, and the OT fields here are left as
			// they are. A non-local one supplies only OT data, and the native fields are left
			// alone.
			if (otherContact.isLocal()) {
				setLocal(true);
				if (otherContact.getNativeLookupKey() != null && !otherContact.getNativeLookupKey().isEmpty())
					setNativeLookupKey(otherContact.getNativeLookupKey());
				// Native strings are copied whenever they are non-null, so an empty value in
				// otherContact clears the value here. The OT branch below instead skips empty
				// values.
				if (otherContact.getNativeFirstName() != null)
					setNativeFirstName(otherContact.getNativeFirstName());
				if (otherContact.getNativeLastName() != null)
					setNativeLastName(otherContact.getNativeLastName());
				if (otherContact.getNativeNickname() != null)
					setNativeNickname(otherContact.getNativeNickname());
				if (otherContact.getNativePhoneNumbers() != null) {
					// Clearing first and then putAll replaces the whole map. An empty map in
					// otherContact therefore empties this one.
					nativePhoneNumbers.clear();
					nativePhoneNumbers.putAll(otherContact.getNativePhoneNumbers());
				}
				if (otherContact.getNativeImAddresses() != null) {
					nativeImAddresses.clear();
					nativeImAddresses.putAll(otherContact.getNativeImAddresses());
				}
				if (otherContact.getNativeEmailAddresses() != null) {
					nativeEmailAddresses.clear();
					nativeEmailAddresses.putAll(otherContact.getNativeEmailAddresses());
				}
				if (otherContact.getNativeWebSites() != null) {
					nativeWebSites.clear();
					nativeWebSites.putAll(otherContact.getNativeWebSites());
				}
				if (otherContact.getNativeJobTitle() != null)
					setNativeJobTitle(otherContact.getNativeJobTitle());
				if (otherContact.getNativeCompanyName() != null)
					setNativeCompanyName(otherContact.getNativeCompanyName());
				if (otherContact.getNativePostalAddresses() != null) {
					nativePostalAddresses.clear();
					nativePostalAddresses.putAll(otherContact.getNativePostalAddresses());
				}
				if (otherContact.getNativeThumbnailUri() != null)
					setNativeThumbnailUri(otherContact.getNativeThumbnailUri());
				if (otherContact.getNativeBigPhotoUri() != null)
					setNativeBigPhotoUri(otherContact.getNativeBigPhotoUri());
				// setNativeThumbnail ignores null and bitmaps with the same pixels, so a missing
				// photo in otherContact never removes the current one.
				if (otherContact.getNativeThumbnail() != null)
					setNativeThumbnail(otherContact.getNativeThumbnail());
			} // else other contact from OT directory
			else {
				// Favourite state is copied and announced only when it actually flips.
				if (otherContact.isFavourite() != isFavourite()) {
					favourite = otherContact.isFavourite();
					notifyFavouriteChanged();
				}
				if (otherContact.getOtPhoneNumbers() != null) {
					// An empty OT phone map in otherContact keeps the existing numbers.
					if (!otherContact.getOtPhoneNumbers().isEmpty()) {
						otPhoneNumbers.clear();
						otPhoneNumbers.putAll(otherContact.getOtPhoneNumbers());
					}
				}
				// Fires for every OT merge, even when no number changed.
				notifyOtPhoneNumbersChanged();
				if (otherContact.getOtUserid() != null && !otherContact.getOtUserid().isEmpty())
					setUserid(otherContact.getOtUserid());
				if (otherContact.getOtImAddresses() != null && !otherContact.getOtImAddresses().isEmpty()) {
					otImAddresses.clear();
					otImAddresses.putAll(otherContact.getOtImAddresses());
				}
				if (otherContact.getOtEmailAddresses() != null && !otherContact.getOtEmailAddresses().isEmpty()) {
					otEmailAddresses.clear();
					otEmailAddresses.putAll(otherContact.getOtEmailAddresses());
				}

				if (otherContact.getOtFirstName() != null && !otherContact.getOtFirstName().isEmpty())
					setOtFirstName(otherContact.getOtFirstName());
				if (otherContact.getOtLastName() != null && !otherContact.getOtLastName().isEmpty())
					setOtLastName(otherContact.getOtLastName());
				if (otherContact.getOtNickname() != null && !otherContact.getOtNickname().isEmpty())
					setOtNickname(otherContact.getOtNickname());
				if (otherContact.getOtJobTitle() != null && !otherContact.getOtJobTitle().isEmpty())
					setOtJobTitle(otherContact.getOtJobTitle());
				if (otherContact.getOtCompanyName() != null && !otherContact.getOtCompanyName().isEmpty())
					setOtCompanyName(otherContact.getOtCompanyName());

				if (otherContact.getOtImgSrc() != null && !otherContact.getOtImgSrc().isEmpty()) {
					try {
						// The URL is built only to check the source. A relative path throws
						// MalformedURLException, which is logged, and otImgSrc stays unchanged.
						@SuppressWarnings("unused")
						URL url = new URL(otherContact.getOtImgSrc());
						// A new download starts only when none is pending and the source is new or
						// different, so the same URL is not fetched twice. setOtImgSrc must come
						// before downloadPhoto because it computes otLocalPhotoUri, the cache key
						// and download target.
						if (!photoDownloading && (getOtImgSrc() == null || getOtImgSrc().isEmpty() || !getOtImgSrc().equals(otherContact.getOtImgSrc()))) {
							setOtImgSrc(otherContact.getOtImgSrc());
							OLog.getLogger().info(TAG, " update and set image src for "	+ otherContact.getDisplayName());
							downloadPhoto();
						}
					} catch (MalformedURLException e) {
						OLog.getLogger().warn(TAG, "URL is not valid (maybe because it is not a full path...):" + otherContact.getOtImgSrc());
					}
				}
				if (otherContact.getOtLogin() != null && !otherContact.getOtLogin().isEmpty())
					setOtLogin(otherContact.getOtLogin());
				if (otherContact.getOtType() != null && !otherContact.getOtType().isEmpty())
				{
					setOtType(otherContact.getOtType());
					// After the type is set, a favourite FEDERATED_USER contact fires
					// onIsFavouriteChanged(true) again, even if favourite did not change.
					if (isFederated()) notifyFavouriteChanged();
				}
				// setOtPresence replaces the presence only when its status differs.
				if (otherContact.getOtPresence() != null)
					setOtPresence(otherContact.getOtPresence());
				if (otherContact.getOtMoodMessage() != null)
					setOtMoodMessage(otherContact.getOtMoodMessage());

				if (otherContact.joignableByIM != joignableByIM)
					setJoignableByIM(otherContact.joignableByIM);
			}
			// Runs for both kinds of otherContact, and expects getOtType to be non-null. A
			// SPEED_DIAL source removes all OT email addresses here, including any copied just
			// above.
			if (otherContact.getOtType().equalsIgnoreCase("SPEED_DIAL")) {
				otEmailAddresses.clear();

			}
			String displayedName = getDisplayName();
			if (previousDisplayName != null && !previousDisplayName.equals(displayedName))
				notifyMiscContactChange();
		}
	}

	/**
	 * Observers are notified only when the level actually changes.
	 */
	public void setFilterLevelMgrAssistant(ManagerAssistantMgr.FilteringLevel level) {
		if (filteringLevelMgrAssistant != level) {
			filteringLevelMgrAssistant = level;
			notifyMiscContactChange();
		}
	}

	public ManagerAssistantMgr.FilteringLevel getFilteringLevelMgrAssistant() {
		return filteringLevelMgrAssistant;
	}

	/**
	 * A role change is logged, except a change to NONE, and observers are not notified.
	 */
	public void setRoleMgrAssistant(ManagerAssistantMgr.MgrAssistantRole role) {
		if (roleMgrAssistant != role) {
			roleMgrAssistant = role;
			if (roleMgrAssistant != ManagerAssistantMgr.MgrAssistantRole.NONE) {
				OLog.getLogger().info(TAG, "MANAGER/ASSISTANT: " + getFirstName() + " " + getLastName() + " is " + roleMgrAssistant);
			}
		}
	}

	public ManagerAssistantMgr.MgrAssistantRole getRoleMgrAssistant() {
		return roleMgrAssistant;
	}

	/**
	 * setLocal(false) runs first, so any observers it notifies still see the old native values.
	 * The fields are then reset to their init defaults, and the maps are emptied.
	 */
	public void clearNativeFields() {
		setLocal(false);
		nativeLookupKey = "";
		nativeFirstName = "";
		nativeLastName = "";
		nativeNickname = "";
		nativeThumbnailUri = "";
		nativeBigPhotoUri = "";
		nativeThumbnail = null;
		nativeJobTitle = "";
		nativeCompanyName = "";
		nativePhoneNumbers.clear();
		nativePostalAddresses.clear();
		nativeImAddresses.clear();
		nativeEmailAddresses.clear();
		nativeWebSites.clear();
	}

	public boolean isFavourite() {
		return favourite;
	}
	
	public boolean isFederated()
	{
		// Needs both favourite and the exact, case-sensitive type FEDERATED_USER.
		return (favourite && getOtType().equals("FEDERATED_USER"));
	}
	
	/**
	 * is contact a local contact ?
	 * => contains some local information (like native photo)
	 */
	public boolean isLocal() {
		return local;
	}

	public void setFavourite(boolean favourite) {		
		if (this.favourite != favourite) {
			this.favourite = favourite;
			notifyFavouriteChanged();
		}
	}

	/**
	 * Notifies three times because the local flag changes the resolved names and details and the
	 * choice of photo. Nothing is fired if the value is unchanged.
	 */
	public void setLocal(boolean local) {
		if (this.local != local) {
			this.local = local;
			notifyLocalChanged();
			notifyMiscContactChange();
			notifyPhotoChanged();
		}
	}

	public String getNativeLookupKey() {
		return nativeLookupKey;
	}

	/**
	 * Stored as given. update() only passes non-empty keys.
	 */
	public void setNativeLookupKey(String lookupKey) {
		this.nativeLookupKey = lookupKey;
	}

	/********************* phone numbers ********************************/	
	public String getCompanyNumber() {
		// Looks only at OT numbers: the first COMPANY_MAIN entry, otherwise the first WORK entry,
		// otherwise "".
		String number = "";
		List<String> otPhoneNums = otPhoneNumbers.get(PhoneType.COMPANY_MAIN);
		if (otPhoneNums != null && !otPhoneNums.isEmpty())
			number = otPhoneNums.get(0);
		else {
			otPhoneNums = otPhoneNumbers.get(PhoneType.WORK);
			if (otPhoneNums != null && !otPhoneNums.isEmpty())
				number = otPhoneNums.get(0);
		}
		return number;
	}

	/**
	 * Priority is OT COMPANY_MAIN, OT WORK, native COMPANY_MAIN, native WORK, then the first value
	 * of the merged map, otherwise "". Native numbers are used even when the contact is not local.
	 * For example, an OT MOBILE 200 with a native WORK 300 returns 300.
	 */
	public String getPhoneNumber() {
		if (otPhoneNumbers.containsKey(PhoneType.COMPANY_MAIN) && !otPhoneNumbers.get(PhoneType.COMPANY_MAIN).isEmpty()) 
			return otPhoneNumbers.get(PhoneType.COMPANY_MAIN).get(0); 
		if (otPhoneNumbers.containsKey(PhoneType.WORK) && !otPhoneNumbers.get(PhoneType.WORK).isEmpty())
			return otPhoneNumbers.get(PhoneType.WORK).get(0); 
		if (nativePhoneNumbers.containsKey(PhoneType.COMPANY_MAIN) && !nativePhoneNumbers.get(PhoneType.COMPANY_MAIN).isEmpty())
			return nativePhoneNumbers.get(PhoneType.COMPANY_MAIN).get(0); 
		if (nativePhoneNumbers.containsKey(PhoneType.WORK) && !nativePhoneNumbers.get(PhoneType.WORK).isEmpty()) 
			return nativePhoneNumbers.get(PhoneType.WORK).get(0); 
		// getPhoneNumbers builds a new merged map on each of these two calls.
		if(!getPhoneNumbers().values().isEmpty())
			return getPhoneNumbers().values().get(0);
		return "";
	}

	/**
	 *
	 * @return returns mobile phone number whether work mobile is available
	 * (in opentouch or native) otherwise empty string.
	 */
	public String getMobilePhoneNumber() {
		// work mobile
		if (otPhoneNumbers.containsKey(PhoneType.WORK_MOBILE) && !otPhoneNumbers.get(PhoneType.WORK_MOBILE).isEmpty())
			return otPhoneNumbers.get(PhoneType.WORK_MOBILE).get(0);
		// native work mobile
		if (nativePhoneNumbers.containsKey(PhoneType.WORK_MOBILE) && !nativePhoneNumbers.get(PhoneType.WORK_MOBILE).isEmpty())
			return nativePhoneNumbers.get(PhoneType.WORK_MOBILE).get(0);

		// Reached when neither source has a WORK_MOBILE number. Plain MOBILE numbers are not
		// considered.
		return "";
	}

	/**
	 * Builds a new map on every call, with OT entries first and native entries after. How
	 * duplicate types combine is up to MultiMap.putAll.
	 */
	public MultiMap<PhoneType,String> getPhoneNumbers() {
		MultiMap<PhoneType,String> number = new MultiMap<PhoneType,String>();
		if (!otPhoneNumbers.isEmpty()) {
			number.putAll(otPhoneNumbers);
		}
		if (!nativePhoneNumbers.isEmpty()) {
			number.putAll(nativePhoneNumbers);
		}
		return number;
	}

	public void addOtPhoneNumber(String phoneNumber, PhoneType phoneType ) {
		// Null or empty numbers and the UNKNOWN type are ignored. Newlines and then spaces are
		// removed, so "+33 1 23\n45" is stored as "+3312345".
		if (phoneNumber != null && !phoneNumber.isEmpty() && phoneType != PhoneType.UNKNOWN) {
			phoneNumber = phoneNumber.replaceAll("\n", "");
			phoneNumber = phoneNumber.replaceAll(" ", "");
			otPhoneNumbers.put(phoneType, phoneNumber);
		}
	}

	public MultiMap<PhoneType,String> getOtPhoneNumbers() {
		return otPhoneNumbers;
	}

	public void addNativePhoneNumber(String phoneNumber, PhoneType phoneType ) {
		// Same guards as the OT version, but the number is stored without removing whitespace.
		if (phoneNumber != null && !phoneNumber.isEmpty() && phoneType != PhoneType.UNKNOWN) {
			nativePhoneNumbers.put(phoneType, phoneNumber);
		}
	}


	public MultiMap<PhoneType,String> getNativePhoneNumbers() {
		return nativePhoneNumbers;
	}

	/********************* end phone numbers ****************************/

	public String getOtUserid() {
		return otUserid;
	}

	/**
	 * Sets otUserid without notifying observers.
	 */
	public void setUserid(String otUserid) {
		this.otUserid = otUserid;
	}

	public boolean isJoignableByIM() {
		return joignableByIM;
	}

	public void setJoignableByIM(boolean joignableByIM) {
		this.joignableByIM = joignableByIM;
	}

	public void addOtImAddress(String imAddr, ImType ImType) {
		// Null or empty addresses and UNKNOWN types are skipped.
		if (imAddr != null && !imAddr.isEmpty() && ImType != ImType.UNKNOWN) {
			otImAddresses.put(ImType,imAddr);
		}
	}

	public MultiMap<ImType,String> getOtImAddresses() {
		return otImAddresses;
	}

	public void addNativeImAddress(String imAddr, ImType ImType) {
		if (imAddr != null && !imAddr.isEmpty() && ImType != ImType.UNKNOWN) {
			nativeImAddresses.put(ImType,imAddr);
		}
	}

	public MultiMap<ImType,String> getNativeImAddresses() {
		return nativeImAddresses;
	}

	/**
	 * Builds a new merged map, with OT entries first and native entries after.
	 */
	public MultiMap<ImType,String> getImAddresses() {
		MultiMap<ImType,String> addr = new MultiMap<ImType,String>();
		if (!otImAddresses.isEmpty())
			addr.putAll(otImAddresses);
		if (!nativeImAddresses.isEmpty())
			addr.putAll(nativeImAddresses);
		return addr;
	}

	public void addOtEmailAddress(String email, EmailType emailType) {
		if (email != null && !email.isEmpty() && emailType != EmailType.UNKNOWN) {
			otEmailAddresses.put(emailType,email);
		}
	}

	public MultiMap<EmailType,String> getOtEmailAddresses() {
		return otEmailAddresses;
	}

	public void addNativeEmailAddress(String email, EmailType emailType) {
		if (email != null && !email.isEmpty() && emailType != EmailType.UNKNOWN) {
			nativeEmailAddresses.put(emailType,email);
		}
	}

	public MultiMap<EmailType,String> getNativeEmailAddresses() {
		return nativeEmailAddresses;
	}

	/**
	 * Builds a new merged map, with OT entries first and native entries after.
	 */
	public MultiMap<EmailType,String> getEmailAddresses() {
		MultiMap<EmailType,String> emails = new MultiMap<EmailType,String>();
		if (!otEmailAddresses.isEmpty()) 
			emails.putAll(otEmailAddresses);
		if (!nativeEmailAddresses.isEmpty()) 
			emails.putAll(nativeEmailAddresses);
		return emails;
	}

	public String getOtEmail() {
		// only the first OT work email is considered
		String email = "";
		// Native emails and non-WORK OT emails are never returned here, so buildDisplayName skips
		// to its next fallback when there is no OT work email.
		if (!otEmailAddresses.isEmpty()) {
			List<String> emails = otEmailAddresses.get(EmailType.WORK);
			if (emails != null && !emails.isEmpty())
				return emails.get(0);
		}
		return email;
	}

	public void addNativeWebSites(String webSite, WebType webType) {
		if (webSite != null && !webSite.isEmpty() && webType != WebType.UNKNOWN) {
			nativeWebSites.put(webType, webSite);
		}
	}

	public MultiMap<WebType,String> getNativeWebSites() {
		return nativeWebSites;
	}

	public String getOtLogin() {
		return otLogin;
	}

	public void setOtLogin(String login) {
		this.otLogin = login;
	}

	public String getOtFirstName() {
		return otFirstName;
	}

	/**
	 * Replaces newlines with spaces and does not notify, unlike setOtLastName. The argument must
	 * be non-null.
	 */
	public void setOtFirstName(String firstName) {
		this.otFirstName = firstName.replaceAll("\n", " ");
	}

	public String getNativeFirstName() {
		return nativeFirstName;
	}

	public void setNativeFirstName(String firstName) {
		nativeFirstName = firstName;
	}

	/**
	 * Uses the native first name only when the contact is local and that name is non-empty,
	 * otherwise the OT one.
	 */
	public String getFirstName() {
		if (local && !nativeFirstName.isEmpty()) return nativeFirstName;
		return otFirstName;
	}

	public String getOtLastName() {
		return otLastName;
	}

	/**
	 * The change check ignores case, so renaming "smith" to "Smith" keeps the old spelling and
	 * fires nothing. A real change replaces newlines with spaces and fires onMiscContactChange.
	 */
	public void setOtLastName(String lastName) {
		if (!this.otLastName.equalsIgnoreCase(lastName)) {
			this.otLastName = lastName.replaceAll("\n", " ");
			notifyMiscContactChange();
		}
	}

	public String getNativeLastName() {
		return nativeLastName;
	}

	public void setNativeLastName(String lastName) {
		nativeLastName = lastName;
	}

	public String getLastName() {
		if (local && !nativeLastName.isEmpty()) return nativeLastName;
		return otLastName;
	}

	public String getOtNickname() {
		return otNickname;
	}

	/**
	 * Uses the same case-insensitive change check as setOtLastName. A nickname that differs only
	 * in case is ignored.
	 */
	public void setOtNickname(String nickname) {
		if (!this.otNickname.equalsIgnoreCase(nickname)) {
			this.otNickname = nickname.replaceAll("\n", " ");
			notifyMiscContactChange();
		}
	}

	public String getNativeNickname() {
		return nativeNickname;
	}

	public void setNativeNickname(String nickname) {
		nativeNickname = nickname;
	}

	/**
	 * When the contact is local, returns the native nickname even if it is empty. There is no
	 * fallback to the OT value, unlike the first and last names.
	 */
	public String getNickname() {
		if (local) return nativeNickname;
		return otNickname;
	}

	public String getOtImgSrc() {
		return otImgSrc;
	}

	public void setOtImgSrc(String imgSrc) {
		otImgSrc = imgSrc;
		if (!imgSrc.isEmpty()) {
			int pos = imgSrc.lastIndexOf("/");
			if (pos < 0) pos = 0;
			otLocalPhotoUri = OtcApplication.getContactMgr().getPhotoDirectory() + imgSrc.substring(pos);
		}
	}

	public String getNativeThumbnailUri() {
		return nativeThumbnailUri;
	}

	public void setNativeThumbnailUri(String thumbnailUri) {
		nativeThumbnailUri = thumbnailUri;
	}

	public String getNativeBigPhotoUri() {
		return nativeBigPhotoUri;
	}

	public void setNativeBigPhotoUri(String bigPhotoUri) {
		nativeBigPhotoUri = bigPhotoUri;
	}

	public String getOtLocalPhotoUri() {
		return otLocalPhotoUri;
	}

	/**
	 * With an image source, the cached photo is used if present, otherwise a download is queued.
	 * Without a source, a default avatar is chosen once from the display name and observers are
	 * told to redraw the photo.
	 */
	public void downloadPhoto() {
		if (otImgSrc != null && !otImgSrc.isEmpty()) {
			Bitmap bigPhotoFile = getCachedPhoto();
			if (bigPhotoFile == null) {
				// Set before queueing, so update() will not start a second download until the
				// handler's reply arrives.
				photoDownloading = true;
				String url = otImgSrc;
				OLog.getLogger().info(TAG, " request photo for " + getLastName());
				// Every reply clears photoDownloading. Code 0 carries the Bitmap in msg.obj. Code
				// 3 clears the image source and then falls through to the debug log, as every
				// other code does.
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						photoDownloading = false;
						switch (msg.what) {
						case 0: // photo downloaded
							setOtPhoto((Bitmap) msg.obj);
							break;
						case 3: // photo not found: forget the image source
							// Once the source is cleared, the next downloadPhoto call takes the
							// default-avatar path.
							setOtImgSrc("");
						default:
							OLog.getLogger().debug(TAG, "error while downloading photo for contact " + getLastName());
						}
					}
				};
				// The download runs on the application's single executor. Its result comes back
				// through the Handler on the thread that created it.
				OtcApplication.getInstance().getSingleExecutor().execute(new HttpImageDownloader(handler, url, otLocalPhotoUri));
			} else {
				OLog.getLogger().info(TAG, " photo is in Cache " + getLastName());
				// A cache hit skips the network, and setOtPhoto still notifies observers.
				setOtPhoto(bigPhotoFile);
			}
		} else {
			// -1 marks "not chosen yet", so an avatar picked once stays the same even if the
			// display name changes later.
			if (defaultAvatarNumber < 0)
				defaultAvatarNumber = OtcApplication.getContactMgr().getDefaultAvatarNumber(getDisplayName());
			notifyPhotoChanged();
		}
	}

	/**
	 * 
	 * @return contact type (SERVICE, ANONYMOUS, SPEED_DIAL, FEDERATED_USER, ...) 
	 */
	public String getOtType() {
		return otType;
	}

	public String getDisplayName() {
		// Only the long form has newlines removed. getAbreviatedDisplayName returns the short form
		// unchanged.
		return buildDisplayName(true).replaceAll("\n", "");
	}

	/**
	 * Checks in order: an "msml=" prefix on the userid or phone number gives the conference label,
	 * a phone number equal to the user's voicemail gives the voicemail label, then the SERVICE and
	 * ANONYMOUS types. A contact with no names falls back to nickname, phone, OT email, userid,
	 * then login. Otherwise the full or short name is used.
	 */
	private String buildDisplayName(boolean longFormat){
		String displayName = "";

		if(getOtUserid().startsWith("msml=")  ||
				getPhoneNumber().startsWith("msml=")){
			
			displayName = OtcApplication.getInstance().getString(R.string.conference_bridge);
		} else if (!StringsUtil.isNullOrEmpty(OtcApplication.getInstance().getUser_2().getVoiceMail()) && OtcApplication.getInstance().getUser_2().getVoiceMail().equals(getPhoneNumber())) {
			
			displayName = OtcApplication.getInstance().getString(R.string.voice_mail);
			
		} else if(getOtType().equalsIgnoreCase("SERVICE")){
			
			displayName = OtcApplication.getInstance().getString(R.string.opentouch_service);
			
		} else if (getOtType().equalsIgnoreCase("ANONYMOUS")){
			
			// An ANONYMOUS contact shows its nickname if it has one, otherwise the localized
			// anonymous label.
			if(!TextUtils.isEmpty(getNickname()))
				displayName = getNickname();
			else
				displayName = OtcApplication.getInstance().getString(R.string.anonymous);
			

		}else if (TextUtils.isEmpty(getLastName()) && TextUtils.isEmpty(getFirstName())) {
		
			if(!TextUtils.isEmpty(getNickname()))
				displayName = getNickname();
			else if(!TextUtils.isEmpty(getPhoneNumber()))
				displayName = getPhoneNumber();
			else if(!TextUtils.isEmpty(getOtEmail()))
				displayName = getOtEmail();
			else {
				// Logged on every build of the name, so sorting a list that contains such a
				// contact repeats this warning for each comparison.
				OLog.getLogger().warn(TAG, "No info to display for contact :" + getOtUserid() + " and login: " + getOtLogin());
				displayName = (!getOtUserid().isEmpty()) ? getOtUserid() : getOtLogin();
			}
		}else {
			if(longFormat)
				displayName = getFullName(); 
			else
				displayName = buildShortName();
		}
		return displayName;
	}

	public String getFullName() {
		// With first "Ann" and last "Lee" this gives "Lee Ann", or "Ann Lee" when the flag is set.
		// With only a first name, the default order gives " Ann", with a leading space.
		return firstNameBeforeLast? getFirstName()+ " " + getLastName() : getLastName()+ " " + getFirstName();
	}
	
	private String buildShortName() {
		String shortName = "";
		if (!TextUtils.isEmpty(getLastName())) {
			String firstname = getLastName();
			if (!TextUtils.isEmpty(getFirstName())) {
				// With first "Ann" and last "Lee" this gives "Lee A." by default, or "A.  Lee",
				// with two spaces, when the flag is set.
				firstname = firstNameBeforeLast? getFirstName().charAt(0)+ ".  " + firstname : firstname + " " + getFirstName().charAt(0) +".";
			} 
			shortName = firstname;
		} else {
			if (!TextUtils.isEmpty(getFirstName())) {
				shortName = getFirstName();
			} else {
				// Reached only when both names are empty. buildDisplayName handles that case
				// itself before calling this.
				shortName = OtcApplication.getInstance().getString(R.string.unknown_contact);
			}
		}
		return shortName;
	}

	public String getAbreviatedDisplayName() {
		return buildDisplayName(false);
	}


	public void setOtType(String otType) {
		this.otType = otType;
	}

	/**
	 * called when a photo is received from the server
	 */
	public void setOtPhoto(Bitmap thumbnail) {
		// A null bitmap keeps the previous thumbnail but still triggers a notification.
		// onPhotoChanged is posted to the UI thread of the on-screen activity, and if there is
		// none, observers are not told at all.
		if (thumbnail != null)
			this.otThumbnail = thumbnail;
		Activity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyPhotoChanged();
				}
			});
		}
	}

	public Bitmap getNativeThumbnail() {
		return nativeThumbnail;
	}

	/**
	 * sets the photo from the native directory, observers are notified if it changed
	 */
	public void setNativeThumbnail(Bitmap nativeThumbnail) {
		// Null is ignored, so this setter cannot clear the photo. Bitmap.sameAs compares size,
		// config and pixels, so an identical image does not notify.
		if (nativeThumbnail == null || nativeThumbnail.sameAs(this.nativeThumbnail))
			return;
		this.nativeThumbnail = nativeThumbnail;
		notifyPhotoChanged();
	}

	public Bitmap getOtThumbnaail() {
		return otThumbnail;
	}

	/**
	 * Prefers the OT thumbnail, then the native one if the contact is local, then the first bitmap
	 * of the default pair. The result can be null when getDefaultBitmap returns null.
	 */
	public Bitmap getThumbnail() {
		Bitmap photo = null;
		if (otThumbnail != null) photo = otThumbnail;
		else if (local && nativeThumbnail != null) photo = nativeThumbnail;
		if (photo == null) {
			Pair<Bitmap,Bitmap> defaultPhotos = OtcApplication.getContactMgr().getDefaultBitmap(defaultAvatarNumber);
			if (defaultPhotos != null) photo = defaultPhotos.first;
		}
		return photo;
	}

	private Bitmap getCachedPhoto() {
		Bitmap bigPhoto = null;
		// The OT cached file is tried first, and the native big photo only when the contact is
		// local and has a URI. The boolean passed to getFile differs between the two sources.
		if (!otLocalPhotoUri.isEmpty())
			bigPhoto =  OtcApplication.getContactMgr().getBitmapCache().getFile(otLocalPhotoUri,false);
		if (bigPhoto == null && local && !nativeBigPhotoUri.isEmpty())
			bigPhoto =  OtcApplication.getContactMgr().getBitmapCache().getFile(nativeBigPhotoUri,true);
		return bigPhoto;
	}

	/**
	 * can result in a photo request or a local directory photo access
	 * 
	 */
	public Bitmap getBigPhoto() {
		Bitmap photo = null;
		// Same order as getCachedPhoto, but it goes through getBitmap with this contact. The
		// fallback takes the second bitmap of the default pair, where getThumbnail takes the
		// first.
		if (!otLocalPhotoUri.isEmpty())
			photo = OtcApplication.getContactMgr().getBitmapCache().getBitmap(otLocalPhotoUri,this,false);
		if (photo == null && local && !nativeBigPhotoUri.isEmpty())
			photo =  OtcApplication.getContactMgr().getBitmapCache().getBitmap(nativeBigPhotoUri,this,true);
		if (photo == null) {
			Pair<Bitmap,Bitmap> defaultPhotos = OtcApplication.getContactMgr().getDefaultBitmap(defaultAvatarNumber);
			if (defaultPhotos != null) photo = defaultPhotos.second;
		}
		return photo;
	}

	public Presence getOtPresence() {
		// Non-favourites return the instant presence, and notifyPresenceChanged passes the same
		// choice to observers.
		if (favourite) return otPresence;
		else return instantPresence;
	}

	public void setOtPresence(Presence presence) {
		// The argument must be non-null. A presence with the same status as the current one is
		// ignored entirely.
		if (otPresence != null && otPresence.getStatus()!= presence.getStatus()) {
			this.otPresence = presence;
			notifyPresenceChanged();
		}
	}

	public String getOtMoodMessage() {
		return otMoodMessage;
	}

	public void setOtMoodMessage(String otMoodMessage) {
		// Uses a case-sensitive comparison. Observers are notified only when the text actually
		// changes.
		if (!this.otMoodMessage.equals(otMoodMessage)) {
			this.otMoodMessage = otMoodMessage;
			notifyMiscContactChange();
		}
	}

	public String getOtJobTitle() {
		return otJobTitle;
	}

	public void setOtJobTitle(String otJobTitle) {
		this.otJobTitle = otJobTitle;
	}

	public String getNativeJobTitle() {
		return nativeJobTitle;
	}

	public void setNativeJobTitle(String nativeJobTitle) {
		this.nativeJobTitle = nativeJobTitle;
	}

	public String getJobTitle() {
		// When local, returns the native job title even if it is empty, with no fallback to the OT
		// value. getCompanyName works the same way.
		if (local) return nativeJobTitle;
		return otJobTitle;
	}


	public String getOtCompanyName() {
		return otCompanyName;
	}

	public void setOtCompanyName(String otCompanyName) {
		this.otCompanyName  = otCompanyName;
	}

	public String getNativeCompanyName() {
		return nativeCompanyName;
	}

	public void setNativeCompanyName(String nativeCompanyName) {
		this.nativeCompanyName = nativeCompanyName;
	}

	public String getCompanyName() {
		if (local) return nativeCompanyName;
		return otCompanyName;
	}

	/**
	 * Neither calendar setter notifies observers. The label is rebuilt only when
	 * getCalendarPresenceLabel is called.
	 */
	public void setCalendarPresence(Presence presence) {
		calendarPresence = presence;
	}

	public Presence getCalendarPresence() {
		return calendarPresence;
	}

	public void setCalendarPresenceEndDate(String date) {
		calendarPresenceEndDate = date;
	}

	public String getCalendarPresenceEndDate() {
		return calendarPresenceEndDate;
	}

	/**
	 * Returns "" unless the contact is a favourite with a known calendar status. Without an end
	 * time it gives the plain busy, meeting or free text. With one, it gives text only if the end
	 * falls on today's date in the device time zone. For example, busy until 13:30 UTC, read on
	 * the same day at UTC+1 with a 24-hour clock, gives the busy-until text followed by 14:30.
	 */
	public String getCalendarPresenceLabel() {
		String presenceText = "";
		boolean isFavContact = isFavourite();
		if(isFavContact && calendarPresence.getStatus()!=Presence.PresenceStatus.UNKNOWN) {
			if (calendarPresenceEndDate.isEmpty()) {
				if (calendarPresence.getStatus()==Presence.PresenceStatus.BUSY)
					presenceText = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_busy);
				else if (calendarPresence.getStatus()==Presence.PresenceStatus.IN_A_MEETING)
					presenceText = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_in_a_meeting);
				else
					presenceText = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_free);
			} else {
				// The 'Z' in the pattern is a literal, so GMT must be set explicitly for the
				// timestamp to be read as UTC. A new formatter is created on each call.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				try {

					Date dateToFormat = formatter.parse(calendarPresenceEndDate);

					Calendar calendTo = Calendar.getInstance();
					calendTo.setTime(dateToFormat);

					Calendar calendToday = Calendar.getInstance();

					// calendTo uses the default time zone, so "today" is judged in local time and
					// not in UTC.
					boolean isToday = (calendTo.get(Calendar.DAY_OF_MONTH)==calendToday.get(Calendar.DAY_OF_MONTH)
							&& calendTo.get(Calendar.MONTH)==calendToday.get(Calendar.MONTH)
							&& calendTo.get(Calendar.YEAR)==calendToday.get(Calendar.YEAR));

					if (isToday) {		
						boolean is24 = DateFormat.is24HourFormat(OtcApplication.getInstance().getApplicationContext());
						// Uses the 24-hour or 12-hour AM/PM pattern according to the device's
						// clock setting.
						CharSequence formattedTime = DateFormat.format(is24?"kk:mm":"hh:mm aa", dateToFormat);

						if (!calendarPresenceEndDate.isEmpty()) {
							String presenceString = "";
							if (calendarPresence.getStatus()==Presence.PresenceStatus.BUSY)
								presenceString = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_busy_until);
							else if (calendarPresence.getStatus()==Presence.PresenceStatus.IN_A_MEETING)
								presenceString = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_in_a_meeting_until);
							else 
								presenceString = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_free_until);
							presenceText = presenceString + " " + formattedTime;
						} else {
							if (calendarPresence.getStatus()==Presence.PresenceStatus.BUSY)
								presenceText = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_busy_for_next_hours);
							else if (calendarPresence.getStatus()==Presence.PresenceStatus.IN_A_MEETING)
								presenceText = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_in_a_meeting_for_next_hours);
							else 
								presenceText = OtcApplication.getInstance().getResources().getString(R.string.calendar_presence_free_for_next_hours);
						}
					}		
				} catch (Exception e) {
					// Any parse or resource failure is logged, and the label stays "".
					OLog.getLogger().error(TAG, "exception in calendar presence " + e.toString());
				}
			}
		}
		return presenceText;
	}

	public void addNativePostalAddress(String address, AddressType addressType) {
		// Null or empty addresses and the UNKNOWN type are ignored.
		if (address != null && !address.isEmpty() && addressType != AddressType.UNKNOWN) {
			nativePostalAddresses.put(addressType, address);
		}
	}

	public MultiMap<AddressType, String> getNativePostalAddresses() {
		return nativePostalAddresses;
	}

	public MultiMap<AddressType, String> getPostalAddresses() {
		MultiMap<AddressType,String> addr = new MultiMap<AddressType,String>();
		//for now, we only rertrieve native addresses.
		if (!nativePostalAddresses.isEmpty())
			addr.putAll(nativePostalAddresses);
		return addr;
	}

	public int getNumberMissedCallsNotRead() {
		return numberMissedCallsNotRead;
	}

	/**
	 * Each increment or decrement sends the new count to observers.
	 */
	public void addOneMissedCallNotRead() {
		numberMissedCallsNotRead++;
		notifyMissedCallsNotReadChanged();
	}

	public void removeOneMissedCallNotRead() {
		numberMissedCallsNotRead--;
		notifyMissedCallsNotReadChanged();
	}

	public void addOneMissedIMNotRead() {
		numberMissedIMsNotRead++;
		notifyMissedIMsNotReadChanged();
	}

	public void removeOneMissedIMNotRead() {
		numberMissedIMsNotRead--;
		// Decrementing from 0 leaves the count at 0, but observers are still notified.
		if (numberMissedIMsNotRead < 0) numberMissedIMsNotRead = 0;
		notifyMissedIMsNotReadChanged();
	}

	public int getNumberOfAllMissed() {
		// Adds missed calls, voicemails and IMs. For example, 2 calls, 1 voicemail and 3 IMs give
		// 6.
		return (numberMissedCallsNotRead + numberVMsNotRead + numberMissedIMsNotRead);
	}

	public int getNumberVMsNotRead() {
		return numberVMsNotRead;
	}

	public void addOneVMNotRead() {
		numberVMsNotRead++;
		notifyVMsNotReadChanged();
	}

	public void removeOneVMNotRead() {
		numberVMsNotRead--;
		notifyVMsNotReadChanged();
	}

	public void addToFavouriteFailed() {
		// Forwards a failed favourite add to every observer. Nothing in the contact changes.
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).addToFavouriteFailed();
	}

	public void deleteFromFavouriteFailed() {
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).deleteFromFavouriteFailed();
	}

	// ---------------------------------------------------------------------------
	// notifyXXX functions
	// ---------------------------------------------------------------------------

	public void notifyPhotoChanged() {
		// Every notify method casts each observer to ContactObserver, so registering any other
		// OtcObserver throws ClassCastException at the first notification.
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onPhotoChanged();
	}


	private void notifyFavouriteChanged() {
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onIsFavouriteChanged(isFavourite());
	}

	private void notifyLocalChanged() {
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onIsLocalChanged(isLocal());
	}

	private void notifyVMsNotReadChanged() {
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onNbrVMsNotReadChanged(getNumberVMsNotRead());
	}

	private void notifyMissedCallsNotReadChanged() {
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onNbrMissedCallsNotReadChanged(getNumberMissedCallsNotRead());
	}

	private void notifyMissedIMsNotReadChanged() {
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onNbrMissedIMsNotReadChanged(getNumberMissedIMsNotRead());
	}

	/**
	 * Sends getOtPresence, which is the instant presence for non-favourites.
	 */
	public void notifyPresenceChanged() {
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onPresenceChanged(getOtPresence());
	}

	protected void notifyMiscContactChange(){
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onMiscContactChange();
	}

	protected void notifyOtPhoneNumbersChanged(){
		// Passes the contact's own OT phone map, not a merged copy.
		for (OtcObserver observer : getObservers())
			((ContactObserver) observer).onOtPhoneNumbersChanged(getOtPhoneNumbers());
	}
	// ---------------------------------------------------------------------------
	// interface ContactObserver
	// ---------------------------------------------------------------------------
	public interface ContactObserver extends OtcObserver {

		/**
		 * Callbacks run on the thread that changed the contact. The exception is onPhotoChanged
		 * fired from setOtPhoto, which is posted to the UI thread.
		 */
		public void onPhotoChanged();

		public void onIsFavouriteChanged(boolean isStarred);

		public void onIsLocalChanged(boolean isLocal);

		public void onNbrVMsNotReadChanged(int number);

		public void onNbrMissedCallsNotReadChanged(int number);

		public void onPresenceChanged(Presence presence);

		public void onNbrMissedIMsNotReadChanged(int number);

		public void onMiscContactChange();

		public void onOtPhoneNumbersChanged(MultiMap<PhoneType, String> otPhoneNumbers);
		
		public void addToFavouriteFailed();
		
		public void deleteFromFavouriteFailed();
	}

	public boolean isValid() {
		return !isEmpty();
	}

	private boolean startsWithDigitOrPlus(String s){
		// An empty name returns false, so it sorts with names that start with letters.
		if(s.isEmpty())
			return false;
		char c = s.charAt(0);
		return Character.isDigit(c) || c=='+';
	}

	@Override
	/**
	 * compares two contacts by display name: a name starting with a digit
	 * or a + is sorted after a name that doesn't, otherwise names are
	 * compared ignoring case
	 */
	public int compareTo(Contact otherContact) {
		// A name starting with a digit or "+" sorts after one that does not. For example, "+33123"
		// compared with "Ann" returns 1, and "ann" compared with "Bob" returns a negative value.
		// Otherwise names are compared ignoring case.
		String displayName = getDisplayName();
		String displayNameOther = otherContact.getDisplayName();

		boolean a = startsWithDigitOrPlus(displayName);
		boolean b = startsWithDigitOrPlus(displayNameOther);

		if (a && !b)
			return 1;
		else if (!a && b)
			return -1;
		else
			return getDisplayName().compareToIgnoreCase(otherContact.getDisplayName());
	}

	public void setFirstNameBeforeLast(boolean value) {
		// Changing the order changes display names, so observers are notified, but only on an
		// actual change.
		if (firstNameBeforeLast != value) {
			firstNameBeforeLast = value;
			notifyMiscContactChange();
		}
	}

	public int getNumberMissedIMsNotRead() {
		return numberMissedIMsNotRead;
	}

	public Presence getInstantPresence() {
		return instantPresence;
	}

	/**
	 * Replaces the instant presence without notifying observers.
	 */
	public void setInstantPresence(Presence presence) {
		// "instant presence" case		
		this.instantPresence = presence;
	}

	public boolean isNotUsed() {
		// True only for a non-favourite with no references and no observers.
		return (favourite == false && refCount == 0 && getObservers().size() == 0);
	}

	public void addRef() {
		refCount++;
	}
	
	public void removeRef() {
		// Extra removeRef calls leave the count at zero.
		refCount--;
		if (refCount <= 0) refCount = 0;
	}
	
	// *************  ENUMS **************************

	public enum PhoneType implements ContentType{
	
		/**
		 * Each PhoneType has a text value, a label resource and a ContactsContract phone type
		 * code. OTHER and UNKNOWN share the "other" label and TYPE_OTHER.
		 */
		WORK("work"), 
		HOME("home"), 
		MOBILE("mobile"), 
		OTHER("other"), 
		FAX_WORK("fax work"), 
		FAX_HOME("fax home"),
		WORK_MOBILE("fax mobile"),
		MAIN("main"),
		COMPANY_MAIN("company main"),
		CUSTOM("custom"),
		UNKNOWN("unknown");

		private String value;

		PhoneType(String s) {
			value = s;
		}

		public String getValue() {
			return value;
		}

		@Override
		public int getResourceId() {
			// Types without their own case, OTHER and UNKNOWN, fall to R.string.other.
			switch (this) {
			case WORK: return R.string.work;
			case HOME: return R.string.home;
			case MOBILE: return R.string.mobile;
			case FAX_WORK: return R.string.fax_work;
			case FAX_HOME: return R.string.fax_home;
			case WORK_MOBILE: return R.string.work_mobile;
			case MAIN: return R.string.main;
			case COMPANY_MAIN:return R.string.company_main;
			case CUSTOM: return R.string.custom;
			default: return R.string.other;
			}
		}
		
		public int getType() {
			// Maps to CommonDataKinds.Phone type codes, with TYPE_OTHER as the default.
			switch (this) {
			case WORK: return CommonDataKinds.Phone.TYPE_WORK;
			case HOME: return CommonDataKinds.Phone.TYPE_HOME;
			case MOBILE: return CommonDataKinds.Phone.TYPE_MOBILE;
			case FAX_WORK: return CommonDataKinds.Phone.TYPE_FAX_WORK;
			case FAX_HOME: return CommonDataKinds.Phone.TYPE_FAX_HOME;
			case WORK_MOBILE: return 17;
			case MAIN: return CommonDataKinds.Phone.TYPE_MAIN;
			case COMPANY_MAIN: return CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
			case CUSTOM: return CommonDataKinds.Phone.TYPE_CUSTOM;
			default: return CommonDataKinds.Phone.TYPE_OTHER;
			}
		}
	}; 

	public enum EmailType implements ContentType{
		/**
		 * Email types follow the same scheme, using CommonDataKinds.Email codes. OTHER and UNKNOWN
		 * share the default.
		 */
		WORK("work"), 
		HOME("home"), 
		MOBILE("mobile"), 
		OTHER("other"), 
		CUSTOM("custom"), 
		UNKNOWN("unknown");

		private String value;

		EmailType(String s) {
			value = s;
		}

		public String getValue() {
			return value;
		}

		@Override
		public int getResourceId() {
			switch (this) {
			case WORK: return R.string.work;
			case HOME: return R.string.home;
			case MOBILE: return R.string.mobile;
			case CUSTOM: return R.string.custom;
			default: return R.string.other;
			}
		}
		
		public int getType() {
			switch (this) {
			case WORK: return CommonDataKinds.Email.TYPE_WORK;
			case HOME: return CommonDataKinds.Email.TYPE_HOME;
			case MOBILE: return CommonDataKinds.Email.TYPE_MOBILE;
			case CUSTOM: return CommonDataKinds.Email.TYPE_CUSTOM;
			default: return CommonDataKinds.Email.TYPE_OTHER;
			}
		}
	}; 

	public enum ImType implements ContentType{
		/**
		 * MOBILE has no case of its own in either switch, so it gets the "other" label and
		 * CommonDataKinds.Im.TYPE_OTHER.
		 */
		WORK("work"), 
		HOME("home"), 
		MOBILE("mobile"), 
		OTHER("other"), 
		CUSTOM("custom"),
		UNKNOWN("unknown");

		private String value;

		ImType(String s) {
			value = s;
		}

		public String getValue() {
			return value;
		}

		@Override
		public int getResourceId() {
			switch (this) {
			case WORK: return R.string.work;
			case HOME: return R.string.home;
			case CUSTOM: return R.string.custom;
			default: return R.string.other;
			}
		}
		
		public int getType() {
			switch (this) {
			case WORK: return CommonDataKinds.Im.TYPE_WORK;
			case HOME: return CommonDataKinds.Im.TYPE_HOME;
			case CUSTOM: return CommonDataKinds.Im.TYPE_CUSTOM;
			default: return CommonDataKinds.Im.TYPE_OTHER;
			}
		}
	}; 

	public enum WebType implements ContentType{
		/**
		 * Web types map to CommonDataKinds.Website codes. BLOG and HOMEPAGE have their own labels.
		 */
		WORK("work"), 
		HOME("home"), 
		HOMEPAGE("homepage"), 
		OTHER("other"), 
		CUSTOM("custom"), 
		BLOG("blog"),
		UNKNOWN("unknown");

		private String value;

		WebType(String s) {
			value = s;
		}

		public String getValue() {
			return value;
		}

		@Override
		public int getResourceId() {
			switch (this) {
			case WORK: return R.string.work;
			case HOME: return R.string.home;
			case HOMEPAGE: return R.string.homepage;
			case BLOG: return R.string.blog;
			case CUSTOM: return R.string.custom;
			default: return R.string.other;
			}
		}
		
		public int getType() {
			switch (this) {
			case WORK: return CommonDataKinds.Website.TYPE_WORK;
			case HOME: return CommonDataKinds.Website.TYPE_HOME;
			case HOMEPAGE: return CommonDataKinds.Website.TYPE_HOMEPAGE;
			case BLOG: return CommonDataKinds.Website.TYPE_BLOG;
			case CUSTOM: return CommonDataKinds.Website.TYPE_CUSTOM;
			default: return CommonDataKinds.Website.TYPE_OTHER;
			}
		}
	}; 

	public enum AddressType implements ContentType{
		/**
		 * Address types map to CommonDataKinds.StructuredPostal codes. OTHER and UNKNOWN both
		 * become TYPE_OTHER.
		 */
		WORK("work"), 
		HOME("home"), 
		OTHER("other"), 
		CUSTOM("custom"), 
		UNKNOWN("unknown");

		private String value;

		AddressType(String s) {
			value = s;
		}

		public String getValue() {
			return value;
		}

		@Override
		public int getResourceId() {
			switch (this) {
			case WORK: return R.string.work;
			case HOME: return R.string.home;
			case CUSTOM: return R.string.custom;
			default: return R.string.other;
			}
		}
		
		public int getType() {
			switch (this) {
			case WORK: return CommonDataKinds.StructuredPostal.TYPE_WORK;
			case HOME: return CommonDataKinds.StructuredPostal.TYPE_HOME;
			case CUSTOM: return CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
			default: return CommonDataKinds.StructuredPostal.TYPE_OTHER;
			}
		}
	}; 

	public enum MiscType implements ContentType{
		/**
		 * MiscType has no ContactsContract type code. COMPANY and JOB reuse the work and home
		 * label resources.
		 */
		COMPANY("company"), 
		JOB("job"), 
		UNKNOWN("unknown");

		private String value;

		MiscType(String s) {
			value = s;
		}

		public String getValue() {
			return value;
		}

		@Override
		public int getResourceId() {
			switch (this) {
			case COMPANY: return R.string.work;
			case JOB: return R.string.home;
			default: return R.string.other;
			}
		}
	}; 

	public interface ContentType {
		/**
		 * Implemented by every enum here, so callers can get a label resource without knowing
		 * which content type they hold.
		 */
		public int getResourceId();
	}

}
