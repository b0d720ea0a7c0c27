/*
 * Robolectric tests of the account screen that open a fresh activity through open(), sometimes
 * after storing an account through the content resolver, then read widget text, hints and
 * visibility or click views and check the outcome. A screen with no stored account is set up for
 * registration, one with a stored account is filled from it, and an empty login is refused with a
 * dialog.
 */
package com.raldario.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.raldario.dialer.R;
import com.raldario.dialer.api.SipProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	/**
	 * setup() takes the activity through create, start and resume, so its views exist and are
	 * filled in before any assertion reads them.
	 */
	private static UserInfoActivity open() {
		return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	/**
	 * EditText extends TextView, so this one cast reads both the form fields and the plain labels.
	 */
	private static String text(UserInfoActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void newAccountAsksForRegistration() {
		UserInfoActivity screen = open();
		assertEquals("Enter Brand Pin", ((EditText) screen.findViewById(R.id.screen_identity_editText_brandpin)).getHint());
		assertEquals("Enter Phone No", ((EditText) screen.findViewById(R.id.screen_identity_editText_phone)).getHint());
		assertEquals("Registration", text(screen, R.id.con_add_settings));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_login_reset).getVisibility());
		assertEquals("Version:1.0", text(screen, R.id.tv_login_version));
	}

	@Test
	public void existingAccountIsPrefilled() {
		SipProfile account = new SipProfile();
		account.display_name = "1001";
		account.username = "alice";
		account.data = "secret";
		// acc_id holds a phone number followed by a SIP URI in angle brackets; the test expects
		// the phone field to show only the part before '<', here "5551234".
		account.acc_id = "5551234<sip:alice@sip.test>";
		ContentValues values = account.getDbContentValues();
		// The account is stored before open() runs, so it is already there when the screen fills
		// its fields at start-up.
		RuntimeEnvironment.getApplication().getContentResolver().insert(SipProfile.ACCOUNT_URI, values);

		UserInfoActivity screen = open();
		assertEquals("1001", text(screen, R.id.screen_identity_editText_brandpin));
		assertEquals("alice", text(screen, R.id.screen_identity_editText_username));
		assertEquals("secret", text(screen, R.id.screen_identity_editText_password));
		assertEquals("5551234", text(screen, R.id.screen_identity_editText_phone));
		assertEquals("Settings", text(screen, R.id.con_add_settings));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_login_reset).getVisibility());
	}

	@Test
	public void showPasswordTogglesMasking() {
		UserInfoActivity screen = open();
		CheckBox show = screen.findViewById(R.id.screen_identity_checkBox_showPassword);
		EditText password = screen.findViewById(R.id.screen_identity_editText_password);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		// The first click unmasks the password and shows the active checkbox drawable; the second
		// click masks it again and restores the normal drawable.
		show.performClick();
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(R.drawable.checkbox_active, shadowOf(show).getButtonDrawableId());

		show.performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(R.drawable.checkbox_normal, shadowOf(show).getButtonDrawableId());
	}

	@Test
	public void cancelAndBackFinish() {
		UserInfoActivity screen = open();
		screen.findViewById(R.id.screen_btncancel).performClick();
		assertTrue(screen.isFinishing());

		// A second screen is needed because the first one is already finishing after the cancel
		// click.
		screen = open();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyCredentialsAreRefused() {
		UserInfoActivity screen = open();
		((EditText) screen.findViewById(R.id.screen_identity_editText_brandpin)).setText("1001");
		// Only the brand pin is filled in, so the username and password are still empty when
		// submit is clicked.
		screen.findViewById(R.id.screen_btnsubmit).performClick();
		// Queued main-thread work runs first, so a dialog shown from the click handling is present
		// before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" Please enter the credentials ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(screen.isFinishing());
	}
}
