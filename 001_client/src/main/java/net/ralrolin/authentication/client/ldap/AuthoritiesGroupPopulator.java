package net.ralrolin.authentication.client.ldap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.ldap.InitialDirContextFactory;
import org.acegisecurity.providers.ldap.populator.DefaultLdapAuthoritiesPopulator;
import org.acegisecurity.userdetails.ldap.LdapUserDetails;
import org.apache.log4j.Logger;

/**
 * Adds authorities for dynamic LDAP groups on top of the default group lookup. A group is dynamic
 * when its entry has a memberURL. The filter taken from that URL is run for the user, and exactly
 * one match grants the plain group name as an authority.
 */
public class AuthoritiesGroupPopulator extends DefaultLdapAuthoritiesPopulator {

	/**
	 * Cached as a marker for groups without memberURL, so such a group is looked up in LDAP only
	 * once.
	 */
	private static class StaticGroup implements Serializable {
		private static final long serialVersionUID = -8719998840895277915L;
	}

	private static class DynamicGroup implements Serializable {
		private static final long serialVersionUID = -8719998840895277915L;

		private String _filter;

		public DynamicGroup(String filter) {
			_filter = filter;
		}

		/**
		 * @return the filter
		 */
		public String getFilter() {
			return _filter;
		}

	}

	private static Logger LOGGER = Logger
			.getLogger(AuthoritiesGroupPopulator.class);

	private final InitialDirContextFactory _initialDirContextFactory;

	private final ILdapService _ldapService;

	/**
	 * Set once in the constructor from the group base. It is cleared for good after a failed group
	 * lookup, because nothing sets it back to true.
	 */
	private boolean _groupSearchEnabled = false;

	private SelfPopulatingCache _filterByDynamicGroups;

	/**
	 * The constructor.
	 * 
	 * @param initialDirContextFactory
	 *            DirContextFactory
	 * @param ldapConfiguration
	 *            The ldap configuration. Without a group base, dynamic group
	 *            searching is disabled.
	 * @param ldapService
	 *            The service used to look up groups and users
	 */
	public AuthoritiesGroupPopulator(
			InitialDirContextFactory initialDirContextFactory,
			LdapConfiguration ldapConfiguration, ILdapService ldapService) {

		// The superclass receives the group base, or the root context when the base is blank, so
		// it always has a search base.
		super(initialDirContextFactory,
				getGroupSearchBaseForDefaultPopulator(ldapConfiguration));
		_ldapService = ldapService;
		_initialDirContextFactory = initialDirContextFactory;

		final String groupBase = ldapConfiguration.getGroupBase();
		// A base made only of whitespace counts as missing and disables dynamic groups.
		if (groupBase == null || groupBase.trim().length() < 1) {
			LOGGER
					.warn("no group search base configured, will not search for dynamic groups");
			_groupSearchEnabled = false;
		} else {
			_groupSearchEnabled = true;
		}

		// Arguments: at most 50000 entries in memory, no disk overflow, eternal, and TTL/TTI of 0.
		// Entries never expire. Only refresh, clearCache or eviction past 50000 entries removes
		// them.
		final Cache memoryOnlyCache = new Cache("group-filter", 50000, false,
				true, 0, 0);
		// Runs on a cache miss, keyed by group name, and its result is stored as the element
		// value.
		CacheEntryFactory factory = new CacheEntryFactory() {
			public Object createEntry(Object key) throws Exception {
				String groupName = (String) key;
				Attributes groupAttributes;
				try {
					groupAttributes = _ldapService.getGroupAttributes(groupName);
				} catch (Throwable t) {
					LOGGER.debug("Group '" + groupName + "' not found.");
					return null;
				}
				Attribute attribute = groupAttributes.get("memberURL");
				if (attribute != null) {
					// A malformed memberURL throws here and is not caught in the factory. The
					// cache get then fails, which disables dynamic groups in
					// getDynamicGroupFiltersByGroup.
					String filter = getFilterToken(attribute);
					LOGGER.debug("identified '" + groupName
							+ "' as dynamic group, filter is '" + filter + "'");
					return new DynamicGroup(filter);
				} else {
					LOGGER
							.debug("Group '" + groupName
									+ "' identified as static group.");
					return new StaticGroup();
				}
			}
		};
		_filterByDynamicGroups = new SelfPopulatingCache(memoryOnlyCache,
				factory);
		_filterByDynamicGroups.initialise();
	}

	/**
	 * 
	 * @param ldapConfiguration
	 *            The ldap configuration
	 * @return The group base, or the root context if no group base is
	 *         configured
	 */
	private static String getGroupSearchBaseForDefaultPopulator(
			LdapConfiguration ldapConfiguration) {
		String groupBase = ldapConfiguration.getGroupBase();
		if ((groupBase == null) || (groupBase.trim().length() < 1)) {
			groupBase = ldapConfiguration.getRootContext();
		}
		return groupBase;
	}

	/**
	 * 
	 * @see org.acegisecurity.providers.ldap.populator.DefaultLdapAuthoritiesPopulator#getAdditionalRoles(org.acegisecurity.userdetails.ldap.LdapUserDetails)
	 */
	@Override
	protected Set getAdditionalRoles(LdapUserDetails ldapUser) {
		LOGGER.debug("Getting additional roles for LDAP user "
				+ ldapUser.getUsername());
		if (_groupSearchEnabled) {
			LoginMetaData loginMetaData = _ldapService.getLoginMetaData();
			// With no login metadata, activeGroups is null, and every group name from the service
			// is checked.
			return getDynamicGroups(ldapUser.getUsername(),
					loginMetaData == null ? null : loginMetaData
							.getActiveGroups());
		}
		return null;
	}

	/**
	 * @return a map of the dynamic groups among the active groups (all groups
	 *         if none are given) and their filters, or null if group search is
	 *         disabled.
	 */
	private Map<String, String> getDynamicGroupFiltersByGroup(
			Set<String> activeGroups) {
		if (!_groupSearchEnabled) {
			return null;
		}
		try {
			// Only null means all groups. An empty set gives an empty map and no dynamic
			// authorities.
			if (activeGroups == null) {
				activeGroups = new HashSet<String>(Arrays.asList(_ldapService
						.getGroupNames()));
			}
			Map<String, String> activeFilters = new HashMap<String, String>();
			for (String activeGroup : activeGroups) {
				// On a miss this runs the factory, so the first check of each group costs one LDAP
				// lookup.
				Element element = _filterByDynamicGroups.get(activeGroup);
				// Both failed lookups (null value) and static groups are skipped.
				if (element != null
						&& element.getValue() instanceof DynamicGroup) {
					DynamicGroup dynamicGroup = (DynamicGroup) element
							.getValue();
					activeFilters.put(activeGroup, dynamicGroup.getFilter());
				}
			}
			return activeFilters;
		} catch (Exception e) {
			// Any failure turns dynamic group support off for the rest of this instance's life, so
			// later calls return null. The current caller still gets the exception, wrapped.
			_groupSearchEnabled = false;
			LOGGER
					.error(
							"error retrieving groups - disabling dynamic group support",
							e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * if dynamic group support is enabled, retrieve all groups that user
	 * specified by loginName is member of
	 * 
	 * @param userName
	 *            user to retrieve groups for
	 * @param activeGroups
	 *            the groups to check, or null to check all groups
	 * @return the authorities of the dynamic groups that apply to the user
	 *         specified, or null if group search is disabled.
	 */
	public Set<GrantedAuthority> getDynamicGroups(String userName,
			Set<String> activeGroups) {
		LOGGER.debug("Getting dynamic groups for user " + userName);
		Map<String, String> dynamicGroupFiltersByGroup = getDynamicGroupFiltersByGroup(activeGroups);
		if (dynamicGroupFiltersByGroup == null) {
			return null;
		}
		// One context is shared by every filter search for this user and closed in the finally
		// block, even when a search throws.
		DirContext dirContext = _initialDirContextFactory.newInitialDirContext();
		try {
			// The capacity of 3 is only a sizing hint, and the set grows as needed.
			Set<GrantedAuthority> returnGroups = new HashSet<GrantedAuthority>(3);
			Set<String> dynamicGroups = dynamicGroupFiltersByGroup.keySet();
			for (String dynamicGroup : dynamicGroups) {
				String filter = dynamicGroupFiltersByGroup.get(dynamicGroup);
				SearchResult[] searchResults = _ldapService.searchUser(userName, filter, dirContext);
				// Exactly one match grants the group. Zero matches are skipped. More than one
				// aborts the whole call and discards groups already found.
				if (searchResults.length == 1) {
					returnGroups
							.add(new GrantedAuthorityImpl(dynamicGroup));
				} else if (searchResults.length > 1) {
					throw new RuntimeException("found multiple users for " + userName + "/" + filter);
				}
			}
			return returnGroups;
		} finally {
			close(dirContext);
			LOGGER.debug("Getting dynamic groups for user " + userName
					+ " done");
		}
	}

	private void close(DirContext ctx) {
		if (ctx != null) {
			try {
				// Close failures are logged but not rethrown, so they cannot replace the result or
				// an exception from the search.
				ctx.close();
			} catch (Throwable e) {
				LOGGER.error("error closing context", e);
			}
		}
	}

	/**
	 * extract the filter from an LDAP MemberURL attribute:
	 * 
	 * <pre>
	 *  objectclass: groupOfURLs
	 *  memberurl: ldap:///dc=example,dc=com??sub?(mail=*)
	 * </pre>
	 * 
	 * we go from
	 * <ul>
	 * <li>ldap:///dc=example,dc=com??sub?(mail=*)</li>
	 * <li>to (mail=*)</li>
	 * </ul>
	 * 
	 * @param attribute
	 *            the MemberURL attribute
	 * @return the filter from the first '(' to the last ')'
	 */
	private String getFilterToken(Attribute attribute) {
		String attributeString = getAttributeString(attribute);
		try {
			return attributeString.substring(attributeString
					.indexOf('('), attributeString.lastIndexOf(')') + 1);
		} catch (RuntimeException e) {
			throw new RuntimeException("could not extract filter token from '"
					+ attributeString + "'");
		}
	}

	private String getAttributeString(Attribute attribute) {
		try {
			// Only the first value of the attribute is read, so further memberURL values are
			// ignored.
			return attribute.get().toString();
		} catch (NamingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called just before this instance will be garbage collected to give
	 * subclasses a chance to perform any final cleanup of resources, etc.
	 * 
	 * @throws Throwable
	 *             the Exception raised by this method
	 */
	@Override
	protected void finalize() throws Throwable {
		// Disposes the cache when the instance is collected, even if dispose was never called
		// explicitly.
		dispose();
		super.finalize();
	}

	/**
	 * When dispose is called the {@link SelfPopulatingCache} and all related
	 * resources going to be disposed. Note that only call this method if you
	 * <strong>really</strong> know what happening.
	 */
	public void dispose() {
		// The field is nulled after disposal, so a second dispose and clearCache do nothing.
		if (_filterByDynamicGroups != null) {
			LOGGER.info("Disposing cached filters of dynamic groups.");
			_filterByDynamicGroups.dispose();
			_filterByDynamicGroups = null;
		}
	}

	/**
	 * This method should be called to refresh the cached filters of dynamic
	 * groups. To do that we remove all elements from the cache which return
	 * null on a request and subsequently initiate a {@link SelfPopulatingCache}
	 * refresh.
	 */
	public void refresh() {
		LOGGER.info("Refreshing filters of dynamic LDAP groups...");
		// Groups whose lookup failed are removed first. They are retried only when asked for
		// again, not re-fetched by the refresh below.
		List<String> keys = _filterByDynamicGroups.getKeys();
		for (String key : keys) {
			// The key is present, so this get returns the cached element without running the
			// factory.
			Element element = _filterByDynamicGroups.get(key);
			if (element != null && element.getValue() == null) {
				LOGGER.info("Removing group '" + key + "' from cache.");
				_filterByDynamicGroups.remove(key);
			}
		}
		_filterByDynamicGroups.refresh();
		LOGGER.info("Refreshing filters of dynamic LDAP groups...done ("
				+ _filterByDynamicGroups.getSize() + " elements in cache)");
	}

	public void clearCache() {
		if (_filterByDynamicGroups != null) {
			LOGGER.info("Clear cached filters of dynamic groups.");
			// Empties the cache, so the next check of each group goes back to LDAP.
			_filterByDynamicGroups.removeAll();
		}
	}
}
