/*
 * Splits a login at its last backslash into the part before it and the part after it.
 */
package net.ralrolin.authentication.client.ldap.utils;

/**
 * Helper utils for ldap classes.
 */
public class LdapNameUtils {

	public static String extractOUFromLogin(String login) {
		String result = null;
		int index = -1;
		// With no backslash, both methods return null; for "A\B\jo" the OU is "A\B" and the user
		// name is "jo".
		if ((index = login.lastIndexOf("\\")) != -1) {
			result = login.substring(0, index);
		}

		return result;
	}

	public static String extractUserNameFromLogin(String login) {
		String result = null;
		int index = -1;

		if ((index = login.lastIndexOf("\\")) != -1) {
			result = login.substring(index + 1, login.length());
		}

		return result;
	}

}
