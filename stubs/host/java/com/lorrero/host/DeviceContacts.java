/*
 * Stand-in for the device's contacts: the contacts provider (authority com.android.contacts,
 * ContactsContract), which Robolectric lacks, and the contacts app's insert screen. The provider
 * keeps its contacts in an in-memory SQLite database, loaded at its creation from the made-up
 * contacts of device-contacts.json (stubs/host/resources), and answers what the app asks of it:
 * queries on Data (selection and sort as given), PhoneLookup (numbers compared as the device
 * does), a contact's entities by lookup key; inserts of raw contacts and data rows, and updates of
 * data rows, each telling the observers of Contacts.CONTENT_URI. insert(...) plays the contacts
 * app started with Intent.ACTION_INSERT on Contacts.CONTENT_URI: it saves the contact it was
 * given. start() registers the provider (the Driver and TestHost call it).
 */
package com.lorrero.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DeviceContacts extends ContentProvider {

    private static final int DATA = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int PHONE_LOOKUP = 3;
    private static final int ENTITIES = 4;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/" + Contacts.Entity.CONTENT_DIRECTORY, ENTITIES);
    }

    private SQLiteDatabase db;

    /** Registers the device's contacts provider under its authority. */
    public static void start() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, photo_uri TEXT, photo_thumb_uri TEXT)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i);
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + columns + ")");
        // contact_id is taken straight from raw_contact_id, so each raw contact is its own contact
        // here, whereas the real provider aggregates raw contacts into contacts with IDs of their
        // own.
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, lookup, display_name, photo_uri, photo_thumb_uri"
                + " FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id");
        try (InputStream in = DeviceContacts.class.getResourceAsStream("/device-contacts.json")) {
            JSONArray contacts = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("contacts");
            for (int c = 0; c < contacts.length(); c++) {
                long rawContactId = addRawContact();
                JSONArray rows = contacts.getJSONArray(c);
                for (int r = 0; r < rows.length(); r++) {
                    JSONObject row = rows.getJSONObject(r);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, row.getString(key));
                    }
                    values.put(Data.RAW_CONTACT_ID, rawContactId);
                    addData(values);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load device-contacts.json", e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URIS.match(uri)) {
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case ENTITIES:
                return db.query("view_data", projection, "lookup = ?", new String[] { uri.getPathSegments().get(2) }, null, null, sortOrder);
            case PHONE_LOOKUP:
                List<String> ids = new ArrayList<String>();
                try (Cursor phones = db.query("data", new String[] { Data.RAW_CONTACT_ID, Phone.NUMBER }, "mimetype = ?",
                        new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null)) {
                    while (phones.moveToNext()) {
                        if (PhoneNumberUtils.compare(uri.getLastPathSegment(), phones.getString(1)) && !ids.contains(phones.getString(0))) {
                            ids.add(phones.getString(0));
                        }
                    }
                }
                String in = String.join(",", Collections.nCopies(ids.size(), "?"));
                return db.query("raw_contacts", projection, "_id IN (" + in + ")", ids.toArray(new String[0]), null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri inserted;
        switch (URIS.match(uri)) {
            case RAW_CONTACTS:
                inserted = ContentUris.withAppendedId(RawContacts.CONTENT_URI, addRawContact());
                break;
            case DATA:
                inserted = ContentUris.withAppendedId(Data.CONTENT_URI, addData(new ContentValues(values)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (URIS.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + selection + ")", selectionArgs);
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws in this stub, where the real contacts provider deletes the
        // selected rows.
        throw new UnsupportedOperationException("the app deletes no device contact");
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, while the real contacts provider returns the MIME type of each
        // URI it serves.
        return null;
    }

    private long addRawContact() {
        long id = db.insert("raw_contacts", "lookup", new ContentValues());
        ContentValues lookup = new ContentValues();
        lookup.put("lookup", "0r" + id);
        db.update("raw_contacts", lookup, "_id = ?", new String[] { String.valueOf(id) });
        return id;
    }

    /** A data row; a name given whole is split into given and family names, and names the contact. */
    private long addData(ContentValues values) {
        if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
            String whole = values.getAsString(StructuredName.DISPLAY_NAME);
            if (whole != null && values.getAsString(StructuredName.GIVEN_NAME) == null && values.getAsString(StructuredName.FAMILY_NAME) == null) {
                int last = whole.trim().lastIndexOf(' ');
                values.put(StructuredName.GIVEN_NAME, last < 0 ? null : whole.trim().substring(0, last));
                values.put(StructuredName.FAMILY_NAME, whole.trim().substring(last + 1));
            }
            String given = values.getAsString(StructuredName.GIVEN_NAME);
            String family = values.getAsString(StructuredName.FAMILY_NAME);
            ContentValues name = new ContentValues();
            name.put("display_name", ((given != null ? given : "") + " " + (family != null ? family : "")).trim());
            db.update("raw_contacts", name, "_id = ?", new String[] { values.getAsString(Data.RAW_CONTACT_ID) });
        }
        return db.insert("data", null, values);
    }

    /**
     * The contacts app's insert screen, started with Intent.ACTION_INSERT on Contacts.CONTENT_URI:
     * saves the contact of the intent (its name, then each of its data rows) and returns the new
     * contact's URI; null for any other intent.
     */
    public static Uri insert(Context context, Intent intent) {
        // The contact is saved at once, with no editor shown, whereas the real contacts app opens
        // an insert screen that the user must confirm before anything is saved.
        if (!Intent.ACTION_INSERT.equals(intent.getAction()) || !Contacts.CONTENT_URI.equals(intent.getData())) {
            return null;
        }
        long rawContactId = ContentUris.parseId(context.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        List<ContentValues> rows = new ArrayList<ContentValues>();
        if (intent.getStringExtra(Intents.Insert.NAME) != null) {
            ContentValues name = new ContentValues();
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            name.put(StructuredName.DISPLAY_NAME, intent.getStringExtra(Intents.Insert.NAME));
            rows.add(name);
        }
        ArrayList<ContentValues> data = intent.getParcelableArrayListExtra(Intents.Insert.DATA);
        if (data != null) {
            rows.addAll(data);
        }
        for (ContentValues row : rows) {
            ContentValues values = new ContentValues(row);
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            context.getContentResolver().insert(Data.CONTENT_URI, values);
        }
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, rawContactId);
    }
}
