package com.raldario.dialer.api;

import android.os.RemoteException;

/**
 * What the SIP service's binder offers to the screens.
 */
public interface ISipService {

	/**
	 * Registers the account (renew above 0) or unregisters it (renew 0).
	 */
	void setAccountRegistration(int accountId, int renew) throws RemoteException;

	/** Stops the SIP stack. */
	void sipStop() throws RemoteException;
}
