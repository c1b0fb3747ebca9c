/*
 * Authenticates users against an LDAP directory through Acegi and lists the directory's groups.
 * configure turns an LdapConfiguration into a pooled JNDI context factory and a bind-based
 * LdapAuthenticationProvider; it must run before any lookup or login. authenticateUser binds the
 * user and turns the returned authorities into lowercased, fully qualified group names. All groups
 * under the group base are collected by walking nested ou= containers with listBindings, paged
 * when a page size is set, and cached under one key until the cache is cleared, refreshed or
 * reconfigured. During a login, a thread-local LoginMetaData keeps the login as typed, so
 * getUserAttributes and searchUser on that thread resolve it, OU part included.
 */
package net.ralrolin.authentication.client.ldap;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import net.ralrolin.authentication.client.ldap.utils.LdapNameUtils;
import net.ralrolin.utils.LoggingUtils;
import net.ralrolin.utils.NameUtils;
import net.sf.ehcache.Cache;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.ldap.DefaultInitialDirContextFactory;
import org.acegisecurity.ldap.search.FilterBasedLdapUserSearch;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.acegisecurity.providers.ldap.LdapAuthenticationProvider;
import org.acegisecurity.providers.ldap.authenticator.BindAuthenticator;
import org.apache.log4j.Logger;

/**
 * 
 * The LdapService provides utility methods to interact with LDAP directory services.
 * <p>
 * Usage hint: if you think on performance create only one LdapService instance, because the creation is very time consuming:
 * <ul>
 * <li>open a connection</li>
 * <li>list all groups</li>
 * </ul>
 * <p>
 * There is no difference in creating more than one service instance. <code>dispose</code> is called in <code>finalize</code> so that the groups cache and the authorities populator are released.
 * 
 * 
 * <h2>Provided methods</h2>
 * <h3>configure</h3>
 * use the <code>LdapConfiguration</code> to setup the the LDAP service as e.g. server url, port, authentication type ...
 * <p>
 * It will create the single managing objects:
 * <ul>
 * <li>_contextFactory</li>
 * <li>_authoritiesPopulator</li>
 * <li>_ldapProvider</li>
 * </ul>
 * <h3>authenticateUser</h3>
 * Authenticate the user against the LDAP system. If the authentication was successfully the service will perform a group membership scan.
 * 
 * <h3>listBindings</h3>
 * returns all objects under the base-node.
 * 
 * @see LdapConfiguration
 */
public class LdapService implements ILdapService
{

	/**
	 * Both defaults are in milliseconds, the unit JNDI reads for these properties: 30000 is 30
	 * seconds to connect, and 300000 is 5 minutes before an idle pooled connection is closed.
	 */
	public static final int DEFAULT_LDAP_CONNECT_TIMEOUT = 30000;
	public static final int DEFAULT_LDAP_CONNECTION_MAX_IDLE_TIME = 300000;
	private static Logger LOGGER = Logger.getLogger(LdapService.class);
	private int _ldapConnectTimeout = DEFAULT_LDAP_CONNECT_TIMEOUT;
	private int _ldapConnectionMaxIdleTime = DEFAULT_LDAP_CONNECTION_MAX_IDLE_TIME;

	protected DefaultInitialDirContextFactory _contextFactory;
	private LdapAuthenticationProvider _ldapProvider;
	protected LdapConfiguration _ldapConfiguration;
	/**
	 * With find, group(1) is the first cn= part and group(2) is everything from the next ",ou="
	 * on; "cn=Admins,ou=groups,dc=ex" gives "cn=Admins" and ",ou=groups,dc=ex".
	 */
	private static final Pattern FQ_GROUP_NAME_PATTERN = Pattern.compile("(cn=.*?)(,ou=.*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Used with matches(): the lazy group(1) stops at the first "cn=" in any case and group(2)
	 * takes the rest, so only that one prefix gets rewritten.
	 */
	private static final Pattern CN_PATTERN = Pattern.compile("(.*?)cn=(.*?)", Pattern.CASE_INSENSITIVE);
	/* matches strings with ldap OU pattern */
	private static final Pattern STARTS_WITH_OU_PATTERN = Pattern.compile("^ou=.*", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches an OU already written as a DN fragment (starting with c= or ou= and a non-empty
	 * value), as opposed to a backslash-separated path; see getUserDomain.
	 */
	private static final Pattern STARTS_WITH_COU_PATTERN = Pattern.compile("(c|ou)=.+", Pattern.CASE_INSENSITIVE);
	/**
	 * Set only for the length of an authenticateUser call and removed in its finally block, so
	 * pooled threads never see an earlier login.
	 */
	protected ThreadLocal<LoginMetaData> _loginMetaData = new ThreadLocal<LoginMetaData>();
	/**
	 * The only key the group cache factory answers; any other key yields a null entry.
	 */
	private static final Serializable ALL_GROUPS = "all groups";
	/**
	 * Passed to each FilterBasedLdapUserSearch, so user lookup either covers the whole subtree
	 * under the user domain or only its direct children.
	 */
	protected boolean _searchUserSubtree = false;

	/**
	 * self populating cache holding the fully qualified group names under the key ALL_GROUPS.
	 */
	protected SelfPopulatingCache _cachedGroups;

	/**
	 * Created lazily by createProvider and shared by every provider until configure or dispose
	 * releases it.
	 */
	protected AuthoritiesGroupPopulator _authoritiesPopulator;

	public LdapService()
	{
		this(DEFAULT_LDAP_CONNECT_TIMEOUT, DEFAULT_LDAP_CONNECTION_MAX_IDLE_TIME, false);
	}

	/**
	 * 
	 * @param ldapConnectTimeout
	 *            the timout to connect to a ldap entry, see DEFAULT_* constants for the default values (the timeout is also set as system property).
	 */
	public LdapService(int ldapConnectTimeout, int ldapConnectionMaxIdleTime, boolean searchUserSubtree)
	{
		// setup connection pooling
		_ldapConnectTimeout = ldapConnectTimeout;
		// These end up in JVM-wide system properties, so each new instance overwrites the values
		// set by instances built before it.
		_ldapConnectionMaxIdleTime = ldapConnectionMaxIdleTime;
		_searchUserSubtree = searchUserSubtree;
		setConnectionProperties();

		// setup the cache that holds the group names
		Cache memoryOnlyCache = new Cache("ldap-groups", 50000, false, true, 0, 0);

		// Called on a cache miss; the array it returns becomes the cached value for ALL_GROUPS.
		CacheEntryFactory factory = new CacheEntryFactory()
		{

			@Override
			public Object createEntry(Object key) throws Exception
			{
				if (!key.equals(ALL_GROUPS))
				{
					return null;
				}

				LOGGER.info("Getting group names from LDAP system...");

				try
				{
					// Reads the configuration when the cache loads, so configure has to have run
					// before the first getGroupNames call.
					String groupBase = _ldapConfiguration.getGroupBase();

					// With no usable group base the cached value is null, and getGroupNames then
					// returns null instead of an empty array.
					if (null == groupBase || groupBase.trim().length() < 1)
					{
						return null;
					}

					List<String> bindingNames = listBindings(groupBase);
					return bindingNames.toArray(new String[bindingNames.size()]);
				}
				finally
				{
					LOGGER.info("Getting group names from LDAP system... done");
				}

			}
		};

		// The wrapper loads missing entries through the factory on get; initialise is called
		// before the cache is handed out.
		_cachedGroups = new SelfPopulatingCache(memoryOnlyCache, factory);
		_cachedGroups.initialise();
	}

	private void setConnectionProperties()
	{
		// JNDI reads the pool's idle timeout only from this system property; the connect timeout
		// is also put into each context environment in createContextFactory.
		System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", _ldapConnectionMaxIdleTime + "");
		System.setProperty("com.sun.jndi.ldap.connect.timeout", _ldapConnectTimeout + "");
	}

	/**
	 * Order matters: the old populator is released before createProvider runs, because
	 * createProvider reuses any non-null populator, which would keep it bound to the old context
	 * factory. In multiple-OU mode no provider is built here, since each login needs its own
	 * OU-specific user base. Clearing the cache makes the next getGroupNames reload the groups
	 * with the new settings.
	 */
	public void configure(LdapConfiguration ldapConfiguration)
	{
		_ldapConfiguration = ldapConfiguration;
		_contextFactory = createContextFactory(ldapConfiguration);

		if (_authoritiesPopulator != null)
		{
			_authoritiesPopulator.dispose();
			_authoritiesPopulator = null;
		}
		if (!_ldapConfiguration.isMultipleOUs())
		{
			_ldapProvider = createProvider(this, _contextFactory, ldapConfiguration, null);
		}

		_cachedGroups.removeAll();
	}

	/**
	 * test the configuration by running a authentication.
	 * a separate service instance is used, so the given LDAP configuration can be tested first.
	 * 
	 * @param ldapConfiguration
	 */
	public void authenticateTestUser(LdapConfiguration ldapConfiguration)
	{
		// The test password is masked by LoggingUtils.hidePassword before it is logged.
		LOGGER.info("Authenticate test user[username=" + ldapConfiguration.getTestUsername() + ", password=" + LoggingUtils.hidePassword(ldapConfiguration.getTestPassword())
				+ "] for configuration " + ldapConfiguration);

		// A throwaway instance keeps this service's configuration, provider and group cache
		// untouched while the new settings are tried; its constructor rewrites the same timeout
		// system properties.
		LdapService ldapService = new LdapService(_ldapConnectTimeout, _ldapConnectionMaxIdleTime, _searchUserSubtree);
		try
		{
			ldapService.configure(ldapConfiguration);
			// The null group list skips the membership scan; a failed bind surfaces as the
			// exception thrown by the provider.
			ldapService.authenticateUser(ldapConfiguration.getTestUsername(), ldapConfiguration.getTestPassword(), null, new HashSet<String>());
		}
		finally
		{
			// Runs even when authentication fails, so the test instance's cache and populator are
			// always released.
			ldapService.dispose();
		}
	}

	/**
	 * try to authenticate the user and performs a membership scan.
	 * 
	 * @param userName
	 *            the userName to log-in.
	 * @param passwd
	 *            the plain password of the user.
	 * @return a <code>String</code> array of this user's groups.
	 */
	public String[] authenticateUser(String userName, String passwd, Set<String> activeGroups)
	{
		// The membership scan fills this list; it stays empty only if the user holds no
		// authorities.
		List<String> groups = new ArrayList<String>();
		authenticateUser(userName, passwd, groups, activeGroups);
		return groups.toArray(new String[groups.size()]);
	}

	private void authenticateUser(String userName, String passwd, List<String> groups, Set<String> activeGroups)
	{
		// Stored before the provider runs, with the login still carrying its OU part, because the
		// user name is stripped of it below.
		_loginMetaData.set(new LoginMetaData(userName, activeGroups));
		try
		{
			LdapAuthenticationProvider ldapProvider;
			if (null == _ldapConfiguration)
			{
				throw new IllegalStateException("Ldap service has not been configured yet. Please call configure first.");
			}
			// In multiple-OU mode the login carries the OU, which LdapNameUtils splits off, and a
			// new provider is built for every call with that OU's user domain; createProvider
			// throws OuRequiredException if no OU was found.
			if (_ldapConfiguration.isMultipleOUs())
			{
				String ou = LdapNameUtils.extractOUFromLogin(userName);
				userName = LdapNameUtils.extractUserNameFromLogin(userName);
				ldapProvider = createProvider(this, _contextFactory, _ldapConfiguration, ou);
			}
			else
			{
				ldapProvider = _ldapProvider;
			}
			if (null == ldapProvider)
			{
				throw new IllegalStateException("Ldap service has not been configured yet. Please call configure first.");
			}
			authenticateUser(ldapProvider, userName, passwd, groups);
		}
		finally
		{
			_loginMetaData.remove();
		}
	}

	private void authenticateUser(LdapAuthenticationProvider provider, String userName, String passwd, List<String> groups)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("authenticate user '" + userName + "'");
		}
		// The provider performs the bind; bad credentials end here with its exception, before any
		// group is read.
		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(userName, passwd);
		Authentication authentication = provider.authenticate(token);
		if (groups != null)
		{
			getGroupMemberships(authentication, groups);
		}
	}

	private void getGroupMemberships(Authentication authentication, List<String> groups)
	{
		GrantedAuthority[] authorities = authentication.getAuthorities();
		getGroupMemberships(authorities, groups);
	}

	/**
	 * Each authority that already holds a cn=...,ou=... name is kept after
	 * normalizeAuthorityString; any other is taken as a bare common name and qualified with the
	 * group base. E.g. "Admins" with group base "ou=groups,dc=ex" becomes
	 * "cn=admins,ou=groups,dc=ex" after lowercasing.
	 */
	protected void getGroupMemberships(GrantedAuthority[] authorities, List<String> groups)
	{
		for (int i = 0; i < authorities.length; ++i)
		{
			String authorityString = authorities[i].getAuthority();

			Matcher matcher = FQ_GROUP_NAME_PATTERN.matcher(authorityString);
			String name;
			if (matcher.find())
			{
				name = normalizeAuthorityString(authorityString);
			}
			else
			{
				name = String.format("cn=%s,%s", authorityString, _ldapConfiguration.getGroupBase());
			}
			groups.add(name.toLowerCase());
		}
	}

	/**
	 * some of the commercial LDAP systems return a different character case in the authority string.
	 * e.g. an LDAP system may return the authority string with these possible character cases:
	 * 1. (cn=sample.user,ou=example_groups)
	 * 2. (cn=sample.user,ou=Example_groups)
	 * 3. (cN=sample.user,ou=example_groups)
	 * 4. (cN=sample.user,ou=Example_groups)
	 * 5. (Cn=sample.user,ou=example_groups)
	 * 
	 * so the task of this method is to convert case 3, 4 and 5 to style 1 or 2.
	 * 
	 * @param string
	 *            the original searchResult attribute, containing the fully qualified group name.
	 * @return normalized string with lower cased cn=.
	 */
	protected String normalizeAuthorityString(String string)
	{
		// E.g. "Cn=Admins,ou=Groups" becomes "cn=Admins,ou=Groups"; only the first cn= is changed,
		// and a string without any cn= comes back unchanged.
		Matcher matcher = CN_PATTERN.matcher(string);
		if (matcher.matches())
		{
			return matcher.group(1) + "cn=" + matcher.group(2);
		}
		return string;
	}

	/**
	 * 
	 * @return a String[] with the group names as fully qualified string
	 */
	public String[] getGroupNames()
	{
		// The first call runs the cache factory, which lists the groups from LDAP; later calls
		// return the cached array until clearCache, refresh or configure.
		return (String[]) _cachedGroups.get(ALL_GROUPS).getValue();
	}

	public Attributes getUserAttributes(String userName)
	{
		// getLogin prefers the login stored for the current authentication, so a callback during
		// login gets the OU-qualified form.
		String login = getLogin(userName);
		String ldapName = getLdapNameFromLogin(login);
		return getAttributes(ldapName);
	}

	private String getLogin(String userName)
	{
		LoginMetaData storedLogin = _loginMetaData.get();
		return (storedLogin != null) ? storedLogin.getUsername() : userName;
	}

	public Attributes getGroupAttributes(String fqGroupName)
	{
		// Only the cn part goes through NameUtils.escapeAclGroup; the ",ou=..." remainder is only
		// normalized, then both are joined into the lookup name.
		Matcher matcher = FQ_GROUP_NAME_PATTERN.matcher(fqGroupName);
		if (matcher.find())
		{
			String cn = normalizeAuthorityString(matcher.group(1));
			String rest = normalizeAuthorityString(matcher.group(2));
			String ldapName = NameUtils.escapeAclGroup(cn) + rest;

			return getAttributes(ldapName);
		}

		// Input without a cn=...,ou=... sequence cannot be resolved to a group entry.
		throw new IllegalArgumentException("No fully quallified group name supplied");
	}

	private Attributes getAttributes(String name)
	{
		DirContext ctx = null;
		Attributes attributes = null;
		try
		{
			// Adding the whole DN as a single component keeps JNDI from treating any "/" inside it
			// as a composite-name separator.
			Name compositeName = new CompositeName().add(name);
			// Each lookup takes its own context from the pooled factory and closes it in finally,
			// even when the lookup throws.
			ctx = _contextFactory.newInitialDirContext();
			attributes = ctx.getAttributes(compositeName);
		}
		catch (NamingException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			close(ctx);
		}
		return attributes;
	}

	/**
	 * This overload owns its context and closes it; the other one uses the caller's context and
	 * leaves it open.
	 */
	public SearchResult[] searchUser(String userName, String filter)
	{
		DirContext dirContext = _contextFactory.newInitialDirContext();
		try
		{
			return searchUser(userName, filter, dirContext);
		}
		finally
		{
			close(dirContext);
		}
	}

	/**
	 * The search base is the user's own DN from getLdapNameFromLogin, searched with subtree scope,
	 * and every result is read into the list before the enumeration is closed. A missing base
	 * gives an empty array with a warning; any other naming error is rethrown unchecked.
	 */
	public SearchResult[] searchUser(String userName, String filter, DirContext dirContext)
	{
		List<SearchResult> searchResults = new ArrayList<SearchResult>();
		String login = getLogin(userName);
		String ldapName = getLdapNameFromLogin(login);

		try
		{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> results = dirContext.search(ldapName, filter, controls);
			while (results.hasMoreElements())
			{
				SearchResult elem = results.nextElement();
				searchResults.add(elem);
			}
			results.close();
		}
		catch (NameNotFoundException e)
		{
			LOGGER.warn("nameNotFound on search '" + userName + "' with filter '" + filter + "' - " + e.getMessage());
			return new SearchResult[0];
		}
		catch (NamingException e)
		{
			throw new RuntimeException(e);
		}
		return searchResults.toArray(new SearchResult[searchResults.size()]);
	}

	/**
	 * E.g. format "uid={0}", root "dc=ex,dc=com", login "jdoe" gives "uid=jdoe,dc=ex,dc=com". In
	 * multiple-OU mode the OU from the login becomes part of the domain, as built by
	 * getUserDomain. A null or empty user name returns the root context alone.
	 */
	private String getLdapNameFromLogin(String login)
	{
		String rootContext = _ldapConfiguration.getRootContext();
		String ldapName = rootContext;
		String userDomain = rootContext;
		String userName = login;
		if (_ldapConfiguration.isMultipleOUs())
		{
			userName = LdapNameUtils.extractUserNameFromLogin(login);
			String ou = LdapNameUtils.extractOUFromLogin(login);
			userDomain = getUserDomain(ou, rootContext);
		}
		if (userName != null && userName.length() > 0)
		{
			userName = NameUtils.escapeAclGroup(userName);
			// The user name is escaped before it replaces every "{0}" in the format.
			ldapName = _ldapConfiguration.getUserNameFormat().replace("{0}", userName) + ',' + userDomain;
		}
		return ldapName;
	}

	/**
	 * returns all objects under the base-node.
	 * 
	 * @param base
	 *            e.g. '_ldapConfiguration.getGroupBase()'
	 * @return list of found ldap entries.
	 */
	private List<String> listBindings(String base)
	{
		// Paging is used only when the configured page size is positive; request controls need an
		// LdapContext, so a second context is opened from the first one's environment, and both
		// are closed in finally.
		List<String> bindingNames = new ArrayList<String>();

		DirContext ctx = null;
		LdapContext lctx = null;
		try
		{
			ctx = _contextFactory.newInitialDirContext();
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			if (_ldapConfiguration.getPageSize() > 0)
			{
				try
				{
					lctx = new InitialLdapContext(ctx.getEnvironment(), null);
				}
				catch (NamingException nx)
				{
					throw new RuntimeException(nx);
				}

				listBindings(base, bindingNames, lctx);
			}
			else
			{
				listBindings(base, bindingNames, ctx);
			}
		}
		finally
		{
			close(ctx);
			close(lctx);
		}

		return bindingNames;
	}

	/**
	 * Errors on close are only logged, so cleanup in a finally block never hides the exception
	 * that caused it.
	 */
	private void close(DirContext ctx)
	{
		if (ctx != null)
		{
			try
			{
				ctx.close();
			}
			catch (Exception ex)
			{
				LOGGER.error("error closing context", ex);
			}
		}
	}

	/**
	 * Chosen over the DirContext overload whenever the argument is typed as LdapContext; it
	 * behaves the same way.
	 */
	private void close(LdapContext ctx)
	{
		if (ctx != null)
		{
			try
			{
				ctx.close();
			}
			catch (Exception ex)
			{
				LOGGER.error("error closing context", ex);
			}
		}
	}

	/**
	 * Lists one page of entries at a time: each request asks for pageSize entries, marked
	 * critical, and the cookie from the server's response control is sent back with the next
	 * request. The loop stops when the response gives a null cookie, meaning no entries are left.
	 * Each entry is handled as in the unpaged overload below.
	 */
	private void listBindings(String base, List<String> bindingNames, LdapContext ctx)
	{
		NamingEnumeration<Binding> results = null;

		byte[] cookie = null;
		String bindingName;
		CompositeName compositeName;
		try
		{
			// The PagedResultsControl constructor can throw IOException, which is why it is caught
			// below.
			ctx.setRequestControls(new Control[] { new PagedResultsControl(_ldapConfiguration.getPageSize(), true) });
			do
			{
				results = ctx.listBindings(base);
				while ((results != null) && (results.hasMore()))
				{
					Binding binding = results.next();
					// The full DN decides how the entry is treated; the relative name, unescaped,
					// becomes the cn part of the recorded group name.
					bindingName = binding.getNameInNamespace();
					compositeName = new CompositeName(bindingName);
					String fqName = compositeName.get(0);
					bindingName = binding.getName();
					compositeName = new CompositeName(bindingName);
					String name = NameUtils.unescapeAclGroup(compositeName.get(0));

					Matcher matcher = FQ_GROUP_NAME_PATTERN.matcher(fqName);
					// E.g. base "ou=groups,dc=ex", entry "cn=Admins" with full DN
					// "cn=Admins,ou=groups,dc=ex" records "cn=Admins,ou=groups,dc=ex"; an entry
					// "ou=emea" is searched in turn, so nested OUs are walked. Any other entry is
					// skipped.
					if (matcher.find())
					{
						bindingNames.add(normalizeAuthorityString(name + matcher.group(2)));
					}
					else
					{
						if (STARTS_WITH_OU_PATTERN.matcher(fqName).matches())
						{
							listBindings(fqName, bindingNames, ctx);
						}
					}
				}
				Control[] controls = ctx.getResponseControls();
				if (controls != null)
				{
					for (int i = 0; i < controls.length; ++i)
					{
						if (controls[i] instanceof PagedResultsResponseControl)
						{
							PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
							cookie = prrc.getCookie();
						}
					}
				}
				ctx.setRequestControls(new Control[] { new PagedResultsControl(_ldapConfiguration.getPageSize(), cookie, true) });
			} while (cookie != null);
		}
		catch (NamingException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			close(results);
		}
	}

	/**
	 * Same walk as the paged overload, with the whole listing of each container read in one
	 * request.
	 */
	private void listBindings(String base, List<String> bindingNames, DirContext ctx)
	{
		NamingEnumeration<Binding> results = null;
		try
		{
			results = ctx.listBindings(base);
			while (results.hasMore())
			{
				Binding binding = results.next();
				String bindingName = binding.getNameInNamespace();
				CompositeName compositeName = new CompositeName(bindingName);
				String fqName = compositeName.get(0);
				bindingName = binding.getName();
				compositeName = new CompositeName(bindingName);
				String name = NameUtils.unescapeAclGroup(compositeName.get(0));
				Matcher matcher = FQ_GROUP_NAME_PATTERN.matcher(fqName);
				// A cn=...,ou=... entry is recorded, an ou= container is searched in turn, and any
				// other entry is ignored.
				if (matcher.find())
				{
					bindingNames.add(normalizeAuthorityString(name + matcher.group(2)));
				}
				else
				{
				 	if(STARTS_WITH_OU_PATTERN.matcher(fqName).matches())
					{
				 		listBindings(fqName, bindingNames, ctx);
					}
				}
			}
		}
		catch (NamingException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			close(results);
		}
	}

	private void close(NamingEnumeration<Binding> results)
	{
		if (results != null)
		{
			try
			{
				results.close();
			}
			catch (Exception e)
			{
				LOGGER.error("close error", e);
			}
		}
	}

	/**
	 * The provider URL comes from createUrl, pooling is switched on, and JNDI is set to follow
	 * referrals. For SSL the socket factory is given by class name, the form the
	 * java.naming.ldap.factory.socket property takes. Manager credentials are set only when a
	 * non-blank manager DN is configured.
	 */
	protected DefaultInitialDirContextFactory createContextFactory(LdapConfiguration conf)
	{
		String providerUrl = createUrl(conf);
		DefaultInitialDirContextFactory contextFactory = new DefaultInitialDirContextFactory(providerUrl);
		contextFactory.setUseConnectionPool(true);
		contextFactory.setAuthenticationType(conf.getAuthenticationTypes());
		Map<String, String> map = new HashMap<String, String>();
		map.put("java.naming.referral", "follow");

		if (conf.isSsl())
		{
			map.put("java.naming.ldap.factory.socket", DelegateSslSocketFactory.class.getName());
		}
		map.put("com.sun.jndi.ldap.connect.timeout", _ldapConnectTimeout + "");
		contextFactory.setExtraEnvVars(map);

		String managerDn = conf.getManagerDn();
		if (managerDn == null || managerDn.trim().equals(""))
		{
			LOGGER.debug("no manager authentication set");
		}
		else
		{
			contextFactory.setManagerDn(conf.getManagerDn());
			contextFactory.setManagerPassword(conf.getManagerPassword());
		}

		// Logged to help diagnose SSL setups, since certificate checks depend on the JVM trust
		// store property.
		LOGGER.debug("trustStore configured?: '" + System.getProperty("javax.net.ssl.trustStore") + "'");

		return contextFactory;
	}

	/**
	 * Synchronized because in multiple-OU mode it runs on every login and can create the shared
	 * populator. The user name format serves as the search filter under the user domain, and the
	 * bind authenticator binds as the entry it finds.
	 */
	protected synchronized LdapAuthenticationProvider createProvider(ILdapService ldapService, DefaultInitialDirContextFactory contextFactory, LdapConfiguration conf, String ou)
	{
		LOGGER.debug("create new ldap provider " + conf);

		FilterBasedLdapUserSearch userFilter = null;
		BindAuthenticator bindAuthenticator = new BindAuthenticator(contextFactory);

		String rootContext = conf.getRootContext();
		String userNameFormat = conf.getUserNameFormat();

		String userDomain = rootContext;
		if (conf.isMultipleOUs())
		{
			if (ou == null)
			{
				throw new OuRequiredException("Ldap service is configured for multiple OUs, but no OU is provided.");
			}
			userDomain = getUserDomain(ou, rootContext);
		}

		userFilter = new FilterBasedLdapUserSearch(userDomain, userNameFormat, contextFactory);
		userFilter.setSearchSubtree(_searchUserSubtree);
		bindAuthenticator.setUserSearch(userFilter);

		// The populator does not depend on the OU, so in multiple-OU mode every login shares the
		// one that the first login installed; configure disposes it.
		if (_authoritiesPopulator == null)
		{
			_authoritiesPopulator = createAuthoritiesPopulator(ldapService, contextFactory, conf);
		}

		return new LdapAuthenticationProvider(bindAuthenticator, _authoritiesPopulator);
	}

	/**
	 * With a group base the populator searches the whole subtree, keeps the authority case and
	 * adds no prefix, so the authorities are raw group names that getGroupMemberships can parse.
	 * The filter accepts posix groups by memberUid, or groups listing the user in uniqueMember or
	 * member. Without a group base the populator keeps its own defaults.
	 */
	protected AuthoritiesGroupPopulator createAuthoritiesPopulator(ILdapService ldapService, DefaultInitialDirContextFactory contextFactory, LdapConfiguration conf)
	{
		AuthoritiesGroupPopulator authoritiesPopulator = new AuthoritiesGroupPopulator(contextFactory, conf, ldapService);
		if (conf.getGroupBase() != null && conf.getGroupBase().trim().length() > 0)
		{
			authoritiesPopulator.setSearchSubtree(true);
			authoritiesPopulator.setConvertToUpperCase(false);
			authoritiesPopulator.setRolePrefix("");
			authoritiesPopulator.setGroupSearchFilter("(|(&(objectClass=posixGroup)(memberUid={1}))(uniqueMember={0})(member={0}))");
		}
		return authoritiesPopulator;
	}

	/**
	 * A fragment such as "ou=sales,c=de" is used as given: "ou=sales,c=de,<root>". Otherwise the
	 * OU is a backslash-separated path read outermost first and written in reverse, so
	 * "sales\emea" becomes "ou=emea,ou=sales,<root>".
	 */
	protected static String getUserDomain(String ou, String rootContext)
	{
		StringBuilder sb = new StringBuilder();

		if (STARTS_WITH_COU_PATTERN.matcher(ou).matches())
		{
			sb.append(ou).append(',');
		}
		else
		{
			String[] split = ou.split("\\\\");
			for (int i = split.length; i-- > 0;)
			{
				sb.append("ou=").append(split[i]).append(',');
			}
		}
		return sb.toString() + rootContext;
	}

	protected static String createUrl(LdapConfiguration ldapConfiguration)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ldap");
		if (ldapConfiguration.isSsl())
		{
			builder.append('s');
		}
		builder.append("://");
		builder.append(ldapConfiguration.getUrl());
		builder.append(':');
		builder.append(ldapConfiguration.getPort());

		return builder.toString();
	}

	/**
	 * Runs the service by hand: settings come from a properties file on the classpath, then a test
	 * search, group listing and authentication follow, in that order, each failure ending the run
	 * with an exception.
	 */
	public static void main(String[] args) throws Exception
	{
		// default values from the ldap component
		int connectTimeout = DEFAULT_LDAP_CONNECT_TIMEOUT;
		int maxIdleTime = DEFAULT_LDAP_CONNECTION_MAX_IDLE_TIME;
		boolean searchUserSubtree = false;

		// Exits with -1 when fewer than two arguments are given or the user name is blank.
		if (1 >= args.length || 0 == args[0].trim().length())
		{
			System.out.println("Usage: start.sh <username> <password>");
			System.out.println("Examble: start.sh 'Albert Einstein' relativ");
			System.exit(-1);
		}

		LdapConfiguration conf = new LdapConfiguration();
		conf.setTestUsername(args[0]);
		conf.setTestPassword(args[1]);

		Properties properties = new Properties();
		properties.load(LdapService.class.getResourceAsStream("/ralrolin-test.ldap.properties"));

		conf.setUrl(properties.getProperty("host"));
		conf.setPort(Integer.parseInt(properties.getProperty("port")));
		conf.setRootContext(properties.getProperty("rootContext"));
		conf.setManagerDn(properties.getProperty("managerDn"));
		conf.setManagerPassword(properties.getProperty("managerPassword"));
		conf.setAuthenticationTypes(properties.getProperty("authType"));
		conf.setSsl(Boolean.parseBoolean(properties.getProperty("ssl")));
		String userNameFormat = properties.getProperty("userNameFormat");
		if (userNameFormat == null || userNameFormat.length() == 0)
		{
			// Reads "useNameFormat" when "userNameFormat" is missing or empty.
			userNameFormat = properties.getProperty("useNameFormat");
		}
		conf.setUserNameFormat(userNameFormat);
		conf.setGroupBase(properties.getProperty("groupBase"));

		LdapService ldapService = new LdapService(connectTimeout, maxIdleTime, searchUserSubtree);
		ldapService.configure(conf);
		tryBasicSetup(ldapService);
		tryGroupNamesRetrieval(conf, ldapService);
		tryAuthentication(conf, ldapService);
	}

	/**
	 * try the low level functionality of the LDAP connection.
	 * 
	 * @param ldapService
	 */
	private static void tryBasicSetup(LdapService ldapService)
	{
		LOGGER.info("try basic setup with a test search");
		// A missing entry only yields an empty result, so this step mostly shows that connecting
		// and binding with the manager settings work.
		ldapService.searchUser("ralrolin_testSearch", "(objectclass=person)");
		LOGGER.info("successfully do a test search");
	}

	/**
	 * authenticate the test user and print its group memberships
	 * 
	 * @param conf
	 *            the LDAP configuration
	 * @param ldapService
	 *            the current LDAP connection
	 */
	private static void tryAuthentication(LdapConfiguration conf, LdapService ldapService)
	{
		LOGGER.info("try to authenticate '" + conf.getTestUsername() + "'");
		String username = conf.getTestUsername();
		String password = conf.getTestPassword();
		// The null active group set is stored as such in LoginMetaData for this login.
		String[] groupMemberships = ldapService.authenticateUser(username, password, null);
		LOGGER.info("'" + conf.getTestUsername() + "' is member in " + groupMemberships.length + " groups:");
		printGroups(groupMemberships);

		LOGGER.info("successfully authenticated as " + conf.getTestUsername());
	}

	/**
	 * retrieve a list of all groups, for a given group base
	 * 
	 * @param conf
	 *            the LDAP configuration
	 * @param ldapService
	 *            the current LDAP connection
	 */
	private static void tryGroupNamesRetrieval(LdapConfiguration conf, LdapService ldapService)
	{
		String groupBase = conf.getGroupBase();
		LOGGER.info("try to list groups for '" + groupBase + "'");
		if (null != groupBase && 0 != groupBase.trim().length())
		{
			String[] groups = ldapService.getGroupNames();
			LOGGER.info("found following groups:");
			printGroups(groups);
			LOGGER.info("successfully retrieve the groups");
		}
		else
		{
			LOGGER.warn("no group base configured, skipping group retrieval test");
		}
	}

	private static void printGroups(String[] groups)
	{
		LOGGER.info("-------------------------");
		for (String group : groups)
		{
			LOGGER.info(group);
		}
		LOGGER.info("-------------------------");
	}

	/**
	 * Non-null only while authenticateUser runs on the calling thread.
	 */
	public LoginMetaData getLoginMetaData()
	{
		return _loginMetaData.get();
	}

	/**
	 * Both fields are set to null after release, so a second call, such as the one from finalize,
	 * does nothing.
	 */
	public void dispose()
	{
		if (_cachedGroups != null)
		{
			LOGGER.info("Disposing cached groups.");
			_cachedGroups.dispose();
			_cachedGroups = null;
		}

		if (_authoritiesPopulator != null)
		{
			LOGGER.info("Disposing AuthoritiesGroupPopulator.");
			_authoritiesPopulator.dispose();
			_authoritiesPopulator = null;
		}
	}

	/**
	 * Releases the cache and populator when the instance is garbage-collected, even if dispose was
	 * never called.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	public void refresh()
	{
		LOGGER.info("Refreshing cached groups.");
		// The self-populating cache reloads its existing entries through the factory, so the group
		// list is read from LDAP again right away.
		_cachedGroups.refresh();

		if (_authoritiesPopulator != null)
		{
			_authoritiesPopulator.refresh();
		}
	}

	public int getLdapConnectTimeout()
	{
		return _ldapConnectTimeout;
	}

	public int getLdapConnectionMaxIdleTime()
	{
		return _ldapConnectionMaxIdleTime;
	}

	/**
	 * Unlike refresh, nothing is reloaded here; the next getGroupNames call loads the groups
	 * again.
	 */
	public void clearCache()
	{
		LOGGER.info("Clear cached LDAP groups.");
		_cachedGroups.removeAll();

		if (null != _authoritiesPopulator)
		{
			_authoritiesPopulator.clearCache();
		}
	}

}
