package net.ralrolin.utils;

/**
 * Helpers for log messages.
 */
public class LoggingUtils {

	/**
	 * @return null for null, otherwise a mask that tells nothing of the password, not even its
	 *         length
	 */
	public static String hidePassword(String password) {
		return password == null ? null : "********";
	}
}
