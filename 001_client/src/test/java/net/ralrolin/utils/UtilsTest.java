/*
 * Checks two utilities: IncludeExcludeFilter admits a name when no include pattern is set or one
 * matches, and no exclude pattern matches; NameUtils escapes the special characters of a group
 * name with backslashes and reverses that exactly.
 */
package net.ralrolin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void filterIncludesWhenNoIncludeOrOneMatchesAndNoExcludeMatches() {
		IncludeExcludeFilter filter = new IncludeExcludeFilter("group");
		filter.setIncludePatterns(null);
		filter.setExcludePatterns(null);
		assertTrue(filter.shouldBeIncluded("cn=admins"));

		// Patterns are comma-separated, with spaces allowed, and must match the whole name:
		// cn=admins2 fails against cn=admins.
		filter.setIncludePatterns("cn=dev.*, cn=admins");
		assertTrue(filter.shouldBeIncluded("cn=admins"));
		assertTrue(filter.shouldBeIncluded("cn=developers"));
		assertFalse(filter.shouldBeIncluded("cn=admins2"));

		filter.setExcludePatterns("cn=devops");
		assertFalse(filter.shouldBeIncluded("cn=devops"));
		assertTrue(filter.shouldBeIncluded("cn=developers"));
	}

	@Test
	public void aclGroupEscapingKeepsEqualsAndReverses() {
		String name = "cn=a,b+c\"d\\e<f>g;h ";
		String escaped = NameUtils.escapeAclGroup(name);
		// The = stays as it is, while , + " \ < > ; and the trailing space each get a backslash.
		assertEquals("cn=a\\,b\\+c\\\"d\\\\e\\<f\\>g\\;h\\ ", escaped);
		assertEquals(name, NameUtils.unescapeAclGroup(escaped));
		assertEquals("\\#x", NameUtils.escapeAclGroup("#x"));
	}

}
