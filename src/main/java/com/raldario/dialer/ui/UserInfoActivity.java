/*
 * Runs the sign-in and settings screen for the single SIP account stored under database id 1,
 * where the user enters brand pin, username, password and phone number. onCreate loads that
 * account and copies the stored link, method and key values from a set of SharedPreferences files
 * into static Splash fields. buildAccount checks the input, then either rebuilds the account from
 * stored preferences or starts a background task that fetches fresh settings over Wi-Fi or mobile
 * data. The fetch tasks set the shared static status code, and their onPostExecute methods branch
 * on it. Code 5 stores the settings through setProfileAccount, inserts or updates the row and
 * returns to SipHome through close. Code 3 starts a second task that looks up a new link, stores
 * it and retries the fetch once.
 */
package com.raldario.dialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldario.dialer.Iconstants.DataParsing;
import com.raldario.dialer.R;
import com.raldario.dialer.api.SipProfile;
import com.raldario.dialer.db.DBProvider;
import com.raldario.dialer.ui.dialpad.DialerFragment;
import com.raldario.dialer.utils.PreferencesProviderWrapper;
import com.raldario.dialer.widgets.AccountChooserButton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Screen where the user enters brand pin, username, password and phone number
 * of the SIP account. In case of an existing account, fields are prefilled
 * with the account informations.
 */
public class UserInfoActivity extends Activity {

	/**
	 * Holds the last result code of a settings fetch. onCreate seeds it from Splash.status, and
	 * each background task overwrites it. Because it is static, every task and every instance of
	 * this screen reads and writes the same value.
	 */
	private static int status = 0;

	/**
	 * Used only to hide the soft keyboard before saving, and only when the system service was
	 * found.
	 */
	private InputMethodManager mInputMethodManager;

	private EditText mEtUsername;
	private EditText mEtPassword;
	private EditText mEtbrandpin;
	private EditText mEtPhone;
	private CheckBox mshowPassword;
	/**
	 * True from onCreate until cancel or back is pressed. The tasks read it to decide whether to
	 * save a new link, show alerts or navigate; when it is false they finish the activity or stay
	 * quiet instead.
	 */
	private static boolean is_screen_active = false;
	private PreferencesProviderWrapper prefProviderWrapper;
	private TextView tv_version;
	/**
	 * Holds this activity as the context for the alert dialogs built inside the task callbacks.
	 */
	private Activity showAlert;
	private TextView tv_reset;
	/**
	 * Each preferences file holds one value, read once in onCreate. The _gprs set mirrors the
	 * first set and is used for the mobile-data fetch path.
	 */
	private SharedPreferences sp_brandkey, sp_countrykey, sp_carrierkey,
			sp_imeikey, sp_versionkey, sp_request_param_1, sp_request_param_2,
			sp_brandkey_gprs, sp_countrykey_gprs, sp_carrierkey_gprs,
			sp_imeikey_gprs, sp_versionkey_gprs, sp_request_param_1_gprs,
			sp_request_param_2_gprs;
	/**
	 * sp and sp_gprs stay as fields because the second-link tasks write a newly looked-up link
	 * back into them.
	 */
	private SharedPreferences sp, sp_webmethod, sp_gprs, sp_webmethod_gprs;
	private Button titleButton, saveButton;

	/** The account we are editing. An id of -1 means a new account. */
	private SipProfile account;

	/**
	 * This field and the three below are filled by buildAccount from the input fields with spaces
	 * removed. The background tasks and setProfileAccount read them later, so they must be set
	 * before any task is started.
	 */
	private String username;

	private String password;

	private String callId;

	private String brandpin;

	/**
	 * Builds the screen, loads account 1, fills the fields from it or shows hints, and copies
	 * stored server settings into Splash before any button can start a fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		status = Splash.status;
		showAlert = UserInfoActivity.this;
		is_screen_active = true;

		mInputMethodManager = (InputMethodManager) getApplicationContext()
				.getSystemService(INPUT_METHOD_SERVICE);

		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		// The profile with database id 1 is always the one loaded. When that row does not exist
		// its id is -1, which selects the registration hints below and the insert path when
		// saving.
		account = SipProfile.getProfileFromDbId(this, 1L,
				DBProvider.ACCOUNT_FULL_PROJECTION);

		mEtbrandpin = findViewById(R.id.screen_identity_editText_brandpin);
		mEtUsername = findViewById(R.id.screen_identity_editText_username);
		mEtPassword = findViewById(R.id.screen_identity_editText_password);
		mEtPhone = findViewById(R.id.screen_identity_editText_phone);
		mshowPassword = findViewById(R.id.screen_identity_checkBox_showPassword);
		tv_version = findViewById(R.id.tv_login_version);
		titleButton = findViewById(R.id.con_add_settings);
		tv_reset = findViewById(R.id.tv_login_reset);
		if (account.id != -1) {
			updateDataBaseDescriptions();
		} else {
			updateDescriptions();
		}

		// These reads run on every creation so that the Splash fields match the last committed
		// values, including a link stored by an earlier second-link lookup.
		sp = getApplicationContext().getSharedPreferences("opxmllink",
				Context.MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences(
				"method_name", Context.MODE_PRIVATE);
		sp_brandkey = getApplicationContext().getSharedPreferences("key",
				Context.MODE_PRIVATE);
		sp_countrykey = getApplicationContext().getSharedPreferences(
				"counrtkey", Context.MODE_PRIVATE);
		sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey",
				Context.MODE_PRIVATE);
		sp_imeikey = getApplicationContext().getSharedPreferences("imeikey",
				Context.MODE_PRIVATE);
		sp_versionkey = getApplicationContext().getSharedPreferences(
				"versionkey", Context.MODE_PRIVATE);
		sp_request_param_1 = getApplicationContext().getSharedPreferences(
				"requestParam1", Context.MODE_PRIVATE);
		sp_request_param_2 = getApplicationContext().getSharedPreferences(
				"requestParam2", Context.MODE_PRIVATE);

		Splash.userSettings_httpLink = sp.getString("opxmllink", "");
		Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
		Splash.SOAP_ACTION = Splash.METHOD_NAME;
		Splash.brand_key = sp_brandkey.getString("webkey", "").trim();
		Splash.country_key = sp_countrykey.getString("save_country_key", "")
				.trim();
		Splash.isp_key = sp_carrierkey.getString("save_carrier_key", "").trim();
		Splash.imei_key = sp_imeikey.getString("save_imei_key", "").trim();
		Splash.versionNum_key = sp_versionkey.getString("save_version_key", "")
				.trim();
		// The two request parameters fall back to "as" and "ad" when nothing is stored; every
		// other value here falls back to an empty string.
		Splash.request_param_1 = sp_request_param_1.getString(
				"save_request_param_1", "as").trim();
		Splash.request_param_2 = sp_request_param_2.getString(
				"save_request_param_2", "ad").trim();

		sp_gprs = getApplicationContext().getSharedPreferences(
				"opxmllink_gprs", Context.MODE_PRIVATE);
		sp_webmethod_gprs = getApplicationContext().getSharedPreferences(
				"method_name_gprs", Context.MODE_PRIVATE);
		sp_brandkey_gprs = getApplicationContext().getSharedPreferences(
				"key_gprs", Context.MODE_PRIVATE);
		sp_countrykey_gprs = getApplicationContext().getSharedPreferences(
				"counrtkey_gprs", Context.MODE_PRIVATE);
		sp_carrierkey_gprs = getApplicationContext().getSharedPreferences(
				"ispkey_gprs", Context.MODE_PRIVATE);
		sp_imeikey_gprs = getApplicationContext().getSharedPreferences(
				"imeikey_gprs", Context.MODE_PRIVATE);
		sp_versionkey_gprs = getApplicationContext().getSharedPreferences(
				"versionkey_gprs", Context.MODE_PRIVATE);
		sp_request_param_1_gprs = getApplicationContext().getSharedPreferences(
				"requestParam1_gprs", Context.MODE_PRIVATE);
		sp_request_param_2_gprs = getApplicationContext().getSharedPreferences(
				"requestParam2_gprs", Context.MODE_PRIVATE);

		Splash.userSettings_httpLink_gprs = sp_gprs.getString(
				"opxmllink_gprs", "");
		Splash.METHOD_NAME_gprs = sp_webmethod_gprs.getString(
				"method_name_gprs", "");
		Splash.SOAP_ACTION_gprs = Splash.METHOD_NAME_gprs;
		Splash.brand_key_gprs = sp_brandkey_gprs.getString("webkey_gprs", "")
				.trim();
		Splash.country_key_gprs = sp_countrykey_gprs.getString(
				"save_country_key_gprs", "").trim();
		Splash.isp_key_gprs = sp_carrierkey_gprs.getString(
				"save_carrier_key_gprs", "").trim();
		Splash.imei_key_gprs = sp_imeikey_gprs
				.getString("save_imei_key_gprs", "").trim();
		Splash.versionNum_key_gprs = sp_versionkey_gprs.getString(
				"save_version_key_gprs", "").trim();
		Splash.request_param_1_gprs = sp_request_param_1_gprs.getString(
				"save_request_param_1_gprs", "");
		Splash.request_param_2_gprs = sp_request_param_2_gprs.getString(
				"save_request_param_2_gprs", "");

		// If the package lookup fails, the version label keeps its layout text.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			tv_version.setText("Version:" + pinfo.versionName);
		} catch (Exception e) {
		}

		// Writes a fixed value into oldTime before saving, so buildAccount measures elapsed time
		// from that value rather than from the last successful fetch, which setProfileAccount
		// records.
		tv_reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				prefProviderWrapper.setPreferenceStringValue("oldTime",
						"1415601507028");
				buildAccount();
			}
		});

		// The checked state swaps the checkbox drawable and the input type of the password field.
		mshowPassword
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mshowPassword
									.setButtonDrawable(R.drawable.checkbox_active);
							mEtPassword
									.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							mshowPassword
									.setButtonDrawable(R.drawable.checkbox_normal);
							mEtPassword
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});

		Button cancelButton = findViewById(R.id.screen_btncancel);
		// Clears both flags before finishing, so any task still running sees is_screen_active as
		// false and does not navigate or show alerts.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SipHome.home_status = false;
				is_screen_active = false;
				UserInfoActivity.this.finish();
			}
		});

		saveButton = findViewById(R.id.screen_btnsubmit);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The brand pin field's window token is enough to hide the keyboard for the whole
				// window.
				if (mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(mEtbrandpin
							.getWindowToken(), 0);
				}

				prefProviderWrapper = new PreferencesProviderWrapper(
						getApplicationContext());

				// For a new account only, the brand pin and username are passed to
				// AccountChooserButton.checkDevice and deviceHit is marked true. Any exception is
				// swallowed and saving still goes ahead.
				if (account.id == -1L) {
					try {
						AccountChooserButton.checkDevice(UserInfoActivity.this,
								mEtbrandpin.getText().toString().trim(),
								mEtUsername.getText().toString());
						prefProviderWrapper.setPreferenceStringValue(
								"deviceHit", "true");
					} catch (Exception e) {
					}
				}

				buildAccount();
			}
		});
	}

	/**
	 * Does the same as the cancel button: clears both flags, then finishes.
	 */
	@Override
	public void onBackPressed() {
		is_screen_active = false;
		SipHome.home_status = false;
		finish();
	}

	/**
	 * Saves account
	 */
	private void buildAccount() {
		// Spaces are removed from inside each value as well as trimmed, so "ab c" becomes "abc".
		brandpin = mEtbrandpin.getText().toString().trim().replace(" ", "");
		username = mEtUsername.getText().toString().trim().replace(" ", "");
		password = mEtPassword.getText().toString().trim().replace(" ", "");
		callId = mEtPhone.getText().toString().trim().replace(" ", "");

		// Brand pin, username and password must be non-empty; the phone number may be empty, in
		// which case acc_id starts directly with "<sip:".
		if ((brandpin.trim().length() != 0)
				&& (username.trim().length() != 0)
				&& (password.length() != 0)) {
			if (!((brandpin.contains(" ")) || (username.contains(" ")))) {
				String old_time = "", present_time = "";
				long time_diff = 0;

				// A brand pin different from the one already stored resets oldTime to a fixed
				// value, so the elapsed time is measured from that value.
				if (!account.display_name.equals(mEtbrandpin.getText().toString())) {
					prefProviderWrapper.setPreferenceStringValue("oldTime",
							"1415581507028");
				}

				// Elapsed time is now minus oldTime in milliseconds, then in whole seconds. For
				// example, an oldTime 90,500 ms behind now gives diffInSec = 90.
				old_time = prefProviderWrapper.getPreferenceStringValue("oldTime",
						"1415581507028");
				present_time = Long.toString(new Date().getTime());
				time_diff = Long.parseLong(present_time)
						- Long.parseLong(old_time);
				long diffInSec = TimeUnit.MILLISECONDS.toSeconds(time_diff);

				// Fetch the settings from the server again once enough time has
				// passed, otherwise reuse the stored ones.
				if (Splash.splitComponentTimes(diffInSec) >= 4) {
					// A connected Wi-Fi network runs the Wi-Fi task against the primary link.
					// Every other case runs the mobile-data task with the _gprs link and method,
					// including when nothing is connected; that task's onPreExecute then shows a
					// toast.
					ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo wifi = connMgr
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mobile = connMgr
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					if (wifi.isAvailable()
							&& wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
						new getAccount_details().execute();

					} else if (mobile != null && mobile.isAvailable()
							&& mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
						new getAccount_details_gprs().execute();

					} else {
						new getAccount_details_gprs().execute();
					}
					// opxml_hit records that a fetch was started; the local path below sets it
					// back to false.
					prefProviderWrapper.setPreferenceStringValue("opxml_hit",
							"true");

				} else {
					// Local path: rebuilds the account only from values that setProfileAccount
					// stored earlier, without contacting the server.
					account.display_name = brandpin;
					account.username = username;
					account.data = password;
					account.reg_uri = "sip:"
							+ prefProviderWrapper.getPreferenceStringValue(
									"regIp", DataParsing.registrarIp.trim());
					String[] serverParts = account.reg_uri.split(":");
					account.acc_id = callId + "<sip:" + Uri.encode(username)
							+ "@" + serverParts[1].trim() + ">";
					account.realm = "*";
					account.scheme = "Digest";
					account.datatype = 0;
					account.ka_interval = 5;
					// Both stored values are parsed as integers, with defaults of 1800 and 4000. A
					// non-numeric stored string throws NumberFormatException out of this method.
					account.reg_timeout = Integer.parseInt(prefProviderWrapper
							.getPreferenceStringValue("rereg", "1800"));
					account.rtp_port = Integer.parseInt(prefProviderWrapper
							.getPreferenceStringValue("rtrp", "4000"));
					// With vpn "on", the single proxy comes from proxyIp. The vpn preference is
					// then kept "on" only if the stored prefix does not contain "000-000"; the
					// default "000-000-000" turns it off. With vpn off, the account has no
					// proxies.
					if (prefProviderWrapper.getPreferenceStringValue("vpn",
							"off").equalsIgnoreCase("on")) {
						account.proxies = new String[] { "sip:"
								+ prefProviderWrapper.getPreferenceStringValue(
										"proxyIp", DataParsing.ip.trim()) };

						if (!prefProviderWrapper.getPreferenceStringValue(
								"pref", "000-000-000").contains("000-000")) {
							prefProviderWrapper.setPreferenceStringValue("vpn",
									"on");
						} else {
							prefProviderWrapper.setPreferenceStringValue("vpn",
									"off");
						}
					} else {
						account.proxies = null;
					}

					// Store new random port values for later use
					try {
						// rtp_port was already read from the old rtrp above, so the new random
						// ports only take effect the next time the account is built from
						// preferences.
						prefProviderWrapper.setPreferenceStringValue("sprt", ""
								+ DataParsing.randInt(2048, 18000));
						prefProviderWrapper.setPreferenceStringValue("rtrp", ""
								+ DataParsing.randInt(18000, 25000));
					} catch (Exception e) {
					}

					// An id of -1 inserts a new row; any other id updates the row with that id.
					if (account.id == -1) {
						getContentResolver().insert(SipProfile.ACCOUNT_URI,
								account.getDbContentValues());
					} else {
						getContentResolver().update(
								ContentUris.withAppendedId(
										SipProfile.ACCOUNT_ID_URI_BASE,
										account.id),
								account.getDbContentValues(), null, null);
					}

					// For an existing account with a bound service, registration is changed
					// through setAccountRegistration(1, 0) and the SIP stack is stopped; each
					// RemoteException is only logged.
					if (account.id != -1 && DialerFragment.service != null) {
						try {
							DialerFragment.service.setAccountRegistration(1, 0);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						try {
							DialerFragment.service.sipStop();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					prefProviderWrapper.setPreferenceStringValue("opxml_hit",
							"false");

					close();
				}
			} else {
				// Reached only if a value still contains a space after the removal above.
				new AlertDialog.Builder(UserInfoActivity.this).setTitle("ALERT")
						.setMessage("Please enter the valid credentials").show();
			}
		} else {
			new AlertDialog.Builder(UserInfoActivity.this).setTitle("ALERT")
					.setMessage(" Please enter the credentials ").show();
		}
	}

	/**
	 * Stores the settings received from the server in the preferences and in
	 * the account.
	 * 
	 * @return true if storing succeeds, false otherwise
	 */
	private boolean setProfileAccount() {

		// Becomes false when anything in the main block throws, for example a null DataParsing
		// field or a non-numeric rtrp, rereg or keep. Preferences written before that point stay
		// written.
		boolean stored;

		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());

		try {
			// deviceHit is set when the stored brand pin or username is missing or differs from
			// the trimmed field text.
			if ((account.display_name == null)
					|| !account.display_name.equals(mEtbrandpin.getText()
							.toString().trim())) {
				prefProviderWrapper
						.setPreferenceStringValue("deviceHit", "true");
			} else if ((account.username == null)
					|| !account.username.equals(mEtUsername.getText()
							.toString().trim())) {
				prefProviderWrapper
						.setPreferenceStringValue("deviceHit", "true");
			}
		} catch (Exception e) {
		}

		try {
			// Copies the values parsed from the server into preferences. Each value is trimmed
			// before it is stored, except en_pref.
			prefProviderWrapper.setPreferenceStringValue("header",
					DataParsing.header.trim());
			prefProviderWrapper.setPreferenceStringValue("footer",
					DataParsing.footer.trim());
			prefProviderWrapper.setPreferenceStringValue("regIp",
					DataParsing.registrarIp.trim());
			prefProviderWrapper.setPreferenceStringValue("proxyIp",
					DataParsing.ip.trim());
			prefProviderWrapper.setPreferenceStringValue("bal_url",
					DataParsing.bal_url.trim());
			prefProviderWrapper.setPreferenceStringValue("keep",
					DataParsing.keep.trim());
			prefProviderWrapper.setPreferenceStringValue("ptime",
					DataParsing.size.trim());
			prefProviderWrapper.setPreferenceStringValue("vpn",
					DataParsing.vpn.trim());
			prefProviderWrapper.setPreferenceStringValue("newkey",
					DataParsing.newkey.trim());
			prefProviderWrapper.setPreferenceStringValue("en_pref",
					DataParsing.en_pref);
			prefProviderWrapper.setPreferenceStringValue("pref",
					DataParsing.prefix.trim());
			prefProviderWrapper.setPreferenceStringValue("oldkey",
					DataParsing.oldkey.trim());
			prefProviderWrapper.setPreferenceStringValue("key",
					DataParsing.key.trim());
			prefProviderWrapper.setPreferenceStringValue("brandpin", mEtbrandpin
					.getText().toString().trim());
			// Records the fetch time in milliseconds. buildAccount subtracts this value from the
			// current time to choose between a new fetch and the local path.
			prefProviderWrapper.setPreferenceStringValue("oldTime",
					Long.toString(new Date().getTime()));

			// A missing or empty sprt is stored as 2635.
			if ((DataParsing.sprt == null) || (DataParsing.sprt.length() == 0)) {
				prefProviderWrapper.setPreferenceStringValue("sprt", "2635");
			} else {
				prefProviderWrapper.setPreferenceStringValue("sprt",
						DataParsing.sprt.trim());
			}

			// A missing rtrp sets 4000 in both the preferences and the account; otherwise the
			// parsed number is used for both.
			if ((DataParsing.rtrp.trim() == null)
					|| (DataParsing.rtrp.trim().length() == 0)) {
				prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
				account.rtp_port = 4000;
			} else {
				prefProviderWrapper.setPreferenceStringValue("rtrp",
						DataParsing.rtrp.trim());
				account.rtp_port = Integer
						.parseInt(DataParsing.rtrp.trim());
			}

			account.display_name = brandpin;
			account.username = username;
			account.data = password;

			// Registration timeout falls back to 1800 in both places; keep falls back to a
			// keep-alive interval of 5 on the account only.
			if ((DataParsing.rereg.trim() == null)
					|| (DataParsing.rereg.trim().length() == 0)) {
				prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
				account.reg_timeout = 1800;
			} else {
				prefProviderWrapper.setPreferenceStringValue("rereg",
						DataParsing.rereg.trim());
				account.reg_timeout = Integer.parseInt(DataParsing.rereg
						.trim());
			}

			if ((DataParsing.keep.trim() == null)
					|| (DataParsing.keep.trim().length() == 0)) {
				account.ka_interval = 5;
			} else {
				account.ka_interval = Integer
						.parseInt(DataParsing.keep.trim());
			}

			// If storing SendLogs throws, "off" is stored instead.
			try {
				prefProviderWrapper.setPreferenceStringValue("SendLogs",
						DataParsing.send_logs);
			} catch (Exception e) {
				prefProviderWrapper.setPreferenceStringValue("SendLogs", "off");
			}

			// Derives reg_uri and acc_id the same way as the local path, but from the freshly
			// parsed registrar value.
			account.reg_uri = "sip:" + DataParsing.registrarIp.trim();
			String[] serverParts = account.reg_uri.split(":");
			account.acc_id = callId + "<sip:" + Uri.encode(username) + "@"
					+ serverParts[1].trim() + ">";
			account.realm = "*";
			account.scheme = "Digest";
			account.datatype = 0;
			// Only this path sets transport to 0; the local path leaves it as loaded.
			account.transport = 0;
			// Uses the same proxy and vpn rule as the local path, but reads from DataParsing
			// instead of preferences.
			if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
				account.proxies = new String[] { "sip:"
						+ DataParsing.ip.trim() };

				if (!DataParsing.prefix.contains("000-000")) {
					prefProviderWrapper.setPreferenceStringValue("vpn", "on");
				} else {
					prefProviderWrapper.setPreferenceStringValue("vpn", "off");
				}
			} else {
				account.proxies = null;
			}

			if (account.id != -1 && DialerFragment.service != null) {
				try {
					DialerFragment.service.setAccountRegistration(1, 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				try {
					DialerFragment.service.sipStop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Both flags are set only when every earlier step succeeded.
			prefProviderWrapper.setPreferenceBooleanValue("callLog_refresh",
					true);
			prefProviderWrapper.setPreferenceBooleanValue("bal_hit", true);

			stored = true;

		} catch (Exception e) {
			stored = false;
		}

		return stored;
	}

	/**
	 * Marks Splash.device_reg_id_hit and opens SipHome with FLAG_ACTIVITY_CLEAR_TOP, which removes
	 * activities above an existing SipHome instance, then finishes this screen.
	 */
	private void close() {
		Splash.device_reg_id_hit = true;
		Intent returnIntent = new Intent(UserInfoActivity.this, SipHome.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(returnIntent);
		finish();
	}

	/**
	 * New-account mode shows hints, the "Registration" title and hides the reset link, so reset is
	 * available only for an existing account.
	 */
	private void updateDescriptions() {
		mEtbrandpin.setHint("Enter Brand Pin");
		mEtUsername.setHint("Enter Username");
		mEtPassword.setHint("Enter Password");
		mEtPhone.setHint("Enter Phone No");
		titleButton.setText("Registration");
		tv_reset.setVisibility(View.INVISIBLE);
	}

	/**
	 * Prefills the fields from the stored account for editing under the "Settings" title.
	 */
	private void updateDataBaseDescriptions() {
		mEtbrandpin.setText(account.display_name);
		mEtUsername.setText(account.username);
		mEtPassword.setText(account.data);
		titleButton.setText("Settings");
		// The phone number is the part of acc_id before '<', so "5551234<sip:alice@host>" gives
		// "5551234". An acc_id without '<' makes indexOf return -1, and substring then throws.
		String callid = account.acc_id.substring(0, account.acc_id.indexOf("<"));
		if ((callid == null) || (callid.length() <= 0)) {
			mEtPhone.setHint("Enter Phone No");
		} else {
			mEtPhone.setText(callid);
		}

	}

	/**
	 * Wi-Fi fetch task: calls DataParsing.setOPXMLData with the primary link and method, then
	 * stores the settings, starts the second-link lookup or shows an error depending on status.
	 */
	private class getAccount_details extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = manager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
			boolean isWifi = manager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			if (!is3g && !isWifi) {
				Toast.makeText(UserInfoActivity.this,
						"Please make sure your Network Connection is ON",
						Toast.LENGTH_LONG).show();
			} else {
				saveButton.setEnabled(false);
				DataParsing.balance = "";

				// Reloads account 1 so the row is inserted or updated against its current state.
				account = SipProfile.getProfileFromDbId(UserInfoActivity.this,
						1L, DBProvider.ACCOUNT_FULL_PROJECTION);

				progressDialog = ProgressDialog.show(UserInfoActivity.this, null,
						"Registering ...", false);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Splash.status_opxml = 11;
				// setOPXMLData returns the status code. Any exception is mapped to 3, which
				// onPostExecute treats as the cue to look up a new link.
				status = DataParsing.setOPXMLData(
						Splash.userSettings_httpLink, brandpin,
						Splash.METHOD_NAME, username, password, "wifi");
			} catch (Exception e) {
				System.out
				.println("Exception in Reading the Opxml UserInfo");
				status = 3;
				System.out.println("Exception in Readind status :: "
						+ status);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Status 5 stores the settings and saves the row even when the screen is no longer
			// active; navigation happens only while it is active.
			if (status == 5) {
				setProfileAccount();

				if (account.id == -1) {
					{
						getContentResolver().insert(SipProfile.ACCOUNT_URI,
								account.getDbContentValues());
					}
				} else {
					{
						getContentResolver().update(
								ContentUris.withAppendedId(
										SipProfile.ACCOUNT_ID_URI_BASE,
										account.id),
										account.getDbContentValues(), null, null);
					}
				}

				try {
					if (is_screen_active) {
						// close runs before dismiss. If progressDialog is null, the resulting
						// exception is caught after navigation has already started.
						close();
						progressDialog.dismiss();
					} 
					
					else {
						progressDialog.dismiss();
					}

				} catch (Exception e) {
					System.out.println("Error displaying progress first");
				}

			} else {
				// Failure handling runs only while the screen is active. Status 111 shows nothing,
				// 3 starts the second-link lookup, 0 and 2 get specific messages and any other
				// code shows "Server Error".
				if (is_screen_active) {
					if (status != 111) {
						if (status == 3) {
							try {
								progressDialog.dismiss();
								new get_Second_url().execute();
							} catch (Exception e) {
								System.out.println("Error displaying progress 3");
							}

						}

						else {
							String msg = "Server Error";

							if (status == 0) {
								msg = "Wrong Brandpin";
							}

							if (status == 2) {
								msg = "Inactive BrandPin";
							}

							saveButton.setEnabled(true);
							try {
								new AlertDialog.Builder(showAlert)
								.setTitle("ALERT").setMessage(msg)
								.show();
							} catch (Exception e) {
								Log.e("UserInfoActivity", "Error in alert first");
							}

							try {

								progressDialog.dismiss();

							} catch (Exception e) {
								System.out.println("Error displaying progress wrong");
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Same flow as the Wi-Fi task, but it uses the _gprs link and method, passes "gprs" to
	 * setOPXMLData and starts the mobile-data second-link task on status 3.
	 */
	private class getAccount_details_gprs extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = manager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
			boolean isWifi = manager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			if (!is3g && !isWifi) {
				Toast.makeText(UserInfoActivity.this,
						"Please make sure your Network Connection is ON",
						Toast.LENGTH_LONG).show();
			} else {
				saveButton.setEnabled(false);
				DataParsing.balance = "";

				account = SipProfile.getProfileFromDbId(UserInfoActivity.this,
						1L, DBProvider.ACCOUNT_FULL_PROJECTION);

				progressDialog = ProgressDialog.show(UserInfoActivity.this, null,
						"Registering ...", false);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Splash.status_opxml = 11;
				// Unlike the Wi-Fi task, this one does not log the status after an exception.
				status = DataParsing.setOPXMLData(
						Splash.userSettings_httpLink_gprs, brandpin,
						Splash.METHOD_NAME_gprs, username, password, "gprs");

			} catch (Exception e) {
				System.out
				.println("Exception in Reading the Opxml UserInfo");
				status = 3;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (status == 5) {
				setProfileAccount();

				if (account.id == -1) {
					{
						getContentResolver().insert(SipProfile.ACCOUNT_URI,
								account.getDbContentValues());
					}
				} else {
					{
						getContentResolver().update(
								ContentUris.withAppendedId(
										SipProfile.ACCOUNT_ID_URI_BASE,
										account.id),
										account.getDbContentValues(), null, null);
					}
				}

				try {
					if (is_screen_active) {
						close();
						progressDialog.dismiss();
					} 
					
					else {
						progressDialog.dismiss();
					}

				} catch (Exception e) {
					System.out.println("Error displaying progress first");
				}

			} else {
				if (is_screen_active) {
					if (status != 111) {
						if (status == 3) {
							try {
								progressDialog.dismiss();
								new get_Second_url_gprs().execute();
							} catch (Exception e) {
								System.out.println("Error displaying progress 3");
							}

						}

						else {
							String msg = "Server Error";

							if (status == 0) {
								msg = "Wrong Brandpin";
							}

							if (status == 2) {
								msg = "Inactive BrandPin";
							}

							saveButton.setEnabled(true);
							try {
								new AlertDialog.Builder(showAlert)
								.setTitle("ALERT").setMessage(msg)
								.show();
							} catch (Exception e) {
								Log.e("UserInfoActivity", "Error in alert first");
							}
							try {

								progressDialog.dismiss();

							} catch (Exception e) {
								System.out.println("Error displaying progress wrong");
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Looks up a new settings link over HTTPS, saves it and retries setOPXMLData with the Wi-Fi
	 * link and method; the retry result in status drives onPostExecute.
	 */
	private class get_Second_url extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		String responsedata = null;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(UserInfoActivity.this, null,
					"Registering ........", false);

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Installs a default SSL socket factory for every HttpsURLConnection in the
				// process. Null key and trust managers mean the platform defaults are used. On
				// failure only a line is printed and the previous factory stays in place.
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, null, new SecureRandom());
				HttpsURLConnection
				.setDefaultSSLSocketFactory(sc.getSocketFactory());
				System.out.println("Trust manager");

			} catch (Exception e) {
				System.out.println("SSL Error");
			}

			// Delegates each check to the default hostname verifier, so hostnames are accepted
			// exactly as they would be by default.
			HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {

					return HttpsURLConnection.getDefaultHostnameVerifier()
							.verify(urlHostName, session);
				}
			};

			// The lengths stay at 6 and 4 if randInt throws; otherwise each is drawn by randInt(4,
			// 7).
			int paramNameLength = 6;
			int paramValueLength = 4;

			try {
				paramNameLength = DataParsing.randInt(4, 7);
				paramValueLength = DataParsing.randInt(4, 7);

			} catch (Exception e1) {
			}

			// A fresh random parameter name and value are made for every request; they form both
			// the POST body and, joined together, the key for encryptString below.
			String paramName = DataParsing
					.generateRandomString(paramNameLength, "A");
			String paramValue = DataParsing.generateRandomString(
					paramValueLength, "A");
			String user_agent = "";

			try {
				user_agent = DataParsing.generateRandomString(10,
						"AN");
			} catch (Exception e) {
			}

			try {
				URL url = new URL(
						"https://link-lookup.example");

				// The body is "name=value". For example, "QWERT=ABCD" sends Content-Length 10,
				// counted in bytes of the default charset.
				String urlParameters = paramName + "=" + paramValue;

				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();
				connection.setHostnameVerifier(hostnameVerifier);
				connection.setRequestProperty("User-Agent", user_agent);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Content-Length",
						Integer.toString(urlParameters.getBytes().length));
				connection.setUseCaches(false);
				// Only the read timeout, 30 seconds, is set; connecting uses the connection's
				// default timeout.
				connection.setReadTimeout(30000);

				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				StringBuffer response = new StringBuffer();
				DataInputStream is = new DataInputStream(
						connection.getInputStream());

				int ch;
				// The response is read one byte at a time, and each byte is cast to a char in the
				// range 0 to 255.
				while ((ch = is.read()) != -1) {
					response.append((char) ch);
				}

				is.close();

				connection.disconnect();

				// The raw response goes through encryptString with the name and value just sent.
				// The result "error" ends the task with status 33, and no retry is made.
				responsedata = DataParsing.encryptString(
						response.toString(), paramName + paramValue);

				if (responsedata.equals("error")) {
					status = 33;
					return null;
				}

				System.out.println("Responsedata Second:UserInfo> "
						+ responsedata);

				// The new link is committed to opxmllink and to Splash only while the screen is
				// active; otherwise the retry below uses the link already in Splash.
				if (is_screen_active) {
					try {
						Editor save_link = sp.edit();
						save_link.putString("opxmllink", responsedata);
						save_link.commit();
						Splash.userSettings_httpLink = responsedata;
					} catch (Exception e) {
						System.out
						.println("Responsedata Second:> JSON Parsing Error :: "
								+ e.getLocalizedMessage());
					}
				}

				try {
					// An exception in the retry sets 3, which here leads to an error message and
					// not another lookup.
					status = DataParsing.setOPXMLData(
							Splash.userSettings_httpLink, brandpin,
							Splash.METHOD_NAME, username, password, "wifi");

				} catch (Exception e) {
					status = 3;
					System.out.println("resultRequest :: Opxml sec link :: "
							+ e.getLocalizedMessage());
				}

			} catch (Exception e) {
				// Any failure in the lookup itself, such as a network error or a bad response,
				// sets 33.
				status = 33;
				System.out.println("resultRequest :: get sec link :: "
						+ e.getLocalizedMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();

			if (is_screen_active) {
				if (status == 5) {

					setProfileAccount();

					if (account.id == -1) {
						getContentResolver().insert(SipProfile.ACCOUNT_URI,
								account.getDbContentValues());

					} else {
						getContentResolver()
						.update(ContentUris
								.withAppendedId(
										SipProfile.ACCOUNT_ID_URI_BASE,
										account.id),
										account.getDbContentValues(), null, null);

					}

					close();

				} else {

					if (status == 3) {
						String msg = "Server Error 3";
						saveButton.setEnabled(true);

						try {
							new AlertDialog.Builder(showAlert)
							.setTitle("ALERT").setMessage(msg).show();
						} catch (Exception e) {
							Log.e("UserInfoActivity", "Error in alert server2");
						}

					}

					else if (status == 33) {
						String msg = "Server Error 2";
						saveButton.setEnabled(true);

						try {
							new AlertDialog.Builder(showAlert)
							.setTitle("ALERT").setMessage(msg).show();
						} catch (Exception e) {
							Log.e("UserInfoActivity", "Error in alert server2");
						}

					} else {
						String msg = "Wrong Brandpin.";

						if (status == 2) {
							msg = "Inactive BrandPin.";
						}

						saveButton.setEnabled(true);
						try {
							new AlertDialog.Builder(showAlert)
							.setTitle("ALERT").setMessage(msg).show();
						} catch (Exception e) {
							Log.e("UserInfoActivity", "Error in alert second");
						}

					}
				}
			} else {
				UserInfoActivity.this.finish();
			}

		}
	}

	/**
	 * Mobile-data counterpart of get_Second_url: it saves the link to sp_gprs, retries with the
	 * _gprs link and method, and saves the row only when setProfileAccount returns true.
	 */
	private class get_Second_url_gprs extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;

		String responsedata = null;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(UserInfoActivity.this, null,
					"Registering ........", false);

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, null, new SecureRandom());
				HttpsURLConnection
				.setDefaultSSLSocketFactory(sc.getSocketFactory());
				System.out.println("Trust manager");

			} catch (Exception e) {
				System.out.println("SSL Error");
			}

			HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {

					return HttpsURLConnection.getDefaultHostnameVerifier()
							.verify(urlHostName, session);
				}
			};

			int paramNameLength = 6;
			int paramValueLength = 4;

			try {
				paramNameLength = DataParsing.randInt(4, 7);
				paramValueLength = DataParsing.randInt(4, 7);

			} catch (Exception e1) {
			}

			String paramName = DataParsing
					.generateRandomString(paramNameLength, "A");
			String paramValue = DataParsing.generateRandomString(
					paramValueLength, "A");
			String user_agent = "";

			try {
				user_agent = DataParsing.generateRandomString(10,
						"AN");
			} catch (Exception e) {

			}

			try {

				URL url = new URL(
						"https://link-lookup.example");

				String urlParameters = paramName + "=" + paramValue;

				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();
				connection.setHostnameVerifier(hostnameVerifier);
				connection.setRequestProperty("User-Agent", user_agent);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Content-Length",
						Integer.toString(urlParameters.getBytes().length));
				connection.setUseCaches(false);
				connection.setReadTimeout(30000);

				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());

				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				StringBuffer response = new StringBuffer();
				DataInputStream is = new DataInputStream(
						connection.getInputStream());

				int ch;
				while ((ch = is.read()) != -1) {
					response.append((char) ch);
				}

				is.close();

				connection.disconnect();

				responsedata = DataParsing.encryptString(
						response.toString(), paramName + paramValue);

				if (responsedata.equals("error")) {
					status = 33;
					return null;
				}

				if (is_screen_active) {
					try {
						Editor save_link = sp_gprs.edit();
						save_link.putString("opxmllink_gprs",
								responsedata);
						save_link.commit();
						// Reads back the committed value, which equals responsedata once the
						// commit has succeeded.
						Splash.userSettings_httpLink_gprs = sp_gprs
								.getString("opxmllink_gprs", "");
					} catch (Exception e) {
						System.out
						.println("Responsedata Second:> JSON Parsing Error :: "
								+ e.getLocalizedMessage());
					}
				}

				try {
					// If the screen was inactive, the link was not saved and this retry uses the
					// old Splash _gprs link.
					status = DataParsing.setOPXMLData(
							Splash.userSettings_httpLink_gprs, brandpin,
							Splash.METHOD_NAME_gprs, username, password, "gprs");

				} catch (Exception e) {
					status = 3;
					System.out.println("resultRequest :: Opxml sec link :: "
							+ e.getLocalizedMessage());
				}

			} catch (Exception e) {
				status = 33;
				System.out.println("resultRequest :: get sec link :: "
						+ e.getLocalizedMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();

			if (is_screen_active) {
				if (status == 5) {

					try {

						// The row is written and the screen closed only after every preference and
						// account value has been stored; any exception in this block is swallowed.
						if (setProfileAccount()) {
							if (account.id == -1) {
								getContentResolver().insert(
										SipProfile.ACCOUNT_URI,
										account.getDbContentValues());

							} else {
								getContentResolver().update(
										ContentUris.withAppendedId(
												SipProfile.ACCOUNT_ID_URI_BASE,
												account.id),
												account.getDbContentValues(), null,
												null);
							}
							close();
						} else {
							String msg = "Server Error 11";
							saveButton.setEnabled(true);

							try {
								new AlertDialog.Builder(showAlert)
								.setTitle("ALERT")
								.setMessage(msg).show();
							} catch (Exception e) {
								Log.e("UserInfoActivity",
										"Error in alert server2");
							}
						}
					} catch (Exception e) {

					}

				} else {

					if (status == 3) {
						String msg = "Server Error 3";
						saveButton.setEnabled(true);

						try {
							new AlertDialog.Builder(showAlert)
							.setTitle("ALERT").setMessage(msg).show();
						} catch (Exception e) {
							Log.e("UserInfoActivity", "Error in alert server2");
						}

					}

					else if (status == 33) {
						String msg = "Server Error 2";
						saveButton.setEnabled(true);

						try {
							new AlertDialog.Builder(showAlert)
							.setTitle("ALERT").setMessage(msg).show();
						} catch (Exception e) {
							Log.e("UserInfoActivity", "Error in alert server2");
						}

					} else {
						String msg = "Wrong Brandpin.";

						if (status == 2) {
							msg = "Inactive BrandPin.";
						}

						saveButton.setEnabled(true);
						try {
							new AlertDialog.Builder(showAlert)
							.setTitle("ALERT").setMessage(msg).show();
						} catch (Exception e) {
							Log.e("UserInfoActivity", "Error in alert second");
						}
					}

				}

			} else {
				UserInfoActivity.this.finish();
			}

		}
	}

}
