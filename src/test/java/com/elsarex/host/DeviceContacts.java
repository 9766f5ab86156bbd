/*
 * Test content provider that serves CONTACTS under both contacts authorities; the entry at list
 * index i has _id i+1. A query whose path ends in "phones" returns one row per number of the
 * contact whose id is the digits of the selection. Any other path returns every contact. Each
 * cursor handed out is added to OPENED, and the write methods change nothing.
 */
package com.elsarex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts provider, a part of the host: the contacts a test gives it, served under
 * ContactsContract (contacts, data/phones) and the old Contacts API (people, phones).
 */
public class DeviceContacts extends ContentProvider {
	/** Each contact: its name, then its numbers. */
	public static final List<String[]> CONTACTS = new ArrayList<String[]>();
	/** The cursors handed out since install. */
	public static final List<Cursor> OPENED = new ArrayList<Cursor>();

	public static void install() {
		OPENED.clear();
		// One class serves both authorities; at query time the authority picks the column names.
		Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
		Robolectric.setupContentProvider(DeviceContacts.class, "contacts");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		boolean contracts = "com.android.contacts".equals(uri.getAuthority());
		if (path.endsWith("phones")) {
			// Keeps only the selection's digits, so "contact_id = 2" gives 2 and the phones of
			// CONTACTS.get(1); the selection must hold exactly one number.
			int id = Integer.parseInt(selection.replaceAll("[^0-9]", ""));
			MatrixCursor c = new MatrixCursor(new String[] { contracts ? "data1" : "number" });
			// Ids start at 1, so an id outside the list throws IndexOutOfBoundsException.
			String[] contact = CONTACTS.get(id - 1);
			// Index 0 holds the name, so the numbers start at index 1.
			for (int i = 1; i < contact.length; i++) {
				c.addRow(new Object[] { contact[i] });
			}
			OPENED.add(c);
			return c;
		}
		// Projection, sort order and, for this listing, the selection are ignored.
		MatrixCursor c = new MatrixCursor(contracts ? new String[] { "_id", "display_name", "has_phone_number" }
				: new String[] { "_id", "name" });
		for (int i = 0; i < CONTACTS.size(); i++) {
			String[] contact = CONTACTS.get(i);
			// has_phone_number is 1 when the entry has at least one number after its name.
			c.addRow(contracts ? new Object[] { i + 1, contact[0], contact.length > 1 ? 1 : 0 }
					: new Object[] { i + 1, contact[0] });
		}
		OPENED.add(c);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
