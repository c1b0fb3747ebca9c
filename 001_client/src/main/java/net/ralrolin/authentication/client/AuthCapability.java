package net.ralrolin.authentication.client;

/**
 * Authenticator capabilities. This enumeration does not currently
 * enumerate all possible operations, rather just ones that may vary
 * between some authenticators but not others.
 */
public enum AuthCapability {
	
	/**
	 * Token login; authenticators without it may throw UnsupportedOperationException.
	 */
	AUTHENTICATE_TOKEN
	
}
