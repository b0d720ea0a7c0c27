package com.raldario.dialer.widgets;

import android.content.Context;
import android.provider.Settings;

import com.raldario.dialer.utils.PreferencesProviderWrapper;

/**
 * Account chooser; records which device an account was set up on.
 */
public class AccountChooserButton {

	/**
	 * Keeps the device's id with the brand pin and username it was checked
	 * for.
	 */
	public static void checkDevice(Context context, String brandpin,
			String username) {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(context);
		prefs.setPreferenceStringValue("device_id", Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID));
		prefs.setPreferenceStringValue("device_brandpin", brandpin);
		prefs.setPreferenceStringValue("device_username", username);
	}
}
