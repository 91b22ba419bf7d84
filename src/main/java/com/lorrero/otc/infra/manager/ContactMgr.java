/*
 * Keeps one in-memory list of contacts that every proxy callback and search result is merged into,
 * so each person is held as a single shared Contact object. It runs local searches (directory plus
 * native address book) and server searches, and reports the merged, sorted results to
 * DirectoryMgrObserver observers. It also tracks favourite add and delete requests by request ID,
 * handles presence updates, and manages the photo directory and the default avatar bitmaps.
 * setProxy must be called before any search or forwarding method, because the proxy fields stay
 * null until then. resolveContact expects to run on the main thread.
 */
package com.lorrero.otc.infra.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Pair;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Avatar;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.ServerLoaded;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.mw_proxy.ContactProxy;
import com.lorrero.otc.infra.mw_proxy.DirectoryProxy;
import com.lorrero.otc.infra.mw_proxy.NativeContactProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.SystemProxy;
import com.lorrero.otc.utils.BitmapCache;
import com.lorrero.otc.utils.StringsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContactMgr extends OtcObservable implements ContactProxy.ContactProxyObserver, DirectoryProxy.DirectoryProxyObserver, NativeContactProxy.NativeContactProxyObserver, SystemProxy.SystemProxyObserver {
    private static final String PHOTO_DIRECTORY_PATH = "OpenTouch/photo";
    private static final long MAX_PHOTO_CACHE_BYTES = 200 * 1024 * 1024; //200MB
    private static final long MAX_PHOTO_AGE_MS = 30L * 24 * 60 * 60 * 1000; //30 days
    /**
     * Six coloured avatars are used for named contacts (numbers 1 to 6). Number 0 is kept for
     * empty or anonymous names, so seven bitmap pairs are loaded in all.
     */
    public final int NUMBER_OF_DEFAULT_COLOR_AVATARS = 6;
    private final String TAG = getClass().getSimpleName();
    private final String photoDirectory;
    private final File photoDirectoryFile;
    private final ArrayList<Contact> contacts;
    private final ArrayList<Contact> favourites;
    private final ArrayList<Contact> searchResults;
    /**
     * Maps each outstanding favourite request ID to the contact it concerns. Entries are removed
     * on success in handleFavouriteResult, or on a create or delete failure in onRequestFailed.
     */
    HashMap<String, Contact> pendingFavouriteRequests;
    /**
     * The native and directory local searches each set their flag on completion. Observers are
     * told about a local search only once both flags are true.
     */
    boolean nativeSearchDone;
    boolean localSearchDone;
    private DirectorySearchType searchType;
    private String query;
    private ContactProxy contactProxy;
    private DirectoryProxy directoryProxy;
    private NativeContactProxy nativeContactProxy;
    private SystemProxy systemProxy;
    /**
     * False while lookups that need a dialing rule were skipped because none was available.
     * onLibNumberingReady then replays those lookups.
     */
    private boolean numberingReady;
    private boolean firstNameBeforeLast;
    private BitmapCache bitmapCache;
    private List<Pair<Bitmap, Bitmap>> defaultBitmaps;
    private int pendingIndex;
    private int requestCounter;

    public ContactMgr() {
        photoDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PHOTO_DIRECTORY_PATH;
        photoDirectoryFile = new File(photoDirectory);
        contacts = new ArrayList<>();
        favourites = new ArrayList<>();
        searchResults = new ArrayList<>();
        localSearchDone = nativeSearchDone = false;
        pendingFavouriteRequests = new HashMap<>();
        numberingReady = true;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance());
        // Only the stored value "1" selects first-name-first. The default "0" and any other value
        // give last-name-first.
        firstNameBeforeLast = "1".equals(sharedPreferences.getString("pref_display_name_choice", "0"));
        OtcApplication.getInstance().getUser_2().setFirstNameBeforeLast(firstNameBeforeLast);
        pendingIndex = -1;

        if (!photoDirectoryFile.exists()) {
            photoDirectoryFile.mkdirs();
            photoDirectoryFile.setReadable(true, true);
            photoDirectoryFile.setWritable(true, true);
        } else {
            File[] filesInDir = photoDirectoryFile.listFiles();
            long totalSize = 0;
            if (filesInDir != null && filesInDir.length > 0) {
                for (int i = 0; i < filesInDir.length; i++) {
                    totalSize += filesInDir[i].length();
                }
                // Cleanup runs only when the directory holds more than 200MB in total, and it then
                // deletes only files older than 30 days. The size is not checked again afterwards,
                // so 250MB of files that are all 10 days old is left untouched.
                if (totalSize > MAX_PHOTO_CACHE_BYTES) {
                    long currentTime = new Date().getTime();
                    for (int i = 0; i < filesInDir.length; i++) {
                        if ((currentTime - filesInDir[i].lastModified()) > MAX_PHOTO_AGE_MS) {
                            filesInDir[i].delete();
                        }
                    }
                }
            }
        }

        bitmapCache = new BitmapCache();
        defaultBitmaps = new ArrayList<>();
        // The loop runs from 0 through 6 inclusive, so the list holds seven pairs. Index i maps to
        // avatar i, which matches the range returned by getDefaultAvatarNumber.
        for(int i = 0; i <= NUMBER_OF_DEFAULT_COLOR_AVATARS; i++) {
            defaultBitmaps.add(getDefaultAvatar(i));
        }
    }

    /**
     * Clears the contact cache and the search results. The favourites list is not cleared here; it
     * is rebuilt from the contacts on the next getFavourites call.
     */
    public void reset(){
        contacts.clear();
        searchResults.clear();

        pendingIndex = -1;
    }

    /**
     * Registers this manager as an observer on all four proxies, so their callbacks arrive in the
     * onXxx methods below. Each proxy must be non-null.
     */
    public void setProxy(ContactProxy contactProxy, DirectoryProxy directoryProxy, NativeContactProxy nativeContactProxy, SystemProxy systemProxy) {
        this.contactProxy = contactProxy;
        this.contactProxy.addObserver(this);

        this.directoryProxy = directoryProxy;
        this.directoryProxy.addObserver(this);

        this.nativeContactProxy = nativeContactProxy;
        this.nativeContactProxy.addObserver(this);

        this.systemProxy = systemProxy;
        this.systemProxy.addObserver(this);
    }

    /**
     * Resets both completion flags, so observers are only notified once both sources of this new
     * search have answered. The query must be non-null. An empty query starts only the native
     * search.
     */
    public void startLocalSearch(String query) {
        nativeSearchDone = false;
        localSearchDone = false;
        searchResults.clear();
        this.query = query;
        if (!query.isEmpty())
            directoryProxy.startLocalSearch(query, generateRequestId());
        nativeContactProxy.searchNativeContactsByName(query);
    }

    /**
     * Starts a directory server search only. The local completion flags are left as they are, and
     * the results arrive in onDirectorySearchManager_SearchComplete.
     */
    public void startServerSearch(String query) {
        searchResults.clear();
        this.query = query;
        directoryProxy.startServerSearch(query, generateRequestId());
    }

    public ArrayList<Contact> getSearchResults() {
        return searchResults;
    }

    public String getQuery() {
        return query;
    }

    public DirectorySearchType getSearchType() {
        return searchType;
    }

    /**
     * The incoming list replaces any earlier results. Each entry first takes the favourite and
     * local flags of its cached counterpart before it is merged into the cache. Duplicates, as
     * judged by equals, are dropped, and the list is sorted before observers are notified.
     */
    @Override
    public void onDirectorySearchManager_SearchComplete(List<Contact> contactList, String requestID) {
        OLog.getLogger().info(TAG, "onDirectorySearchManager_SearchComplete(" + requestID + "): " + describeContacts(contactList));

        searchType = DirectorySearchType.REMOTE;
        searchResults.clear();
        Contact resolvedContact;
        Contact contactInList;
        for (Contact contact : contactList) {
            contactInList = getContact(contact);
            if (contactInList != null) {
                contact.setFavourite(contactInList.isFavourite());
                contact.setLocal(contactInList.isLocal());
            }
            // Returns the cached instance, so observers get the same objects that presence and
            // favourite updates later change.
            resolvedContact = resolveContact(contact);
            if (!searchResults.contains(resolvedContact)) {
                searchResults.add(resolvedContact);
            }
        }
        Collections.sort(searchResults);
        for (OtcObserver observer : getObservers())
            ((DirectoryMgrObserver) observer).onServerSearchComplete(searchResults);
    }

    @Override
    public void onDirectorySearchManager_LocalSearchResult(List<Contact> contactList, String requestID) {
        OLog.getLogger().info(TAG, "onDirectorySearchManager_LocalSearchComplete(" + requestID + "): " + describeContacts(contactList));
        localSearchDone = true;
        processLocalResults(contactList);
    }

    /**
     * Clears the results so that getSearchResults does not return stale data after an oversized
     * search.
     */
    @Override
    public void onDirectorySearchManager_SearchTooManyResults() {
        OLog.getLogger().info(TAG, "onDirectorySearchManager_SearchTooManyResults()");
        searchResults.clear();
        for (OtcObserver observer : getObservers())
            ((DirectoryMgrObserver) observer).onSearchTooManyResults();
    }

    @Override
    public void onDirectorySearchManager_ErrorOccurred() {
        OLog.getLogger().error(TAG, "onDirectorySearchManager_ErrorOccurred()");
        searchResults.clear();
        for (OtcObserver observer : getObservers())
            ((DirectoryMgrObserver) observer).onSearchError();
    }

    /**
     * For an empty pattern, the native results are merged through processLocalResults. For a
     * non-empty pattern they are not merged; observers receive onSearchTooManyResults instead.
     */
    @Override
    public void onNativeContactSearchByNameComplete(List<Contact> nativeSearchResults, String pattern) {
        OLog.getLogger().info(TAG, "onNativeContactSearchComplete : " + describeContacts(nativeSearchResults));

        nativeSearchDone = true;

        if (!pattern.isEmpty()) {
            for (OtcObserver observer : getObservers())
                ((DirectoryMgrObserver) observer).onSearchTooManyResults();
        } else {
            processLocalResults(nativeSearchResults);
        }
    }

    /**
     * Results from both the directory and native sources pile up in searchResults across the two
     * callbacks. Observers are notified only after both have reported. Both flags are then
     * cleared, so a later stray callback cannot send a second notification.
     */
    private void processLocalResults(List<Contact> localSearchResult){
        Contact resolvedContact;

        for (Contact contact : localSearchResult) {
            resolvedContact = resolveContact(contact);
            if (!searchResults.contains(resolvedContact)) {
                searchResults.add(resolvedContact);
            }
        }
        searchType = DirectorySearchType.LOCAL;

        Collections.sort(searchResults);
        OLog.getLogger().verbose(TAG, "local search complete.");
        if (localSearchDone && nativeSearchDone) {
            for (OtcObserver observer : getObservers())
                ((DirectoryMgrObserver) observer).onLocalSearchComplete(searchResults);
            localSearchDone = nativeSearchDone = false;
        }
    }

    /**
     * Merges an incoming contact into the cache and returns the cached instance. If none matches,
     * the incoming object itself is added and returned. A null or empty contact is returned
     * unchanged and never cached. The shared lists are plain ArrayLists used without locking,
     * which is why a call from another thread is logged.
     */
    public Contact resolveContact(Contact contact) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            OLog.getLogger().error(TAG, "resolveContact() method is not call from the UI thread !!!!!");
            if (OtcApplication.getInstance().isInDebugMode()) //crash to inform the developer that it's wrong and to be fixed
                OLog.getLogger().error(TAG, "" + 0 / 0);
        }
        Contact result = contact;
        if ((contact != null) && !contact.isEmpty()) {
            boolean found = false;
            // The loop does not stop at the first match. Every equal cached entry is updated, and
            // the last one becomes the result.
            for (Contact contact1 : contacts) {
                if (contact1.equals(contact)) {
                    found = true;
                    result = contact1;
                    // The native lookup is triggered only when the incoming copy brings a WORK
                    // number or an email the cached one lacks. For example, a cached contact with
                    // only an email, receiving a copy with a WORK number, gets that number (the
                    // first in its list) and a new lookup.
                    if (!contact1.getOtPhoneNumbers().containsKey(Contact.PhoneType.WORK) && contact.getOtPhoneNumbers().containsKey(Contact.PhoneType.WORK)
                            || contact1.getOtEmail().isEmpty() && !contact.getOtEmail().isEmpty()) {
                        if (contact.getOtPhoneNumbers().containsKey(Contact.PhoneType.WORK)) {
                            contact1.addOtPhoneNumber(contact.getOtPhoneNumbers().get(Contact.PhoneType.WORK).get(0), Contact.PhoneType.WORK);
                        }
                        // Without a dialing rule, the lookup is deferred by clearing
                        // numberingReady; onLibNumberingReady replays it later.
                        if(OtcApplication.getInstance().getDialingRule()==null) {
                            numberingReady = false;
                        }else{
                            nativeContactProxy.searchNativeContactByPhoneNumberOrEmail(contact1);
                        }
                    }
                    contact1.update(contact);
                }
            }
            if (!found) {
                // A new contact is cached first and then starts downloading its photo. It gets a
                // native lookup only if it has a WORK number or an email.
                contacts.add(contact);
                contact.downloadPhoto();
                if (contact.getOtPhoneNumbers().containsKey(Contact.PhoneType.WORK) || !contact.getOtEmail().isEmpty()) {
                    if(OtcApplication.getInstance().getDialingRule()==null){
                        numberingReady = false;
                    }else {
                        nativeContactProxy.searchNativeContactByPhoneNumberOrEmail(contact);
                    }
                }
            }
            // Applies the current display-order setting to every resolved contact, including new
            // ones added after setFirstNameBeforeLast ran.
            result.setFirstNameBeforeLast(firstNameBeforeLast);
        }
        return result;
    }

    public List<Contact> resolveContactList(List<Contact> contactList) {
        List<Contact> resolvedList = new ArrayList<>();
        for (Contact contact : contactList) {
            resolvedList.add(resolveContact(contact));
        }
        return resolvedList;
    }

    /**
     * Linear search with a case-insensitive comparison of the main phone number. It returns the
     * first match, or null.
     */
    public Contact getContact(String phoneNumber) {
        for (Contact contact : contacts) {
            if (contact.getPhoneNumber().equalsIgnoreCase(phoneNumber)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Unlike resolveContact, this never adds to the cache. It returns null for null or invalid
     * input, or when no equal contact is cached.
     */
    public Contact getContact(Contact contact) {
        if ((contact == null) || !contact.isValid())
            return null;
        for (Contact contactInList : contacts) {
            if (contact.equals(contactInList)) {
                return contactInList;
            }
        }
        return null;
    }

    /**
     * Returns the live cache list, so callers that change it change the manager's state.
     */
    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    /**
     * Rebuilt from the contact cache on every call, so it always reflects the current favourite
     * flags.
     */
    public ArrayList<Contact> getFavourites() {
        updateFavourites();
        return favourites;
    }

    @Override
    public boolean equals(OtcObserver o) {
        return (this == o);
    }

    /**
     * Resolving first means the reference count is raised on the shared cached instance, not on
     * the callback's copy.
     */
    @Override
    public void onContactAdded(Contact contact) {
        resolveContact(contact).addRef();
    }

    @Override
    public void onContactUpdated(Contact contact, String requestID) {
        // The logged-in user is merged into the application's User object instead of only into the
        // contact cache. Both branches then apply favourite and calendar-presence updates.
        if (contact instanceof User) {
            User user = OtcApplication.getInstance().getUser_2();
            user.update(contact);
            handleFavouriteResult(user, requestID);
            refreshCalendarPresence(user);
        } else {
            resolveContact(contact);
            handleFavouriteResult(contact, requestID);
            refreshCalendarPresence(contact);
        }
    }

    @Override
    public void onPresenceChanged(Contact contact, Presence presence, String requestID) {
        // Falls back to resolveContact so that presence for a contact not yet cached creates the
        // entry before it is set.
        Contact contactToUpdate = getContact(contact);
        if (contactToUpdate == null)
            contactToUpdate = resolveContact(contact);
        contactToUpdate.setInstantPresence(presence);
        contactToUpdate.notifyPresenceChanged();
    }

    @Override
    public void onContactDeleted(Contact contact) {
        if (contacts.contains(contact)) {
            OLog.getLogger().verbose(TAG, "onContactDeleted( " + contact + " )");
            // The reference is dropped on the cached instance, which can be a different object
            // from the argument that equals it, before the entry is removed.
            contacts.get(contacts.indexOf(contact)).removeRef();
            contacts.remove(contact);
        }
    }

    @Override
    public void onFavouriteAdded(Contact contact, String requestID) {
        handleFavouriteResult(contact, requestID);
    }

    @Override
    public void onFavouriteDeleted(Contact contact, String requestID){
        handleFavouriteResult(contact, requestID);
    }

    /**
     * Undoes the favourite flag set for a failed request and clears its pending entry. A failed
     * createFavourite sets it back to false, and a failed deleteFavourite sets it back to true. A
     * pending request that failed on any other API keeps its entry. Failures with no pending
     * contact are logged, and a disconnect label also shows a popup.
     */
    @Override
    public void onRequestFailed(MwError error) {
        Contact contact = pendingFavouriteRequests.get(error.getRequestId());
        String calledApi = error.getCalledApi();
        if (contact != null) {
            if (calledApi.equalsIgnoreCase("createFavourite")) {
                contact.setFavourite(false);
                contact.addToFavouriteFailed();
                pendingFavouriteRequests.remove(error.getRequestId());
            } else if (calledApi.equalsIgnoreCase("deleteFavourite")) {
                contact.setFavourite(true);
                contact.deleteFromFavouriteFailed();
                pendingFavouriteRequests.remove(error.getRequestId());
            }
        } else {
            OLog.getLogger().error(TAG, "onRequestFailed(" + error.toString());
            if("GLOBAL_ACS_DISCONNECT_ERROR".equals(error.getLabelKey()))
                OtcApplication.getInstance().showPopup(OtcApplication.getInstance().getString(R.string.call_failure_timeout_due_to_no_response_from_opentouch));
        }
    }

    /**
     * Copies the favourite flag onto the cached instance, rebuilds the favourites list, and
     * notifies observers. It then clears the request ID. A warning is logged if that ID was not
     * pending, for example when it was already removed after a failure.
     */
    private void handleFavouriteResult(Contact contact, String requestID) {
        if (contact != null) {
            Contact contactToUpdate = resolveContact(contact);
            contactToUpdate.setFavourite(contact.isFavourite());
            updateFavourites();
            notifyFavouritesChanged();
        }
        if ((requestID != null) && !requestID.isEmpty()) {
            if (pendingFavouriteRequests.remove(requestID) == null) {
                OLog.getLogger().warn(TAG, "add/delete favourite : request ID (" + requestID + ") is not valid.");
            }
        }
    }

    /**
     * Observers of the contact are notified only when the calendar label actually changes,
     * compared without regard to case, which avoids redundant presence refreshes.
     */
    private void refreshCalendarPresence(Contact contact) {
        if (contact != null) {
            Contact old = resolveContact(contact);

            String oldCalendarPresence = old.getCalendarPresenceLabel();
            old.setCalendarPresence(contact.getCalendarPresence());
            old.setCalendarPresenceEndDate(contact.getCalendarPresenceEndDate());

            if (!oldCalendarPresence.equalsIgnoreCase(old.getCalendarPresenceLabel())) {
                old.notifyPresenceChanged();
            }
        }
    }

    /**
     * Replays the native lookups deferred while no dialing rule existed. Only non-local contacts
     * with a WORK number or an email are looked up again.
     */
    @Override
    public void onLibNumberingReady(){
        if(!numberingReady) {
            for (Contact cont : contacts) {
                if((!cont.isLocal())&&(cont.getOtPhoneNumbers().containsKey(Contact.PhoneType.WORK) || !cont.getOtEmail().isEmpty())){
                    nativeContactProxy.searchNativeContactByPhoneNumberOrEmail(cont);
                }
            }
        }
        numberingReady = true;
    }

    @Override
    public void onServerLoaded(List<ServerLoaded> serverLoadeds) {
    }

    /**
     * Leaves out the logged-in user by comparing user IDs without regard to case. The contains
     * check keeps out equal duplicates, and the result is sorted.
     */
    private void updateFavourites() {
        favourites.clear();
        for (Contact contact : contacts) {
            if (contact.isFavourite() && !OtcApplication.getInstance().getUser_2().getOtUserid().equalsIgnoreCase(contact.getOtUserid())
                    && !favourites.contains(contact)) {
                favourites.add(contact);
            }
        }
        Collections.sort(favourites);

    }

    /**
     * Builds a log line of first name, last name and phone number per contact, each followed by "
     * - ". An empty list gives "no result".
     */
    private String describeContacts(List<Contact> contactList) {
        String result = "no result";
        if (contactList.size() > 0) {
            result = "";
            for (Contact contact : contactList) {
                result += contact.getFirstName() + " " +
                        contact.getLastName() + " " +
                        contact.getPhoneNumber() + " - ";
            }
        }
        return result;
    }

    public void setPresence(Presence.PresenceStatus presence) {
        contactProxy.setPresence(presence);
    }

    public void setNickName(String nickName) {
        contactProxy.setNickName(nickName);
    }

    public void setMood(String mood) {
        contactProxy.setMood(mood);
    }

    public void setClirMode(boolean enable){
        contactProxy.setClirMode(enable);
    }

    public void setAvatar(Avatar avatar) {
        contactProxy.setAvatar(avatar);
    }

    public void deleteAvatar(List<Avatar> avatarList) {
        contactProxy.deleteAvatar(avatarList);
    }

    /**
     * The contact is stored under the new request ID before the call, so success or failure
     * callbacks can find it again.
     */
    public void addToFavorite(Contact contact) {
        String requestID = generateRequestId();
        pendingFavouriteRequests.put(requestID, contact);
        contactProxy.addToFavorite(contact, requestID);
    }

    public void deleteFromFavorite(Contact contact) {
        String requestID = generateRequestId();
        pendingFavouriteRequests.put(requestID, contact);
        contactProxy.deleteFromFavorite(contact, requestID);
    }

    public void saveToNativeContacts(Contact contact, Activity activity) {
        if (contact.isLocal()) {
            OLog.getLogger().info(TAG, "updateNativeContact" + contact.toLongString());
            nativeContactProxy.updateNativeContact(contact, activity);
        } else {
            OLog.getLogger().info(TAG, "createNativeContact" + contact.toLongString());
            nativeContactProxy.createNativeContact(contact, activity);
        }
    }

    public void searchNativeContactsByPhoneNumberOrEmail(Contact contact) {
        nativeContactProxy.searchNativeContactByPhoneNumberOrEmail(contact);
    }

    private void notifyFavouritesChanged() {
        for (OtcObserver observer : getObservers())
            ((DirectoryMgrObserver) observer).onFavouritesListChanged();
    }

    /**
     * The request ID is the current time in its Time.toString form, followed by a running counter.
     */
    private String generateRequestId() {
        Time now = new Time();
        now.setToNow();
        // The counter tells apart IDs made within the same second. It is never reset.
        return now.toString() + "-" + (requestCounter++);
    }

    /**
     * Updates the cached contacts and the application user only when the value changes. The stored
     * preference is not written here.
     */
    public void setFirstNameBeforeLast(boolean firstNameBeforeLast) {
        if (this.firstNameBeforeLast != firstNameBeforeLast) {
            OLog.getLogger().info(TAG, "setFirstNameBeforeLast(" + firstNameBeforeLast + ")");
            this.firstNameBeforeLast = firstNameBeforeLast;
            for (Contact contact : contacts)
                contact.setFirstNameBeforeLast(firstNameBeforeLast);
            OtcApplication.getInstance().getUser_2().setFirstNameBeforeLast(firstNameBeforeLast);
        }
    }

    /**
     * Uses position modulo 7. A negative position gives a negative remainder, for example -1 % 7 =
     * -1, which matches no case and returns null. Each pair holds the small and the big bitmap.
     */
    public Pair<Bitmap, Bitmap> getDefaultAvatar(int position) {
        Pair<Bitmap, Bitmap> bitmap = null;
        Resources resources = OtcApplication.getInstance().getResources();
        switch (position % 7) {
            case 0:
                bitmap = new Pair<>(BitmapFactory.decodeResource(resources, R.drawable.avatar0), BitmapFactory.decodeResource(resources, R.drawable.big_avatar0));
                break;
            case 1:
                bitmap = new Pair<>(BitmapFactory.decodeResource(resources, R.drawable.avatar1), BitmapFactory.decodeResource(resources, R.drawable.big_avatar1));
                break;
            case 2:
                bitmap = new Pair<>(BitmapFactory.decodeResource(resources, R.drawable.avatar2), BitmapFactory.decodeResource(resources, R.drawable.big_avatar2));
                break;
            case 3:
                bitmap = new Pair<>(BitmapFactory.decodeResource(resources, R.drawable.avatar3), BitmapFactory.decodeResource(resources, R.drawable.big_avatar3));
                break;
            case 4:
                bitmap = new Pair<>(BitmapFactory.decodeResource(resources, R.drawable.avatar4), BitmapFactory.decodeResource(resources, R.drawable.big_avatar4));
                break;
            case 5:
                bitmap = new Pair<>(BitmapFactory.decodeResource(resources, R.drawable.avatar5), BitmapFactory.decodeResource(resources, R.drawable.big_avatar5));
                break;
            case 6:
                bitmap = new Pair<>(BitmapFactory.decodeResource(resources, R.drawable.avatar6), BitmapFactory.decodeResource(resources, R.drawable.big_avatar6));
                break;
        }

        return bitmap;
    }

    public String getPhotoDirectory(){
        return photoDirectory;
    }

    public BitmapCache getBitmapCache(){
        return bitmapCache;
    }

    /**
     * Sums the character codes of the uppercased text, so the result ignores case. The sum is
     * reduced modulo 6 and then 1 is added, giving a value from 1 to 6. For example, "ab" becomes
     * "AB", 65+66=131, 131%6=5, so the result is 6. An empty, blank or exactly anonymous value
     * gives 0.
     */
    public int getDefaultAvatarNumber(String avatarMaterial){
        int pos;
        String anonymous = OtcApplication.getInstance().getString(R.string.anonymous);
        if(StringsUtil.isNullOrEmptyOrSpaces(avatarMaterial)
                || avatarMaterial.equals(anonymous)){
            pos = 0;
        }else {
            pos = 0;
            avatarMaterial = avatarMaterial.toUpperCase();
            for(int i=0;i<avatarMaterial.length();i++){
                pos += avatarMaterial.charAt(i);
            }

            pos = (pos % NUMBER_OF_DEFAULT_COLOR_AVATARS) + 1;
        }

        return pos;
    }

    /**
     * Any index outside the loaded list falls back to pair 0 instead of throwing.
     */
    public Pair<Bitmap,Bitmap> getDefaultBitmap(int pos){
        if((pos < 0) || (defaultBitmaps.size()<=pos)){
            pos = 0;
        }
        return defaultBitmaps.get(pos);
    }

    /**
     * Only non-favourites are queried; favourites are not requested here.
     */
    public void getCollaborationPresence(Contact contact){
        if(!contact.isFavourite()) {
            contactProxy.getCollaborationPresence(contact, generateRequestId());
        }
    }

    /**
     * Iterates from the end, so remove(i) never shifts an entry that has not been checked yet. Any
     * photo file referenced by the removed contact is deleted with it.
     */
    public void removeUnusedContact(){
        for(int i=contacts.size()-1;i>=0;i--){
            if(contacts.get(i).isNotUsed()){
                Contact cont = contacts.get(i);
                if(cont.getOtImgSrc()!=null && !cont.getOtImgSrc().isEmpty()){
                    File f = new File(cont.getOtImgSrc());
                    if(f.exists()){
                        f.delete();
                    }
                }
                OLog.getLogger().info(TAG, "Removing unused contact: "+cont.toString());
                contacts.remove(i);
            }
        }
    }

    /**
     * Every observer added to this manager is cast to this interface when notified. Registering
     * any other kind of observer would throw a ClassCastException.
     */
    public interface DirectoryMgrObserver extends OtcObserver {
        void onLocalSearchComplete(ArrayList<Contact> searchResults);

        void onServerSearchComplete(ArrayList<Contact> searchResults);

        void onFavouritesListChanged();

        void onSearchTooManyResults();

        void onSearchError();
    }

    /**
     * LOCAL is set when directory or native results are merged, and REMOTE when a server search
     * completes.
     */
    public enum DirectorySearchType {
        LOCAL,
        REMOTE
    }
}
