package net.ralrolin.utils;

/**
 * Escapes access-group and user names for use in an LDAP distinguished name, and reverses it. The
 * names may hold an attribute type, as in "cn=admins", so '=' is left as it is.
 */
public class NameUtils {
	private static final String SPECIAL_CHARACTERS = ",+\"\\<>;";

	/**
	 * Puts a backslash before each of , + " \ &lt; &gt; ; and before a leading '#' or space and a
	 * trailing space.
	 */
	public static String escapeAclGroup(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (SPECIAL_CHARACTERS.indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' '))
					|| (i == name.length() - 1 && c == ' ')) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Drops the escaping backslashes: "\c" gives c.
	 */
	public static String unescapeAclGroup(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '\\' && i + 1 < name.length()) {
				c = name.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
