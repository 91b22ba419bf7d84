/*
 * Connects the app's Contact model to the Android contacts provider. It searches device contacts
 * by name, phone number or email on background AsyncTasks, and it writes contacts by opening the
 * system insert screen or an edit dialog. Each search goes through queryContacts, which first
 * reads the lookup key, display name and photo URIs of the matching contacts. It then runs one
 * entity query per hit and fills a new local Contact row by row, according to each row's MIME
 * type. Name searches report to registered observers, while number and email searches merge their
 * match straight into the Contact they were given; nameSearchTask holds the one name search that
 * may still be running.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.provider.MediaStore;
import android.util.Pair;

import com.cyrero.common.numbering.AlcNumberingRules;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.dialer.OutgoingCallDialpadFragment;
import com.lorrero.otc.gui.native_contact.UpdateNativeContactFragment;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Contact.AddressType;
import com.lorrero.otc.infra.data_model.Contact.EmailType;
import com.lorrero.otc.infra.data_model.Contact.ImType;
import com.lorrero.otc.infra.data_model.Contact.PhoneType;
import com.lorrero.otc.infra.data_model.Contact.WebType;
import com.lorrero.otc.utils.BitmapUtils;
import com.lorrero.otc.utils.MultiMap;
import com.lorrero.otc.utils.StringsUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NativeContactProxy extends OtcObservable {
	
	/**
	 * Log tag taken from the runtime class's simple name, so a subclass would log under its own
	 * name.
	 */
	private final String				TAG						        = this.getClass().getSimpleName();

	/**
	 * Limit on the rows of the first query: a count at or above it returns an empty list with the
	 * "Too Many Result" message and decodes nothing. For example, 100 hits give nothing back,
	 * while 99 hits are all decoded.
	 */
	private static final int			MAX_RESULTS				        = 100;

	/**
	 * Last name search started, kept so that a newer search can cancel it while it is pending or
	 * running.
	 */
	private NameSearchTask				nameSearchTask;

	/**
	 * Gives the ContentResolver used by every provider query and by getPhoto.
	 */
	private final Context				context;

	/**
	 * Aliases for provider column names, used both in the first query's projection and in
	 * getStringColumn lookups on the entity rows.
	 */
	private final String				MIME_TYPE				        = Data.MIMETYPE;
	private final String				DISPLAY_NAME			        = Contacts.DISPLAY_NAME;
	private final String				LOOKUP_KEY				        = Contacts.LOOKUP_KEY;
	private final String				PHOTO_THUMBNAIL_URI		        = Contacts.PHOTO_THUMBNAIL_URI;
	private final String				PHOTO_URI				        = Contacts.PHOTO_URI;
	private final String				PHOTO_ID				        = Contacts.PHOTO_ID;

	// EMAILs
	private final String				MIME_TYPE_EMAIL			        = Email.CONTENT_ITEM_TYPE;
	private final String				EMAIL_TYPE				        = Email.TYPE;
	/**
	 * Generic first data column; the email branch reads addresses from it, and the phone branch
	 * reads the raw number from it as well.
	 */
	private final String				VALUE_COLUMN			        = Data.DATA1;
	private final int					EMAIL_TYPE_WORK			        = Email.TYPE_WORK;
	private final int					EMAIL_TYPE_MOBILE		        = Email.TYPE_MOBILE;
	private final int					EMAIL_TYPE_OTHER		        = Email.TYPE_OTHER;
	private final int					EMAIL_TYPE_CUSTOM		        = Email.TYPE_CUSTOM;
	private final int					EMAIL_TYPE_HOME			        = Email.TYPE_HOME;

	// NAME
	private final String				MIME_TYPE_NAME			        = StructuredName.CONTENT_ITEM_TYPE;
	private final String				FAMILY_NAME				        = StructuredName.FAMILY_NAME;
	private final String				GIVEN_NAME				        = StructuredName.GIVEN_NAME;
	private final String				MIDDLE_NAME				        = StructuredName.MIDDLE_NAME;

	// NICKNAME
	private final String				MIME_TYPE_NICKNAME		        = Nickname.CONTENT_ITEM_TYPE;
	private final String				NICKNAME_VALUE_COLUMN	        = Nickname.NAME;

	// ORGANISATION
	private final String				MIME_TYPE_ORGANIZATION	        = Organization.CONTENT_ITEM_TYPE;
	private final String				COMPANY			                = Organization.COMPANY;
	private final String				JOB_TITLE				        = Organization.TITLE;

	// IMs
	private final String				MIME_TYPE_IM			        = Im.CONTENT_ITEM_TYPE;
	private final String				IM_VALUE_COLUMN			        = Data.DATA1;
	private final String				IM_TYPE_COLUMN			        = Im.TYPE;
	private final int					IM_TYPE_WORK			        = Im.TYPE_WORK;

	// PHONE NUMBERs
	private final String				MIME_TYPE_PHONE			        = Phone.CONTENT_ITEM_TYPE;
	private final String				PHONE_VALUE_COLUMN		        = Phone.NUMBER;
	private final String				PHONE_TYPE				        = Phone.TYPE;
	private final int					PHONE_TYPE_WORK			        = Phone.TYPE_WORK;
	private final int					PHONE_TYPE_HOME			        = Phone.TYPE_HOME;
	private final int					PHONE_TYPE_FAX_WORK		        = Phone.TYPE_FAX_WORK;
	private final int					PHONE_TYPE_FAX_HOME		        = Phone.TYPE_FAX_HOME;
	private final int					PHONE_TYPE_MOBILE		        = Phone.TYPE_MOBILE;
	private final int					PHONE_TYPE_WORK_MOBILE	        = Phone.TYPE_WORK_MOBILE;
	private final int					PHONE_TYPE_MAIN			        = Phone.TYPE_MAIN;
	private final int					PHONE_TYPE_COMPANY_MAIN	        = Phone.TYPE_COMPANY_MAIN;
	private final int					PHONE_TYPE_CUSTOM		        = Phone.TYPE_CUSTOM;
	private final int					PHONE_TYPE_OTHER		        = Phone.TYPE_OTHER;

	// ADDRESSES
	private final String				MIME_TYPE_POSTAL_ADDRESS	    = StructuredPostal.CONTENT_ITEM_TYPE;
	private final String				ADDRESS_TYPE_COLUMN		    = StructuredPostal.TYPE;
	private final int					ADDRESS_TYPE_WORK		        = StructuredPostal.TYPE_WORK;
	private final int					ADDRESS_TYPE_HOME		        = StructuredPostal.TYPE_HOME;
	private final int					ADDRESS_TYPE_CUSTOM		        = StructuredPostal.TYPE_CUSTOM;
	private final int					ADDRESS_TYPE_OTHER		        = StructuredPostal.TYPE_OTHER;
	private final String				ADDRESS	= StructuredPostal.FORMATTED_ADDRESS;

	// WEBSITES
	private final String				MIME_TYPE_WEBSITE 			    = Website.CONTENT_ITEM_TYPE;
	private final String				WEBSITE_VALUE_COLUMN 		    = Website.DATA;
	private final String				WEBSITE_TYPE_COLUMN 		    = Website.TYPE;

	private final int					WEBSITE_TYPE_WORK     		    = Website.TYPE_WORK;
	private final int					WEBSITE_TYPE_HOME            	= Website.TYPE_HOME;
	private final int                   WEBSITE_TYPE_HOMEPAGE           = Website.TYPE_HOMEPAGE;
	private final int                   WEBSITE_TYPE_BLOG               = Website.TYPE_BLOG;
	private final int                   WEBSITE_TYPE_CUSTOM           	= Website.TYPE_CUSTOM;
	private final int                   WEBSITE_TYPE_OTHER           	= Website.TYPE_OTHER;
	
	// PICTURE
	private final String				MIME_TYPE_PHOTO = Photo.CONTENT_ITEM_TYPE;
	private final String				PHOTO = Photo.PHOTO;
	
	public NativeContactProxy(Context context) {
		this.context = context;
	}

	/**
	 * Text that is null or empty only cancels the previous search: no new task starts and
	 * observers get no callback. Because the old task is cancelled first, a stale result from an
	 * earlier search cannot reach observers through onPostExecute after a newer search has begun.
	 */
	public void searchNativeContactsByName(String searchText) {
		if (nameSearchTask != null && nameSearchTask.getStatus() != Status.FINISHED) {
			nameSearchTask.cancel(true);
		}
		
		if (searchText != null && !searchText.isEmpty()) {
			nameSearchTask = new NameSearchTask();
			nameSearchTask.execute(searchText);
		}
	}

	/**
	 * Runs only when the contact has a company number; the match is merged into this same contact
	 * by PhoneNumberSearchTask.onPostExecute instead of going to observers.
	 */
	public void searchNativeContactsByPhoneNumber(Contact contact) {
		String canonicalPhoneNumber = contact.getCompanyNumber();
		if (!StringsUtil.isNullOrEmpty(canonicalPhoneNumber)) {
			OLog.getLogger().verbose(TAG,"searchNativeContactsByPhoneNumber(" + contact.getDisplayName() + ")");
			new PhoneNumberSearchTask().execute(contact);
		}
	}

	/**
	 * Starts when at least one of the company number and the email is set; NumberOrEmailSearchTask
	 * then chooses which lookups to run and in what order.
	 */
	public void searchNativeContactByPhoneNumberOrEmail(Contact contact) {
		String canonicalPhoneNumber = contact.getCompanyNumber();
		String email = contact.getOtEmail();
		if (!StringsUtil.isNullOrEmpty(canonicalPhoneNumber) || !StringsUtil.isNullOrEmpty(email)) {
			OLog.getLogger().verbose(TAG,"searchNativeContactsByPhoneNumberOrEmail(" + contact.getDisplayName() + ")");
			new NumberOrEmailSearchTask().execute(contact);
		}
	}

	/**
	 * queryby email
	 */
	private List<Contact> queryByEmail(String email) {
		// Runs on the task's background thread. Null or empty input gives an empty list without a
		// query.
		OLog.getLogger().verbose(TAG,"searchContactByEmail(" + email + ") : START.");
		List<Contact> result = new ArrayList<Contact>();

		if (email != null && !email.isEmpty()) {
			String selection = Email.ADDRESS + " LIKE ? ";
			selection = "((" + selection + " ) AND ( " + MIME_TYPE + " = ? ))";

			// The trailing % makes this a prefix match: "ann" matches any email address that
			// starts with "ann". The second argument limits rows to email data rows. The
			// queryContacts message is dropped, so the too-many case also yields an empty list.
			String[] selectionArgs = {email + "%", String.valueOf(Email.CONTENT_ITEM_TYPE)};
			
			Pair<String, List<Contact>> pair = queryContacts(Data.CONTENT_URI, selection, selectionArgs, null);
			OLog.getLogger().verbose(TAG,"searchContactByEmail(" + email + ") : END.");
			result = pair.second;
		}

		return result;
	}

	/**
	 * queryby number
	 */
	private List<Contact> queryByPhoneNumber(String canonicalNumber) {
		// Null or empty input gives an empty list without a query; otherwise the provider's
		// PhoneLookup filter does the matching on the number as given.
		OLog.getLogger().verbose(TAG,"searchContactByPhoneNumber(" + canonicalNumber + ") : START.");
		List<Contact> result = new ArrayList<Contact>();
		
		if (canonicalNumber != null && !canonicalNumber.isEmpty()) {
			// Uri.encode keeps characters such as + or # inside the single appended path segment
			// instead of letting them act as URI syntax.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(canonicalNumber));
			Pair<String, List<Contact>> pair = queryContacts(uri, null, null, null);
			
			if (!pair.second.isEmpty()) {
				// When there are hits and a dialing rule is set, the canonical form is computed
				// and only logged; any exception from the numbering library is ignored, and the
				// returned list is the same either way.
				if (OtcApplication.getInstance().getDialingRule() != null) {
					try {
						String canon = AlcNumberingRules.getInstance().makeCanonicalNumber(
								OtcApplication.getInstance().getDialingRule(), canonicalNumber, null, false);
						OLog.getLogger().verbose(TAG, "searchContactByPhoneNumber( canon = " + canon + ") : START.");
					}
					catch (Exception e) {
					}
				}
			}
			OLog.getLogger().verbose(TAG,"searchContactByPhoneNumber(" + canonicalNumber + ") : END.");

			result = pair.second;
		}

		return result;
	}

	/**
	 * queryby name
	 */
	private Pair<String, List<Contact>> queryByName(String searchText) {
		// Splits on runs of spaces, so "ann   lee" gives two words. A leading space gives an empty
		// first word: " ann" becomes ["", "ann"] and takes the two-word path, where the first
		// pattern is just "%".
		OLog.getLogger().verbose(TAG,"searchContactsByName(" + searchText + ") : START.");
		
		// records that match the request
		ArrayList<Contact> result = new ArrayList<Contact>();

		// parse the name :
		// 1 [word]
		// 2 [word1] [word2]
		// 3 [firstname_word1]...[firstname_wordN] [lastname_word1]... [lastname_wordN] .... --> not managed
		String[] words = searchText.split("[ ]+");
		if (words.length == 1) {
			// single word
			String selection;
			String[] selectionArgs;
			// matches() must cover the whole string, so only a single digit such as "7" takes this
			// family-name-only branch; "42" or "ann" uses the three-column match below.
			if (words[0].matches("[0-9]")) {
				selection = FAMILY_NAME + " LIKE ? ";
				selection = "((" + selection + " ) AND ( " + MIME_TYPE + " = ? ))";
				selectionArgs = new String[] { words[0] + "%", String.valueOf(StructuredName.CONTENT_ITEM_TYPE) };
			} else {
				selection = FAMILY_NAME + " LIKE ? " + " OR " + MIDDLE_NAME
						+ " LIKE ? OR " + GIVEN_NAME + " LIKE ? ";
				selection = "((" + selection + " ) AND ( " + MIME_TYPE + " = ? ))";
				// The same prefix pattern is bound to family, middle and given name, so "lee"
				// matches a contact whose family, middle or given name starts with "lee". The
				// fourth argument limits rows to structured-name rows.
				selectionArgs = new String[] { words[0] + "%", words[0] + "%", words[0] + "%",
						String.valueOf(StructuredName.CONTENT_ITEM_TYPE) };
			}
			Pair<String, List<Contact>> pair = queryContacts(Data.CONTENT_URI, selection, selectionArgs, FAMILY_NAME + " ASC");
			OLog.getLogger().verbose(TAG,"searchContactsByName(" + searchText + ") : END.");
			return pair;
		} else if (words.length == 2) { 
			// first + last name or portion of name
			String part1 = FAMILY_NAME + " LIKE ? ";
			String part2 = GIVEN_NAME + " LIKE ? ";
			// Arguments bind in order: the first clause tests family LIKE word0% AND given LIKE
			// word1%, and the second tests family LIKE word1% AND given LIKE word0%. So "ann lee"
			// finds Ann Lee whichever word is the family name.
			String selection = "((( " + part1 + ") AND ( " + part2 + "))" + " OR " + "(( " + part1 + " )"
					+ " AND ( " + part2 + " )))";
			selection = "((" + selection + " ) AND ( " + MIME_TYPE + " = ? ))";
			String[] selectionArgs = new String[] { words[0] + "%", words[1] + "%", words[1] + "%", words[0] + "%",
					String.valueOf(StructuredName.CONTENT_ITEM_TYPE) };
			Pair<String, List<Contact>> pair = queryContacts(Data.CONTENT_URI, selection, selectionArgs, FAMILY_NAME + " ASC");
			OLog.getLogger().verbose(TAG,"searchContactsByName(" + searchText + ") : END.");
			return pair;
		}

		// more than two words: not managed
		return new Pair<String, List<Contact>>("", result);
	}

	/**
	 * UPDATE NATIVE CONTACT
	 */
	public void updateNativeContact(Contact c, Activity activity) {
		
		// check if contact exist
		if (c.isLocal()) {
			// Only contacts flagged local open the dialog. The fragment manager comes from the
			// activity that OtcApplication reports as on screen, and setRetainInstance keeps the
			// dialog fragment across configuration changes.
			FragmentManager fm = OtcApplication.getOnScreenDisplayStateContext().getActivity().getFragmentManager();
			UpdateNativeContactFragment dialogDtmf = new UpdateNativeContactFragment();
			dialogDtmf.setContact(c);
			dialogDtmf.setRetainInstance(true);
			dialogDtmf.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
			dialogDtmf.show(fm, OutgoingCallDialpadFragment.class.toString());

		}

	}

	/**
	 * CREATE NATIVE CONTACT
	 */
	public void createNativeContact(Contact c, Activity activity) {
		// CREATE contact
		Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);

		// Each entry becomes one data row of the new contact, passed to the insert screen through
		// Intents.Insert.DATA.
		ArrayList<ContentValues> contactData = new ArrayList<ContentValues>();

		// contact information
		intent.putExtra(Intents.Insert.NAME, c.getFirstName() + " " + c.getLastName());

		// company name
		ContentValues orgRow = new ContentValues();
		// Company and job title go in as two separate Organization rows, each holding only its own
		// column.
		orgRow.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		orgRow.put(Organization.COMPANY, c.getCompanyName());
		contactData.add(orgRow);

		// job title
		ContentValues jobRow = new ContentValues();
		jobRow.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		jobRow.put(Organization.TITLE, c.getJobTitle());
		contactData.add(jobRow);

		// emails
		for (EmailType key : c.getEmailAddresses().keySet()) {
			// One email row per value under each type key; key.getType() supplies the provider
			// type code, so a key with two addresses adds two rows.
			for (String value : c.getEmailAddresses().get(key)) {
				ContentValues emailRow = new ContentValues();
				emailRow.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				emailRow.put(Email.TYPE, key.getType());
				emailRow.put(Email.ADDRESS, value);
				contactData.add(emailRow);
			}
		}

		// instant messaging
		for (ImType key : c.getImAddresses().keySet()) {
			// Instant-messaging rows follow the same pattern, storing the address in Im.DATA with
			// the key's type code.
			for (String value : c.getImAddresses().get(key)) {
				ContentValues imRow = new ContentValues();
				imRow.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				imRow.put(Im.TYPE, key.getType());
				imRow.put(Im.DATA, value);
				contactData.add(imRow);
			}
		}

		// phone
		for (PhoneType key : c.getPhoneNumbers().keySet()) {
			// Phone rows store the number as held in the Contact, one row per value under each
			// type.
			for (String value : c.getPhoneNumbers().get(key)) {
				ContentValues phoneRow = new ContentValues();
				phoneRow.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				phoneRow.put(Phone.TYPE, key.getType());
				phoneRow.put(Phone.NUMBER, value);
				contactData.add(phoneRow);
			}
		}
		
		// websites
		for (WebType key : c.getNativeWebSites().keySet()) {
			// Website rows store the URL in Website.DATA with the key's type code.
			for (String value : c.getNativeWebSites().get(key)) {
				ContentValues websiteRow = new ContentValues();
				websiteRow.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				websiteRow.put(Website.TYPE, key.getType());
				websiteRow.put(Website.DATA, value);
				contactData.add(websiteRow);
			}
		}
		
		// photo
		byte[] bytes = null;
		// A big photo is compressed to JPEG at quality 100 into a byte array. The photo row is
		// added even when there is no photo; its PHOTO value is then null.
		Bitmap photo = c.getBigPhoto();
		if(photo != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			bytes = stream.toByteArray();
		}
		ContentValues photoRow = new ContentValues();
		photoRow.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photoRow.put(Photo.PHOTO, bytes);
		contactData.add(photoRow);
		
		// home addresses
		for (AddressType key : c.getPostalAddresses().keySet()) {
			// One structured-postal row per address, stored as a formatted address with the key's
			// type code.
			for (String value : c.getPostalAddresses().get(key)) {
				ContentValues addressRow = new ContentValues();
				addressRow.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				addressRow.put(StructuredPostal.TYPE, key.getType());
				addressRow.put(StructuredPostal.FORMATTED_ADDRESS, value);
				contactData.add(addressRow);
			}
		}
		
		intent.putParcelableArrayListExtra(Intents.Insert.DATA, contactData);
		// the result is delivered to the activity's onActivityResult
		if (activity != null) {
			// The insert screen runs in the given activity, which receives the outcome under
			// request code 23.
			activity.startActivityForResult(intent, 23);
		} else {
			// Without an activity, the intent is built but never started, and only an info line is
			// logged.
			OLog.getLogger().info(TAG,"No activity to create local contact");
		}
	}

	/*
	 * DECODE CONTACT
	 */
	private Pair<String, List<Contact>> queryContacts(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
		// Called from the background tasks, so both cursor queries and the photo decoding stay off
		// the UI thread. Returns a pair of a message and a list; the message is empty unless the
		// result cap was hit.
		List<Contact> results = new ArrayList<>();
		String resultMessage = "";
		// The first query needs only these columns: the lookup key drives the per-contact entity
		// query, and the photo URIs fill the picture fields.
		String[] projection = new String[] { LOOKUP_KEY, DISPLAY_NAME, PHOTO_URI, PHOTO_THUMBNAIL_URI };
		
		Cursor cursorContacts = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if (cursorContacts != null) {
			try {
			// The count is checked before any row is read, so a capped search costs no entity
			// queries.
			if (cursorContacts.getCount() >= MAX_RESULTS) {
				resultMessage = "Too Many Result";
				cursorContacts.close();
			}
			else {
				while (cursorContacts.moveToNext()) {
					OLog.getLogger().verbose(TAG,getStringColumn(cursorContacts, Contacts.DISPLAY_NAME));

					// Each contact row from the first query produces one new Contact flagged
					// local; its fields come only from provider data.
					Contact current = new Contact();
					current.setLocal(true);
					// lookup key
					current.setNativeLookupKey(getStringColumn(cursorContacts, LOOKUP_KEY));
					// thumbnail uri
					if (getStringColumn(cursorContacts, PHOTO_THUMBNAIL_URI) != null) {
						// The thumbnail is decoded through getPhoto and scaled to the app's small
						// size in pixels; both its URI and its bitmap are stored on the contact.
						Uri thumbnailUri = Uri.parse(getStringColumn(cursorContacts, PHOTO_THUMBNAIL_URI));
						Bitmap thumbnail = getPhoto(thumbnailUri);
						current.setNativeThumbnailUri(thumbnailUri.toString());
						current.setNativeThumbnail(ThumbnailUtils.extractThumbnail(thumbnail,
								BitmapUtils.convertDipToPixels(BitmapUtils.smallWidthDp),
								BitmapUtils.convertDipToPixels(BitmapUtils.smallHeightDp)));
					}
					// big photo uri
					if (getStringColumn(cursorContacts, PHOTO_URI) != null) {
						// Only the URI of the large photo is kept; the bitmap is not loaded here.
						current.setNativeBigPhotoUri(Uri.parse(getStringColumn(cursorContacts, PHOTO_URI)).toString());
					}
					
					// extract details for each contacts
					Uri.Builder builder = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, current.getNativeLookupKey()).buildUpon();
					builder.appendPath(ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
					Uri entityUri = builder.build();
					// select all properties
					String[] mProjection = new String[] {};
					// Runs the query
					Cursor cursorData = context.getContentResolver().query(entityUri, mProjection, null, null, ContactsContract.Contacts.Entity.RAW_CONTACT_ID
							+ " ASC");
					// A raw contact without data rows gives a row with no MIME type, which is
					// skipped. The checks below compare the MIME type against each supported kind.
					// Rows of any other kind are skipped.
					try {
					// The MIME type index is looked up once per entity cursor and reused for each
					// of its rows.
					int mimeTypeIdx = cursorData.getColumnIndex(ContactsContract.Contacts.Entity.MIMETYPE);
					while (cursorData.moveToNext()) {

						// extract data by type
						String mimeType = cursorData.getString(mimeTypeIdx);
						if (mimeType == null) {
							continue;
						}

						// email
						if (mimeType.equalsIgnoreCase(MIME_TYPE_EMAIL)) {
							// The UNKNOWN start value is always replaced: types not listed,
							// including TYPE_OTHER, fall into the final else and become OTHER.
							EmailType emailType = EmailType.UNKNOWN;
							int type = getIntColumn(cursorData, EMAIL_TYPE);

							if (type == EMAIL_TYPE_WORK) {
								emailType = EmailType.WORK;
							} else if (type == EMAIL_TYPE_MOBILE) {
								emailType = EmailType.MOBILE;
							} else if (type == EMAIL_TYPE_HOME) {
								emailType = EmailType.HOME;
							} else if (type == EMAIL_TYPE_CUSTOM) { // custom type
								emailType = EmailType.CUSTOM;
							} else { // other and default
								emailType = EmailType.OTHER;
							}
							current.addNativeEmailAddress(getStringColumn(cursorData, VALUE_COLUMN), emailType);
							
						}
						// IM
						if (mimeType.equalsIgnoreCase(MIME_TYPE_IM)) {
							// Only work IM addresses are kept; rows of any other IM type are read
							// and dropped.
							int type = getIntColumn(cursorData, IM_TYPE_COLUMN);
							if (type == IM_TYPE_WORK) {
								current.addNativeImAddress(getStringColumn(cursorData, IM_VALUE_COLUMN), ImType.WORK);
							}
						}
						// website
						if (mimeType.equalsIgnoreCase(MIME_TYPE_WEBSITE)) {
							// Website types map the same way as emails: WORK, HOME, HOMEPAGE, BLOG
							// and CUSTOM map directly, and any other code becomes OTHER.
							WebType webType = WebType.UNKNOWN;
							int type = getIntColumn(cursorData, WEBSITE_TYPE_COLUMN);
	
							if (type == WEBSITE_TYPE_WORK) {
								webType = WebType.WORK;
							} else if (type == WEBSITE_TYPE_HOME) {
								webType = WebType.HOME;
							} else if (type == WEBSITE_TYPE_HOMEPAGE) {
								webType = WebType.HOMEPAGE;
							} else if (type == WEBSITE_TYPE_BLOG) {
								webType = WebType.BLOG;
							} else if (type == WEBSITE_TYPE_CUSTOM) { // custom type
								webType = WebType.CUSTOM;
							} else { // other and default
								webType = WebType.OTHER;
							}
							current.addNativeWebSites(getStringColumn(cursorData, WEBSITE_VALUE_COLUMN), webType);
						}
						
						// name
						if (mimeType.equalsIgnoreCase(MIME_TYPE_NAME)) {
							// The family name is set only when present; each further name row, for
							// example from a second raw contact, calls the setters again.
							if (getStringColumn(cursorData, FAMILY_NAME) != null) {
								current.setNativeLastName(getStringColumn(cursorData, FAMILY_NAME));
							}
							// The middle name is appended after a space: given "Ann" and middle
							// "Marie" give "Ann Marie", and a middle name alone gives " Marie".
							// With neither present, the first name is set to the empty string.
							String firstName = "";
							if (getStringColumn(cursorData, GIVEN_NAME) != null) {
								firstName = getStringColumn(cursorData, GIVEN_NAME);
							}
							if (getStringColumn(cursorData, MIDDLE_NAME) != null) {
								firstName = firstName + " " + getStringColumn(cursorData, MIDDLE_NAME);
							}
							current.setNativeFirstName(firstName);
						}
						// nickname
						if (mimeType.equalsIgnoreCase(MIME_TYPE_NICKNAME)) {
							// The nickname is set only when the column holds a value.
							if (getStringColumn(cursorData, NICKNAME_VALUE_COLUMN) != null) {
								current.setNativeNickname(getStringColumn(cursorData, NICKNAME_VALUE_COLUMN));
							}
						}

						// organization
						if (mimeType.equalsIgnoreCase(MIME_TYPE_ORGANIZATION)) {
							// Job title and company come from the same organization row; each one
							// is set only when present.
							if (getStringColumn(cursorData, JOB_TITLE) != null) {
								current.setNativeJobTitle(getStringColumn(cursorData, JOB_TITLE));
							}
							if (getStringColumn(cursorData, COMPANY) != null) {
								current.setNativeCompanyName(getStringColumn(cursorData, COMPANY));
							}
						}

						// Post address
	                    if (mimeType.equalsIgnoreCase(MIME_TYPE_POSTAL_ADDRESS)) {
	                        AddressType addressType = AddressType.UNKNOWN;
	                        // Postal type codes map to WORK, HOME or CUSTOM, and anything else to
	                        // OTHER; the stored value is the formatted address column.
	                        int type = getIntColumn(cursorData, ADDRESS_TYPE_COLUMN);

	                        if (type == ADDRESS_TYPE_WORK) {
	                            addressType = AddressType.WORK;
	                        } else if (type == ADDRESS_TYPE_HOME) {
	                            addressType = AddressType.HOME;
	                        } else if (type == ADDRESS_TYPE_CUSTOM) {
	                            // custom type
	                            addressType = AddressType.CUSTOM;
	                        } else { // other and default
	                            addressType = AddressType.OTHER;
	                        }
	                        current.addNativePostalAddress(getStringColumn(cursorData, ADDRESS), addressType);
	                    }
	                    
						// phone number
						if (mimeType.equalsIgnoreCase(MIME_TYPE_PHONE)) {
							PhoneType phoneType = PhoneType.UNKNOWN;
							int type = getIntColumn(cursorData, PHONE_TYPE);
							// Codes are tested in this order, so a company-main number maps to
							// COMPANY_MAIN at the first test; codes not listed, including
							// TYPE_OTHER, end as OTHER.
							if (type == PHONE_TYPE_COMPANY_MAIN) {
								phoneType = PhoneType.COMPANY_MAIN;
							} else if (type == PHONE_TYPE_WORK) {
								phoneType = PhoneType.WORK;
							} else if (type == PHONE_TYPE_HOME) {
								phoneType = PhoneType.HOME;
							} else if (type == PHONE_TYPE_MOBILE) {
								phoneType = PhoneType.MOBILE;
							} else if (type == PHONE_TYPE_FAX_WORK) {
								phoneType = PhoneType.FAX_WORK;
							} else if (type == PHONE_TYPE_FAX_HOME) {
								phoneType = PhoneType.FAX_HOME;
							} else if (type == PHONE_TYPE_WORK_MOBILE) {
								phoneType = PhoneType.WORK_MOBILE;
							} else if (type == PHONE_TYPE_MAIN) {
								phoneType = PhoneType.MAIN;
							} else if (type == PHONE_TYPE_COMPANY_MAIN) {
								phoneType = PhoneType.COMPANY_MAIN;
							} else if (type == PHONE_TYPE_CUSTOM) { // custom
									                                // type
								phoneType = PhoneType.CUSTOM;
							} else { // other and default
								phoneType = PhoneType.OTHER;
							}

                            String canonicalNumber;
                            // The stored number is the canonical form when a dialing rule exists.
                            // If the numbering library throws, or no rule is set, the raw provider
                            // value is kept instead, and the second case also logs an error.
                            if (OtcApplication.getInstance().getDialingRule() != null) {
                                try {
                                    // normalize the stored phone number to its canonical form
                                    canonicalNumber = AlcNumberingRules.getInstance().makeCanonicalNumber(
                                            OtcApplication.getInstance().getDialingRule(), getStringColumn(cursorData, VALUE_COLUMN),
                                            null, false);
                                } catch (Exception e) {
                                    canonicalNumber = getStringColumn(cursorData, VALUE_COLUMN);
                                }
                            } else {
                                OLog.getLogger().error(TAG, "numbering lib is not initialized !!!");
                                canonicalNumber = getStringColumn(cursorData, VALUE_COLUMN);
                            }
                            OLog.getLogger().verbose(TAG," canonical  :" +canonicalNumber);

                            current.addNativePhoneNumber(canonicalNumber, phoneType);
						}
					} // while for each detail
					} finally {
						cursorData.close();
					}
					// The contact is added only after all of its entity rows are read and the
					// detail cursor is closed.
					results.add(current);
				}// while for each contact
			}
			} finally {
				cursorContacts.close();
			}
		}

		// A null cursor from the resolver gives an empty message and an empty list, the same as a
		// search with no hits.
		return new Pair<String, List<Contact>>(resultMessage, results);
	}

	/**
	 * Returns null when the image cannot be found or read; the warning is logged and the stack
	 * trace printed. queryContacts passes that null on to ThumbnailUtils.extractThumbnail.
	 */
	public Bitmap getPhoto(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			OLog.getLogger().warn(TAG,e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			OLog.getLogger().warn(TAG,e.toString());
			e.printStackTrace();
		}
		return bitmap;
	}

	/*
	 * UTILS
	 */

	private String getStringColumn(Cursor cursor, String columnName) {
		// The column index is looked up on every call, so the column must exist in the cursor that
		// is passed in.
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

	private int getIntColumn(Cursor cursor, String columnName) {
		// Same lookup as getStringColumn, reading the value as an int; the type branches compare
		// it against the provider's type codes.
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}

	/**
	 * TASKS
	 */
	private class NameSearchTask extends AsyncTask<String, Integer, List<Contact>> {
		/**
		 * Written by doInBackground on the worker thread and read by onPostExecute on the UI
		 * thread; AsyncTask runs these two steps in that order.
		 */
		private String resultMessage = "";

		@Override
		protected List<Contact> doInBackground(String... values) {
			// Only the first argument is searched; searchNativeContactsByName always passes
			// exactly one non-empty string.
			Pair<String, List<Contact>> pair = queryByName(values[0]);
			resultMessage = pair.first;
			return pair.second;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			// Runs on the UI thread, so observers receive the list, which may be empty, and the
			// message on that thread.
			notifyNameSearchComplete(result, resultMessage);
		}
	}

	private class PhoneNumberSearchTask extends AsyncTask<Contact, Integer, List<Contact>> {
		/**
		 * Remembered in doInBackground so that onPostExecute can merge the match into the same
		 * object.
		 */
		private Contact searchContact = null;

		@Override
		protected List<Contact> doInBackground(Contact... contacts) {
			searchContact = contacts[0];
			// Stays null when there is no company number or the lookup throws; the exception is
			// logged and onPostExecute then treats the result as no match.
			List<Contact> results = null;
			if (searchContact != null) {
				// check the number is not empty
				String canonicalNumber = searchContact.getCompanyNumber();
				if (!StringsUtil.isNullOrEmpty(canonicalNumber)) {
					try {
						results = queryByPhoneNumber(canonicalNumber);
					} catch (Exception e) {
						OLog.getLogger().error(TAG,"doInBackground" + searchContact.toString() + " Exc: " + e.toString());
					}
				}
			}
			return results;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			if (searchContact != null) {
				if (result != null && !result.isEmpty()) {// at least one result
					// Only the first hit is merged; when there is no hit, a contact already marked
					// local has its native fields cleared.
					searchContact.update(result.get(0));
				} else if (searchContact.isLocal()) { // no resultset but the contact is stored locally, remove info
					searchContact.clearNativeFields();
				}
			}
		}
	}

	private class NumberOrEmailSearchTask extends AsyncTask<Contact, Integer, List<Contact>> {
		private Contact searchContact = null;

		@Override
		protected List<Contact> doInBackground(Contact... contacts) {
			searchContact = contacts[0];
			List<Contact> results = null;
			if (searchContact != null) {
				String canonicalNumber = searchContact.getCompanyNumber();
				String email = searchContact.getOtEmail();
				try {
					if (!StringsUtil.isNullOrEmpty(canonicalNumber) && StringsUtil.isNullOrEmpty(email)) {
						results = queryByPhoneNumber(canonicalNumber);
					} else if (StringsUtil.isNullOrEmpty(canonicalNumber) && !StringsUtil.isNullOrEmpty(email)) {
						results = queryByEmail(email);
					}
					else if (!StringsUtil.isNullOrEmpty(canonicalNumber) && !StringsUtil.isNullOrEmpty(email)) {
						results = queryByPhoneNumber(canonicalNumber);
						if(results.isEmpty()) {
							results = queryByEmail(email);
						}
					}
					else {
						OLog.getLogger().verbose(TAG,"SearchContactByNumberOrEmailQueryTask : no result");
					}
				} catch (Exception e) {
					// An exception in either lookup is logged. results keeps whatever the earlier
					// step assigned: null, or the empty phone list if the email fallback threw.
					OLog.getLogger().error(TAG,"doInBackground" + searchContact.toString() + " Exc: " + e.toString());
				}
			}

			return results;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Updates the searched contact with the found contact whose phone numbers match its own,
		 * or with the last found contact if none matches.
		 * @param result the found contacts
		 */
		@Override
		protected void onPostExecute(List<Contact> result) {
			if (searchContact != null) {
				if (result != null && !result.isEmpty()) {// at least one result
					Contact resultContact = null;
					for (Iterator<Contact> iterator = result.iterator(); iterator.hasNext(); ) {
						resultContact = iterator.next();

						// The searched contact's numbers are compared with each hit's native
						// numbers using containsValues. A hit where either map is empty can never
						// stop the loop, so it is only chosen if it is the last element.
						MultiMap<PhoneType, String> searchedNums = searchContact.getOtPhoneNumbers();
						MultiMap<PhoneType, String> foundNums = resultContact.getNativePhoneNumbers();
						if (!searchedNums.isEmpty() && !foundNums.isEmpty()) {
							if (searchedNums.containsValues(foundNums.values())) {
								break;
							}
						}
					}
					searchContact.update(resultContact);
				} else if (searchContact.isLocal()) { // no resultset but the contact is stored locally, remove info
					searchContact.clearNativeFields();
				}
			}
		}
	}
	
	/**
	 * OBSERVER
	 */
	public interface NativeContactProxyObserver extends OtcObserver {
		/**
		 * Receives the list and the message from a finished name search; both are passed on
		 * exactly as queryContacts or queryByName returned them.
		 */
		void onNativeContactSearchByNameComplete(List<Contact> contacts, String resultMessage);
	}
	
	private void notifyNameSearchComplete(List<Contact> contacts, String resultMessage) {
		// Each registered observer is cast to NativeContactProxyObserver, so every observer added
		// to this proxy must implement that interface or the cast throws ClassCastException.
		for (OtcObserver otcObserver : getObservers()) {
			((NativeContactProxyObserver) otcObserver).onNativeContactSearchByNameComplete(contacts, resultMessage);
		}
	}
}
