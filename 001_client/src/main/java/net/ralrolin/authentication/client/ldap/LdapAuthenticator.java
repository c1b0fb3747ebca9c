/*
 * Authenticates users against an LDAP directory through an injected ILdapService and turns a
 * successful bind into a User. That User carries the name, a mail address, the clear-text
 * password, the NORMAL role and the access groups the service returned. setLdapConfiguration must
 * run first: it pushes a changed configuration into the service and stores it, and until then
 * sanityCheck makes authentication and group listing throw IllegalStateException. Group names are
 * lowercased and normalized before callers see them. createProvider and createProviderUrl build an
 * Acegi LDAP provider from a configuration.
 */
package net.ralrolin.authentication.client.ldap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.UserRole;
import net.ralrolin.authentication.client.AbstractAuthenticator;
import net.ralrolin.authentication.client.AuthCapability;
import net.ralrolin.authentication.impl.User;
import net.ralrolin.utils.LoggingUtils;

import org.acegisecurity.AuthenticationException;
import org.acegisecurity.ldap.DefaultInitialDirContextFactory;
import org.acegisecurity.providers.ldap.LdapAuthenticationProvider;
import org.acegisecurity.providers.ldap.authenticator.BindAuthenticator;
import org.acegisecurity.providers.ldap.populator.DefaultLdapAuthoritiesPopulator;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class LdapAuthenticator extends AbstractAuthenticator {

	public static final String ID = "ldap";
	private static Logger LOGGER = Logger.getLogger(LdapAuthenticator.class);

	/**
	 * Stored as the email whenever the mail attribute has no readable value, so the User never
	 * gets a null email from this class.
	 */
	protected static final String DUMMY_EMAIL = "unknown";
	
	/**
	 * Set only by setLdapConfiguration; while it is null, sanityCheck rejects authentication and
	 * group listing.
	 */
	protected LdapConfiguration _ldapConfiguration;
	
	protected ILdapService _ldapService;
	

	public LdapAuthenticator(ILdapService ldapService) {
		_ldapService = ldapService;
	}

	/**
	 * Returns null for rejected credentials (an Acegi AuthenticationException) instead of
	 * throwing; any other exception from the bind propagates. Failing to read the mail attribute
	 * is logged and not fatal, since the user has already been authenticated.
	 */
	@Override
	public User authenticateUserImpl(String userName, String password) throws Exception {
		LOGGER.info("Authenticating user='" + userName + "', password=" + LoggingUtils.hidePassword(password));

		sanityCheck();
		
		try {
			// The service receives the active groups and returns the groups this user belongs to,
			// which become the User's access groups.
			String[] userAclGroups = _ldapService.authenticateUser(userName, password, getActiveGroups());
			
			Attribute mailAttribute = null;
			try {
				Attributes userAttributes = _ldapService.getUserAttributes(userName);
				mailAttribute = userAttributes.get(_ldapConfiguration.getLdapMailAttributeName());
			} catch (Exception e) {
				// if we can't get the mail attribute, then just log it
				LOGGER.error("Unable to get mail attribute for user '" + userName + "', attributeName='" + _ldapConfiguration.getLdapMailAttributeName() + "'.", e);
			}

			User user = new User();
			user.setUserName(userName);
			// Attribute.get() returns one of the attribute's values, so only one address is kept
			// for a multi-valued mail attribute; a non-String value fails the cast.
			if (null != mailAttribute && null != mailAttribute.get()) {
				user.setEmail((String) mailAttribute.get());
			} else {
				user.setEmail(DUMMY_EMAIL);
			}
			user.setClearTextPassword(password);
			user.setRoles(Arrays.asList(UserRole.NORMAL.getId()));
			user.addAccessGroups(Arrays.asList(userAclGroups));
			LOGGER.info("Authenticated user " + userName);
			return user;
		} catch(AuthenticationException ae) {
			LOGGER.debug("Could not authenticate user " + userName, ae);
			return null;
		}
	}

	/**
	 * Synchronized, so two callers cannot configure the service at the same time. Equality covers
	 * every configuration field, so even a changed test password counts as a new configuration and
	 * reconfigures the service.
	 */
	public synchronized void setLdapConfiguration(LdapConfiguration ldapConfiguration) {
		// A null argument throws NullPointerException here.
		if (ldapConfiguration.equals(_ldapConfiguration)) {
			LOGGER.debug("No change in " + ldapConfiguration);
			return;
		}

		LOGGER.info("set new " + ldapConfiguration);

		_ldapService.configure(ldapConfiguration);

		// Stored after configure runs, so if configure throws, a later call with the same
		// configuration tries again.
		_ldapConfiguration = ldapConfiguration;

	}

	/**
	 * The manager DN and password are set only for a non-blank DN, so a blank one means anonymous
	 * searches. The bind authenticator gets a single DN pattern, the configured user name format.
	 * The authorities populator gets an empty group search base.
	 */
	protected static LdapAuthenticationProvider createProvider(LdapConfiguration ldapConfiguration) {

		LOGGER.info("instantiate new ldap configuration: " + ldapConfiguration);
		LOGGER.info("trustStore configured: '" + System.getProperty("javax.net.ssl.trustStore") + "'");

		String providerUrl = createProviderUrl(ldapConfiguration);

		DefaultInitialDirContextFactory contextFactory = new DefaultInitialDirContextFactory(providerUrl);
		
		if (ldapConfiguration.getManagerDn() != null && ldapConfiguration.getManagerDn().trim().length() > 0) {
		  contextFactory.setManagerDn(ldapConfiguration.getManagerDn());
		  contextFactory.setManagerPassword(ldapConfiguration.getManagerPassword());
		}
		contextFactory.setAuthenticationType(ldapConfiguration.getAuthenticationTypes());

	    // Makes JNDI chase referrals to other servers instead of stopping at them.
	    Map extraEnvVars = new HashMap();
	    extraEnvVars.put("java.naming.referral", "follow");
	    contextFactory.setExtraEnvVars(extraEnvVars);

		BindAuthenticator bindAuthenticator = new BindAuthenticator(contextFactory);
		bindAuthenticator.setUserDnPatterns(new String[] { ldapConfiguration.getUserNameFormat() });

		DefaultLdapAuthoritiesPopulator authoritiesPopulator = new DefaultLdapAuthoritiesPopulator(contextFactory, "");

		return new LdapAuthenticationProvider(bindAuthenticator, authoritiesPopulator);
	}

	protected static String createProviderUrl(LdapConfiguration ldapConfiguration) {

		StringBuilder sb = new StringBuilder();
		sb.append("ldap");

		if (ldapConfiguration.isSsl())
			sb.append('s');

		sb.append("://");

		sb.append(ldapConfiguration.getUrl());
		sb.append(':');
		sb.append(ldapConfiguration.getPort());

		if (ldapConfiguration.getRootContext() != null) {
			sb.append('/');
			sb.append(ldapConfiguration.getRootContext());
		}

		return sb.toString();
	}

	@Override
	public Set<String> listAllAccessGroupsImpl() {
		sanityCheck();

		// A LinkedHashSet keeps the service's order and merges names that become equal after
		// normalizing, e.g. "CN=A, DC=x" and "cn=a,dc=x".
		Set<String> accessGroups = new LinkedHashSet<String>();
		for(String accessGroup : _ldapService.getGroupNames()) {
			accessGroups.add(normalizeAccessGroup(accessGroup));
		}
		return accessGroups;
	}

	/**
	 * <p>Currently only downcases, and converts ", dc=" into ",dc=".</p>
	 */
	protected String normalizeAccessGroup(String accessGroup) {
		// The replace runs after lowercasing, so ", DC=" is collapsed too: "CN=Dev, DC=Corp"
		// becomes "cn=dev,dc=corp". Locale.ENGLISH makes the result independent of the default
		// locale.
		accessGroup = accessGroup.toLowerCase(Locale.ENGLISH);
		return StringUtils.replace(accessGroup, ", dc=", ",dc=");
	}

	/**
	 * Guards every method that needs the configuration or a configured service.
	 */
	protected void sanityCheck() {
		if (_ldapConfiguration == null) {
			throw new IllegalStateException("LdapAuthenticator not yet configured.");
		}
	}

	/**
	 * Token logins are not offered by this authenticator; every call throws.
	 */
	@Override
	public IUser authenticateUserByTokenImpl(String authenticationToken) throws Exception, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns false for every capability.
	 */
	public boolean hasCapability(AuthCapability capability) {
		return false;
	}

	public String getId()  {
		return ID;
	}


	/**
	 * Enabling does nothing; disabling drops whatever the service has cached.
	 */
	public void setEnabled(boolean enabled) {
		if(!enabled) {
			_ldapService.clearCache();
		}
	}
	
	@Override
	public void refresh() {
		_ldapService.refresh();
	}


}
