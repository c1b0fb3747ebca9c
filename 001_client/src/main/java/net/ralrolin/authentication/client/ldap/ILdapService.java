/*
 * Declares the LDAP operations a client uses: configuring, authenticating users against optional
 * active groups, looking up users, groups and login metadata, and dispose, refresh and clearCache
 * for cached data.
 */
package net.ralrolin.authentication.client.ldap;

import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public interface ILdapService {

	void configure(LdapConfiguration configuration);

	String[] authenticateUser(String userName, String password,
			Set<String> activeGroups);

	void authenticateTestUser(LdapConfiguration configuration);

	String[] getGroupNames();

	SearchResult[] searchUser(String login, String searchFilter);

	/**
	 * Takes a caller-owned context, so many searches can share one context that the caller closes.
	 */
	SearchResult[] searchUser(String login, String searchFilter,
			DirContext dirContext);

	Attributes getUserAttributes(String userName);

	Attributes getGroupAttributes(String groupName);

	LoginMetaData getLoginMetaData();

	void dispose();

	void refresh();

	void clearCache();

}
