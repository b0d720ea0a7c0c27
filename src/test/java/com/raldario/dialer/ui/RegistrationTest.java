/*
 * Runs registration on UserInfoActivity end to end under Robolectric, with the provisioning and
 * look-up servers running and AsyncTasks run inline, so each click finishes before the looper
 * idles. Tests check what lands in the preferences, in account row 1 of DBProvider and in the next
 * started activity. They also check how refusals show as alerts or toasts and when the server is
 * asked again. The last tests call the DataParsing and Splash helpers directly.
 */
package com.raldario.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.raldario.dialer.Iconstants.DataParsing;
import com.raldario.dialer.R;
import com.raldario.dialer.api.SipProfile;
import com.raldario.dialer.db.DBProvider;
import com.raldario.dialer.server.ProvisioningServer;
import com.raldario.dialer.service.SipService;
import com.raldario.dialer.ui.dialpad.DialerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Registration through the provisioning and link look-up stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		ProvisioningServer.start();
		// AsyncTask work runs on the posting thread, so the single looper idle in submit is enough
		// to finish a registration.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static UserInfoActivity open() {
		return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	private static void type(UserInfoActivity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Fills the screen and clicks the button, then lets the tasks finish. */
	private static void submit(UserInfoActivity screen, String brandpin, String password, int button) {
		// All four fields are filled and username and phone are fixed, so a saved acc_id is always
		// 5551234<sip:alice@registrar>.
		type(screen, R.id.screen_identity_editText_brandpin, brandpin);
		type(screen, R.id.screen_identity_editText_username, "alice");
		type(screen, R.id.screen_identity_editText_password, password);
		type(screen, R.id.screen_identity_editText_phone, "5551234");
		screen.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private SipProfile account() {
		// Each test starts with a new database, so the first saved account gets id 1; id -1 means
		// nothing was saved.
		return SipProfile.getProfileFromDbId(app, 1L, DBProvider.ACCOUNT_FULL_PROJECTION);
	}

	private void assertHomeOpened() {
		// Consumes the next started activity; if none was started, the null intent makes the test
		// fail.
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(SipHome.class.getName(), home.getComponent().getClassName());
	}

	/** Registers a new account with the active brand pin. */
	private void register() {
		submit(open(), "1001", "secret", R.id.screen_btnsubmit);
		assertHomeOpened();
	}

	@Test
	public void registersOverMobileDataThroughTheLookUp() {
		register();
		// Over mobile data, the looked-up link is kept under opxmllink_gprs in a preferences file
		// of the same name.
		assertEquals(ProvisioningServer.link(),
				app.getSharedPreferences("opxmllink_gprs", Context.MODE_PRIVATE).getString("opxmllink_gprs", ""));
		assertEquals("sip.brand1001.test", prefs.getString("regIp", ""));
		assertEquals("proxy.brand1001.test", prefs.getString("proxyIp", ""));
		assertEquals("900", prefs.getString("rereg", ""));
		SipProfile account = account();
		assertEquals(1, account.id);
		assertEquals("1001", account.display_name);
		assertEquals("alice", account.username);
		assertEquals("secret", account.data);
		// The phone number comes first, then the SIP address of the username at the registrar from
		// the answer.
		assertEquals("5551234<sip:alice@sip.brand1001.test>", account.acc_id);
		assertEquals(900, account.reg_timeout);
	}

	@Test
	public void registersOverWifiWithTheSavedLink() {
		// With the Wi-Fi link stored and Wi-Fi connected, registration must not use the look-up,
		// as the unchanged look-up count checks.
		app.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).edit()
				.putString("opxmllink", ProvisioningServer.link()).commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		int lookups = ProvisioningServer.lookups;
		register();
		assertEquals(lookups, ProvisioningServer.lookups);
		assertEquals("1001", account().display_name);
	}

	@Test
	public void refusedRegistrationsAreShown() throws Exception {
		UserInfoActivity screen = open();
		// The look-up server is stopped for this one submit; finally starts it again so later
		// submits and tests can reach it.
		ProvisioningServer.stopLookup();
		try {
			submit(screen, "1001", "secret", R.id.screen_btnsubmit);
		} finally {
			ProvisioningServer.start();
		}
		assertEquals("Server Error 2", alert());
		// 9999 and 2002 cover the two refusals the server answers: an unknown brand pin and an
		// inactive one.
		submit(screen, "9999", "secret", R.id.screen_btnsubmit);
		assertEquals("Wrong Brandpin.", alert());
		// the looked-up link is kept, so the next one needs no look-up
		submit(screen, "2002", "secret", R.id.screen_btnsubmit);
		assertEquals("Inactive BrandPin", alert());
		// a device without a mobile radio, Wi-Fi not connected
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Without a usable network a toast shows instead of an alert, and none of the refused
		// attempts saved an account or opened a screen.
		submit(screen, "2002", "secret", R.id.screen_btnsubmit);
		assertEquals("Please make sure your Network Connection is ON", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, account().id);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void resetFetchesTheSettingsAgain() {
		register();
		int requests = ProvisioningServer.requests;
		// The reset button asks the server again even right after a registration, and the new
		// password is stored.
		submit(open(), "1001", "changed", R.id.tv_login_reset);
		assertEquals(requests + 1, ProvisioningServer.requests);
		assertEquals("changed", account().data);
		assertHomeOpened();
	}

	@Test
	public void newAccountRecordsTheDevice() {
		UserInfoActivity screen = open();
		// The looper is not idled after the click, so the device record must be written
		// synchronously by the click itself.
		type(screen, R.id.screen_identity_editText_brandpin, "1001");
		type(screen, R.id.screen_identity_editText_username, "alice");
		screen.findViewById(R.id.screen_btnsubmit).performClick();
		assertEquals("true", prefs.getString("deviceHit", ""));
		assertEquals("1001", prefs.getString("device_brandpin", ""));
		assertEquals("alice", prefs.getString("device_username", ""));
	}

	@Test
	public void savingWithinFourHoursReusesTheStoredSettings() {
		register();
		int requests = ProvisioningServer.requests;
		// A second save right after registering makes no request: the stored settings are reused,
		// opxml_hit reads "false", and the new password is still saved.
		submit(open(), "1001", "changed", R.id.screen_btnsubmit);
		assertEquals(requests, ProvisioningServer.requests);
		assertEquals("changed", account().data);
		assertEquals("5551234<sip:alice@sip.brand1001.test>", account().acc_id);
		assertEquals("false", prefs.getString("opxml_hit", ""));
		assertHomeOpened();
	}

	@Test
	public void savingReregistersWithTheSipService() {
		register();
		// A new binder answers the bind from the home screen's dialer fragment, so the test can
		// watch what saving does to it.
		SipService.SipBinder sip = new SipService.SipBinder();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, "com.raldario.dialer.service.SipService"), sip);
		ActivityController<SipHome> home = Robolectric.buildActivity(SipHome.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// Account 1 is registered first so the checks after saving show that the registration
			// was cleared and the stack was stopped.
			sip.setAccountRegistration(1, 1);
			submit(open(), "1001", "secret", R.id.screen_btnsubmit);
			assertTrue(sip.registered.isEmpty());
			assertEquals(false, sip.running);
		} finally {
			// Destroying the home screen unbinds the service even when an assertion fails.
			home.destroy();
		}
	}

	@Test
	public void settingsAreTakenFromTheAnswer() throws Exception {
		// Seeded with a value to show that a refused answer still overwrites the fields, here
		// leaving registrarIp empty.
		DataParsing.registrarIp = "old";
		assertEquals(2, DataParsing.setOPXMLData(ProvisioningServer.link(), "2002", "", "alice", "secret", "gprs"));
		assertEquals("", DataParsing.registrarIp);
		// An empty link, a path with no settings and a closed port must each make setOPXMLData
		// throw.
		for (String link : new String[] { "", ProvisioningServer.link().replace("opxml", "none"), "http://localhost:1/" }) {
			try {
				DataParsing.setOPXMLData(link, "1001", "", "alice", "secret", "gprs");
				fail("no settings at " + link);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void lookUpKeyRecoversTheLink() {
		// XOR with the same key twice gives back the original text, which is how a hidden link is
		// recovered.
		String hidden = DataParsing.encryptString("http://localhost/opxml", "abcdef");
		assertEquals("http://localhost/opxml", DataParsing.encryptString(hidden, "abcdef"));
		// An empty text gives "error", not an empty string.
		assertEquals("error", DataParsing.encryptString("", "abcdef"));
	}

	@Test
	public void settingsAreFetchedAgainAfterFourHours() {
		// Whole hours: 14399 seconds gives 3 and 14400 gives 4, the edge of the four-hour reuse
		// window.
		assertEquals(3, Splash.splitComponentTimes(4 * 3600 - 1));
		assertEquals(4, Splash.splitComponentTimes(4 * 3600));
	}
}
