/*
 * Calls refresh on the authenticator given at construction each time a Timer runs this task, so
 * that authenticator is refreshed on a schedule.
 */
package net.ralrolin.authentication.client;

import java.util.TimerTask;

/**
 * Timer task for refreshing authenticators.
 */
public class AuthenticatorRefreshTimerTask extends TimerTask {

	private IAuthenticator _authenticator;

	public AuthenticatorRefreshTimerTask(IAuthenticator authenticator) {
		_authenticator = authenticator;
	}

	public void run() {
		_authenticator.refresh();
	}
}
