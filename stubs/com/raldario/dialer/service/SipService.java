/*
 * Stand-in for the SIP engine, which is not rebuilt here: a plain service whose
 * binder keeps which accounts are registered and whether the stack runs.
 */
package com.raldario.dialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.raldario.dialer.api.ISipService;

import java.util.Set;
import java.util.TreeSet;

public class SipService extends Service {

	/** The binder handed to the screens; its state can be read. */
	public static class SipBinder extends Binder implements ISipService {
		public final Set<Integer> registered = new TreeSet<>();
		public boolean running = true;

		@Override
		public synchronized void setAccountRegistration(int accountId, int renew) {
			if (renew > 0) {
				running = true;
				registered.add(accountId);
			} else {
				registered.remove(accountId);
			}
		}

		@Override
		public synchronized void sipStop() {
			registered.clear();
			running = false;
		}
	}

	private final SipBinder binder = new SipBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
