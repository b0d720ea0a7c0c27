package com.raldario.dialer.ui;

import android.app.Activity;
import android.os.Bundle;

import com.raldario.dialer.ui.dialpad.DialerFragment;

/**
 * Home screen, opened once the account is saved. It hosts the dialer.
 */
public class SipHome extends Activity {

	public static boolean home_status = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new DialerFragment()).commit();
		}
	}
}
