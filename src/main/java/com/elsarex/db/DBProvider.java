/*
 * Serves two SQLite tables, accounts and calllogs, through content URIs under
 * SipProfile.AUTHORITY. Each call matches the URI to a code, picks the table by code % 2, and for
 * an id URI narrows the selection to that row through where and whereArgs; every write notifies
 * observers of the given URI. The tables are created when database version 1 is first opened.
 */
package com.elsarex.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.elsarex.api.SipProfile;

import java.util.Arrays;

/**
 * The app's SIP accounts, and the log of its calls, in SQLite.
 */
public class DBProvider extends ContentProvider {
	/**
	 * Every column that SipProfile's Cursor constructor reads.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = { SipProfile.FIELD_ID, SipProfile.FIELD_ACTIVE,
			SipProfile.FIELD_WIZARD, SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_REG_URI,
			SipProfile.FIELD_ACC_ID, SipProfile.FIELD_PROXY, SipProfile.FIELD_REALM, SipProfile.FIELD_SCHEME,
			SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATATYPE, SipProfile.FIELD_DATA,
			SipProfile.FIELD_TRANSPORT, SipProfile.FIELD_REG_TIMEOUT };

	public static final Uri CALLLOG_URI = Uri.parse("content://" + SipProfile.AUTHORITY + "/calllogs");
	public static final String FIELD_NUMBER = "number";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_STATUS = "status";

	private static final String[] TABLES = { "accounts", "calllogs" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Even codes address accounts and odd codes calllogs; codes 2 and 3 are the id forms,
		// which where and whereArgs narrow.
		MATCHER.addURI(SipProfile.AUTHORITY, "accounts", 0);
		MATCHER.addURI(SipProfile.AUTHORITY, "calllogs", 1);
		MATCHER.addURI(SipProfile.AUTHORITY, "accounts/#", 2);
		MATCHER.addURI(SipProfile.AUTHORITY, "calllogs/#", 3);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "com.elsarex.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER DEFAULT 1,"
						+ " wizard TEXT, display_name TEXT, reg_uri TEXT, acc_id TEXT, proxy TEXT, realm TEXT,"
						+ " scheme TEXT, username TEXT, datatype INTEGER, data TEXT, transport INTEGER,"
						+ " reg_timeout INTEGER)");
				db.execSQL("CREATE TABLE calllogs (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
						+ " date INTEGER, status INTEGER)");
			}

			// Changing the CREATE statements alone leaves existing databases as they were, since
			// onCreate runs only when the file is new and the version stays 1.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int m = MATCHER.match(uri);
		// UriMatcher answers NO_MATCH (-1) for an unknown URI, which becomes an exception here
		// instead of a bad table index.
		if (m < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return m;
	}

	/** Narrows the selection to the row of an id URI. */
	private static String where(Uri uri, String selection) {
		if (match(uri) < 2) {
			return selection;
		}
		// Keeps the caller's clause in parentheses so an OR inside it cannot escape the id test:
		// "accounts/7" with "active=?" gives "(active=?) AND id=?".
		return selection == null ? "id=?" : "(" + selection + ") AND id=?";
	}

	private static String[] whereArgs(Uri uri, String[] args) {
		if (match(uri) < 2) {
			return args;
		}
		// The id goes last to match the final ? that where adds; args {"1"} on "accounts/7" give
		// {"1", "7"}.
		String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
		all[all.length - 1] = uri.getLastPathSegment();
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Code 3, "calllogs/#", gives 3 % 2 = 1 and so the calllogs table.
		Cursor c = helper.getReadableDatabase().query(TABLES[match(uri) % 2], projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Lets the cursor reload when notifyChange is later called for this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts into the matched table even for an id URI, and returns the given URI with the
		// new row id appended.
		long id = helper.getWritableDatabase().insert(TABLES[match(uri) % 2], null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(TABLES[match(uri) % 2], where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(TABLES[match(uri) % 2], values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
