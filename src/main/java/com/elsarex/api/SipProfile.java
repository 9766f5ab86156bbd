/*
 * Maps a SIP account between a row of the accounts table and public fields: the Cursor constructor
 * reads each column by name, and getDbContentValues writes the same columns back for an insert or
 * update. The proxy list lives in one column as a "|"-joined string, split on read and joined on
 * write. getDefaultDomain derives the registrar host that calls are addressed to.
 */
package com.elsarex.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account, as stored in a row of the accounts table of DBProvider.
 */
public class SipProfile {
	/**
	 * Marks a profile not yet stored; getDbContentValues then leaves the id out so the database
	 * assigns one.
	 */
	public static final long INVALID_ID = -1;
	public static final int TRANSPORT_UDP = 1;

	public static final String AUTHORITY = "com.elsarex.db";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
	/**
	 * Same as ACCOUNT_URI; a single account is addressed by appending its id, which DBProvider
	 * matches as accounts/#.
	 */
	public static final Uri ACCOUNT_ID_URI_BASE = ACCOUNT_URI;

	public static final String FIELD_ID = "id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_WIZARD = "wizard";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_TRANSPORT = "transport";
	public static final String FIELD_REG_TIMEOUT = "reg_timeout";

	public long id = INVALID_ID;
	public boolean active = true;
	public String wizard;
	public String display_name;
	public String reg_uri;
	public String acc_id;
	public String[] proxies;
	public String realm;
	public String scheme;
	public String username;
	public int datatype;
	public String data;
	public int transport = TRANSPORT_UDP;
	/**
	 * Registration expiry in seconds; SipService sends it as the Expires value and refreshes at
	 * half of it.
	 */
	public int reg_timeout = 900;

	public SipProfile() {
	}

	/**
	 * Every column named here must be in the cursor or getColumnIndexOrThrow throws;
	 * DBProvider.ACCOUNT_FULL_PROJECTION lists them all.
	 */
	public SipProfile(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow(FIELD_ID));
		active = c.getInt(c.getColumnIndexOrThrow(FIELD_ACTIVE)) == 1;
		wizard = c.getString(c.getColumnIndexOrThrow(FIELD_WIZARD));
		display_name = c.getString(c.getColumnIndexOrThrow(FIELD_DISPLAY_NAME));
		reg_uri = c.getString(c.getColumnIndexOrThrow(FIELD_REG_URI));
		acc_id = c.getString(c.getColumnIndexOrThrow(FIELD_ACC_ID));
		String proxy = c.getString(c.getColumnIndexOrThrow(FIELD_PROXY));
		// A null or empty column gives null proxies rather than an empty array; "sip:a|sip:b"
		// gives two entries.
		proxies = TextUtils.isEmpty(proxy) ? null : proxy.split("\\|");
		realm = c.getString(c.getColumnIndexOrThrow(FIELD_REALM));
		scheme = c.getString(c.getColumnIndexOrThrow(FIELD_SCHEME));
		username = c.getString(c.getColumnIndexOrThrow(FIELD_USERNAME));
		datatype = c.getInt(c.getColumnIndexOrThrow(FIELD_DATATYPE));
		data = c.getString(c.getColumnIndexOrThrow(FIELD_DATA));
		transport = c.getInt(c.getColumnIndexOrThrow(FIELD_TRANSPORT));
		reg_timeout = c.getInt(c.getColumnIndexOrThrow(FIELD_REG_TIMEOUT));
	}

	public ContentValues getDbContentValues() {
		ContentValues v = new ContentValues();
		if (id != INVALID_ID) {
			v.put(FIELD_ID, id);
		}
		v.put(FIELD_ACTIVE, active ? 1 : 0);
		v.put(FIELD_WIZARD, wizard);
		v.put(FIELD_DISPLAY_NAME, display_name);
		v.put(FIELD_REG_URI, reg_uri);
		v.put(FIELD_ACC_ID, acc_id);
		v.put(FIELD_PROXY, proxies == null ? null : TextUtils.join("|", proxies));
		v.put(FIELD_REALM, realm);
		v.put(FIELD_SCHEME, scheme);
		v.put(FIELD_USERNAME, username);
		v.put(FIELD_DATATYPE, datatype);
		v.put(FIELD_DATA, data);
		v.put(FIELD_TRANSPORT, transport);
		v.put(FIELD_REG_TIMEOUT, reg_timeout);
		return v;
	}

	public String getPassword() {
		return data;
	}

	/**
	 * The registrar's host: "sip:host:port" gives "host".
	 */
	public String getDefaultDomain() {
		if (reg_uri == null) {
			return null;
		}
		String host = reg_uri.startsWith("sip:") ? reg_uri.substring(4) : reg_uri;
		int colon = host.indexOf(':');
		// Without the "sip:" prefix the value is used as is, and without a port the whole host is
		// returned: "host" gives "host", and a null reg_uri gives null.
		return colon < 0 ? host : host.substring(0, colon);
	}
}
