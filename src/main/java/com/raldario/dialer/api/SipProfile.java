/*
 * Maps one SIP account between its public fields and a row of the accounts table that DBProvider
 * serves at AUTHORITY. getProfileFromDbId queries ACCOUNT_ID_URI_BASE with the id appended, copies
 * the first row into ContentValues and fills the fields through createFromContentValue.
 * getDbContentValues goes the other way, for inserts and updates. The proxies array is stored as
 * one text column joined with a vertical bar, and the FIELD_ names are also the column names
 * DBProvider uses to build the table.
 */
package com.raldario.dialer.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account, as kept in the accounts table of
 * {@link com.raldario.dialer.db.DBProvider}.
 */
public class SipProfile {

	public static final String AUTHORITY = "com.raldario.dialer.db";
	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	/**
	 * The table-wide URI, which DBProvider matches as the whole list of accounts; inserts must use
	 * this one.
	 */
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + ACCOUNTS_TABLE_NAME);
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://"
			+ AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");

	public static final String FIELD_ID = "id";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_KA_INTERVAL = "ka_interval";
	public static final String FIELD_REG_TIMEOUT = "reg_timeout";
	public static final String FIELD_RTP_PORT = "rtp_port";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_TRANSPORT = "transport";

	/**
	 * TextUtils.split takes a regular expression, so the bar is escaped with a backslash there,
	 * while TextUtils.join uses it as plain text.
	 */
	private static final String PROXIES_SEPARATOR = "|";

	/** Database id; -1 for an account not stored yet. */
	public long id = -1;
	/** The brand pin the account was set up with. */
	public String display_name = "";
	public String username;
	/** The password. */
	public String data;
	public String reg_uri;
	/** Phone number and SIP address: phone&lt;sip:user@registrar&gt; */
	public String acc_id;
	public String realm;
	public String scheme;
	public int datatype;
	public int ka_interval;
	public int reg_timeout;
	public int rtp_port;
	public String[] proxies;
	public int transport;

	/**
	 * The account of that id, or a new one (id -1) when there is none.
	 */
	public static SipProfile getProfileFromDbId(Context ctx, long accountId,
			String[] projection) {
		// Created before the query so that a null cursor or an empty result still returns an
		// account, with id -1, which callers test for.
		SipProfile account = new SipProfile();
		Cursor c = ctx.getContentResolver().query(
				ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId),
				projection, null, null, null);
		if (c != null) {
			try {
				// Only the first row is read; the id is the primary key, so at most one row can
				// match.
				if (c.moveToFirst()) {
					ContentValues args = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, args);
					account.createFromContentValue(args);
				}
			} finally {
				// Closed in finally so the cursor is released even when copying the row throws.
				c.close();
			}
		}
		return account;
	}

	private void createFromContentValue(ContentValues args) {
		// The primitive fields are unboxed, so every column read here must be in the projection:
		// getAsLong or getAsInteger return null for a missing column, and unboxing that null
		// throws.
		id = args.getAsLong(FIELD_ID);
		display_name = args.getAsString(FIELD_DISPLAY_NAME);
		username = args.getAsString(FIELD_USERNAME);
		data = args.getAsString(FIELD_DATA);
		reg_uri = args.getAsString(FIELD_REG_URI);
		acc_id = args.getAsString(FIELD_ACC_ID);
		realm = args.getAsString(FIELD_REALM);
		scheme = args.getAsString(FIELD_SCHEME);
		datatype = args.getAsInteger(FIELD_DATATYPE);
		ka_interval = args.getAsInteger(FIELD_KA_INTERVAL);
		reg_timeout = args.getAsInteger(FIELD_REG_TIMEOUT);
		rtp_port = args.getAsInteger(FIELD_RTP_PORT);
		String proxy = args.getAsString(FIELD_PROXY);
		// A null or empty column gives null rather than an empty array; "a|b" gives {"a", "b"}.
		proxies = TextUtils.isEmpty(proxy) ? null : TextUtils.split(proxy,
				"\\" + PROXIES_SEPARATOR);
		transport = args.getAsInteger(FIELD_TRANSPORT);
	}

	/**
	 * The account as a row of the accounts table; the id only once stored.
	 */
	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		// The id is left out for an account not yet stored, so SQLite's AUTOINCREMENT assigns it
		// on insert.
		if (id != -1) {
			args.put(FIELD_ID, id);
		}
		args.put(FIELD_DISPLAY_NAME, display_name);
		args.put(FIELD_USERNAME, username);
		args.put(FIELD_DATA, data);
		args.put(FIELD_REG_URI, reg_uri);
		args.put(FIELD_ACC_ID, acc_id);
		args.put(FIELD_REALM, realm);
		args.put(FIELD_SCHEME, scheme);
		args.put(FIELD_DATATYPE, datatype);
		args.put(FIELD_KA_INTERVAL, ka_interval);
		args.put(FIELD_REG_TIMEOUT, reg_timeout);
		args.put(FIELD_RTP_PORT, rtp_port);
		// Null proxies are stored as an empty string, which createFromContentValue turns back into
		// null.
		args.put(FIELD_PROXY, proxies == null ? "" : TextUtils.join(
				PROXIES_SEPARATOR, proxies));
		args.put(FIELD_TRANSPORT, transport);
		return args;
	}
}
