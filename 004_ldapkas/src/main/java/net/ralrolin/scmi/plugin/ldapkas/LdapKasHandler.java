/*
 * Builds and holds the LDAP authenticators and the group filter that
 * LdapAuthenticationRequestHandler relies on. init reads the plugin's properties: include and
 * exclude group patterns, a default email domain, and a comma-separated list of system names. Each
 * system name points to a properties file that configures one LdapAuthenticator. init must run
 * before any other method uses the filter, because _includeExcludeFilter is null until then.
 * listAllAccessGroups merges the filtered groups of every system.
 */
package net.ralrolin.scmi.plugin.ldapkas;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.ralrolin.authentication.client.IAuthenticator;
import net.ralrolin.authentication.client.ldap.LdapAuthenticator;
import net.ralrolin.authentication.client.ldap.LdapConfiguration;
import net.ralrolin.authentication.client.ldap.LdapService;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.authentication.AbstractAuthenticationHandler;
import net.ralrolin.scmi.authentication.IAuthenticationRequestHandler;
import net.ralrolin.utils.IncludeExcludeFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LdapKasHandler extends AbstractAuthenticationHandler {

    private static final Logger LOGGER = Logger.getLogger(LdapKasHandler.class);

    private static final String PROP_EMAIL_DEFAULTDOMAIN = "email.defaultdomain";
    private static final String PROP_EXCLUDE_GROUPS = "excludeGroups";
    private static final String PROP_INCLUDE_GROUPS = "includeGroups";
    private static final String PROP_LDAP_SYSTEMS = "ldap.systems";

    /**
     * List order follows ldap.systems and sets the order in which request handlers try the
     * systems. getAuthenticators returns this live list, not a copy.
     */
    private List<IAuthenticator> _authenticators = new ArrayList<IAuthenticator>();

    /**
     * Null until init runs.
     */
    private IncludeExcludeFilter _includeExcludeFilter;

    public IAuthenticationRequestHandler createAuthenticationRequestHandler() {
        return new LdapAuthenticationRequestHandler();
    }

    /**
     * Lists the access groups of all authenticators, filtered by the include/exclude filter.
     */
    public Set<String> listAllAccessGroups() throws Exception {
        Set<String> accessGroups = new HashSet<String>();
        for (IAuthenticator authenticator : _authenticators) {
            // A HashSet, so a group name that several systems share appears only once.
            accessGroups.addAll(authenticator.listAllAccessGroups(_includeExcludeFilter));
        }
        return accessGroups;
    }

    public List<IAuthenticator> getAuthenticators() {
        return _authenticators;
    }

    @Override
    public void init(IScmiCore core) throws Exception {
        _includeExcludeFilter = new IncludeExcludeFilter("group");
        _includeExcludeFilter.setExcludePatterns(LdapKasPlugin.getInstance().getProperty(PROP_EXCLUDE_GROUPS));
        _includeExcludeFilter.setIncludePatterns(LdapKasPlugin.getInstance().getProperty(PROP_INCLUDE_GROUPS));

        String defaultDomain = LdapKasPlugin.getInstance().getProperty(PROP_EMAIL_DEFAULTDOMAIN);
        setDefaultEmailDomain(defaultDomain);

        String ldapSystems = LdapKasPlugin.getInstance().getProperty(PROP_LDAP_SYSTEMS);
        // An unset or empty property leaves the list empty, so no login can succeed.
        if(StringUtils.isNotEmpty(ldapSystems)) {
            // For example, "corp, lab" opens "corp.properties" and "lab.properties" after
            // trimming, resolved against the process working directory.
            String[] systems = ldapSystems.split(",");
            for(String system: systems) {
                LOGGER.info("Creating ldap authenticator for " + system);

                Properties prop = new Properties();
                // A missing file makes init throw, and authenticators already added for earlier
                // systems stay in the list.
                FileInputStream inputStream = new FileInputStream(system.trim() + ".properties");
                try {
                    prop.load(inputStream);
                } finally {
                    // Closing in finally releases the file even when load throws.
                    inputStream.close();
                }

                LdapConfiguration ldapConfiguration = LdapConfiguration.createFromProperties(prop);
                LdapService ldapService = new LdapService();
                LdapAuthenticator ldapAuthenticator = new LdapAuthenticator(ldapService);
                ldapAuthenticator.setLdapConfiguration(ldapConfiguration);
                _authenticators.add(this.createAuthenticator(ldapAuthenticator));
            }
        }
    }

    private IAuthenticator createAuthenticator(IAuthenticator authenticator) {
        return authenticator;
    }

    /**
     * Removal goes through the iterator, so the caller's collection must be modifiable. Calling
     * remove on the collection inside this loop would throw ConcurrentModificationException.
     */
    void applyPatterns(Collection<String> accessGroups) {
        Iterator<String> iterator = accessGroups.iterator();
        while (iterator.hasNext()) {
            String group = iterator.next();
            if (!this._includeExcludeFilter.shouldBeIncluded(group)) {
                iterator.remove();
            }
        }
    }
}
