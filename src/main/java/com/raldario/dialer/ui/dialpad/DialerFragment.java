package com.raldario.dialer.ui.dialpad;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.raldario.dialer.api.ISipService;

/**
 * The dialer. It binds the SIP service, declared in the manifest, and hands
 * it on through {@link #service} while bound.
 */
public class DialerFragment extends Fragment {

	private static final String SIP_SERVICE = "com.raldario.dialer.service.SipService";

	/** The SIP service while it is bound, null otherwise. */
	public static ISipService service;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = (ISipService) binder;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().bindService(
				new Intent().setClassName(getActivity(), SIP_SERVICE),
				connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		getActivity().unbindService(connection);
		service = null;
		super.onDestroy();
	}
}
