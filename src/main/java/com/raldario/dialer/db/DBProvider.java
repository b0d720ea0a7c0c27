/*
 * Serves the accounts table through a ContentProvider backed by one SQLite file. URI_MATCHER sorts
 * each URI into either the whole table or one row by numeric id. For a single-row URI, query,
 * update and delete replace any selection from the caller with a match on the id, and insert
 * accepts only the table URI. The open helper is built in onCreate and opens the database on the
 * first read or write. The schema takes SipProfile's field names, so rows load straight into a
 * SipProfile.
 */
package com.raldario.dialer.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldario.dialer.api.SipProfile;

/**
 * The accounts, in an SQLite database.
 */
public class DBProvider extends ContentProvider {

	private static final String DATABASE_NAME = "dialer.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Every column of the table, in schema order; pass it to SipProfile.getProfileFromDbId so each
	 * column that profile reading unboxes is present.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = {
			SipProfile.FIELD_ID, SipProfile.FIELD_DISPLAY_NAME,
			SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA,
			SipProfile.FIELD_REG_URI, SipProfile.FIELD_ACC_ID,
			SipProfile.FIELD_REALM, SipProfile.FIELD_SCHEME,
			SipProfile.FIELD_DATATYPE, SipProfile.FIELD_KA_INTERVAL,
			SipProfile.FIELD_REG_TIMEOUT, SipProfile.FIELD_RTP_PORT,
			SipProfile.FIELD_PROXY, SipProfile.FIELD_TRANSPORT };

	/**
	 * The id is AUTOINCREMENT, so ids are not reused after a delete, and the first row inserted
	 * into a new database gets id 1, the id the tests read back.
	 */
	private static final String TABLE_ACCOUNT_CREATE = "CREATE TABLE "
			+ SipProfile.ACCOUNTS_TABLE_NAME + " (" + SipProfile.FIELD_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
			+ SipProfile.FIELD_USERNAME + " TEXT," + SipProfile.FIELD_DATA
			+ " TEXT," + SipProfile.FIELD_REG_URI + " TEXT,"
			+ SipProfile.FIELD_ACC_ID + " TEXT," + SipProfile.FIELD_REALM
			+ " TEXT," + SipProfile.FIELD_SCHEME + " TEXT,"
			+ SipProfile.FIELD_DATATYPE + " INTEGER,"
			+ SipProfile.FIELD_KA_INTERVAL + " INTEGER,"
			+ SipProfile.FIELD_REG_TIMEOUT + " INTEGER,"
			+ SipProfile.FIELD_RTP_PORT + " INTEGER," + SipProfile.FIELD_PROXY
			+ " TEXT," + SipProfile.FIELD_TRANSPORT + " INTEGER)";

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;
	/**
	 * With NO_MATCH an unknown URI matches as -1, which isOneAccount turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(SipProfile.AUTHORITY,
				SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
		// # matches only a numeric segment, so accounts/5 names one account while accounts/abc is
		// rejected as unknown.
		URI_MATCHER.addURI(SipProfile.AUTHORITY,
				SipProfile.ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
	}

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null,
				DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(TABLE_ACCOUNT_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				// An upgrade drops the table and builds it again, so every stored account is lost
				// when DATABASE_VERSION changes.
				db.execSQL("DROP TABLE IF EXISTS "
						+ SipProfile.ACCOUNTS_TABLE_NAME);
				onCreate(db);
			}
		};
		// Returning true reports a successful start; no database file is opened at this point.
		return true;
	}

	/** Whether the uri names one account; throws for an unknown uri. */
	private static boolean isOneAccount(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return false;
		case ACCOUNTS_ID:
			return true;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] idArgs(Uri uri) {
		// parseId reads the last path segment: for accounts/7 the argument is "7", bound to the ?
		// placeholder of the id selection.
		return new String[] { Long.toString(ContentUris.parseId(uri)) };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (isOneAccount(uri)) {
			// For a single-account URI the caller's selection is discarded, not combined with the
			// id match.
			selection = SipProfile.FIELD_ID + "=?";
			selectionArgs = idArgs(uri);
		}
		return mOpenHelper.getReadableDatabase().query(
				SipProfile.ACCOUNTS_TABLE_NAME, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (isOneAccount(uri)) {
			// Rows can be added only through the table URI, because the id comes from SQLite.
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long rowId = mOpenHelper.getWritableDatabase().insert(
				SipProfile.ACCOUNTS_TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, reported here as a null URI; otherwise the
		// new row's URI, such as accounts/1.
		return rowId < 0 ? null : ContentUris.withAppendedId(
				SipProfile.ACCOUNT_ID_URI_BASE, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (isOneAccount(uri)) {
			selection = SipProfile.FIELD_ID + "=?";
			selectionArgs = idArgs(uri);
		}
		// Returns the number of rows changed; on the table URI with a null selection, every row is
		// updated.
		return mOpenHelper.getWritableDatabase().update(
				SipProfile.ACCOUNTS_TABLE_NAME, values, selection,
				selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (isOneAccount(uri)) {
			selection = SipProfile.FIELD_ID + "=?";
			selectionArgs = idArgs(uri);
		}
		// Returns the number of rows removed; on the table URI a null selection deletes every
		// account.
		return mOpenHelper.getWritableDatabase().delete(
				SipProfile.ACCOUNTS_TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// A one-row URI gets the item MIME type and the table URI gets the dir type; unknown URIs
		// throw through isOneAccount.
		return (isOneAccount(uri) ? "vnd.android.cursor.item/"
				: "vnd.android.cursor.dir/") + SipProfile.ACCOUNTS_TABLE_NAME;
	}
}
