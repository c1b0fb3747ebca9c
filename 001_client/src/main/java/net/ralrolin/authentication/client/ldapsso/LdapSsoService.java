package net.ralrolin.authentication.client.ldapsso;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.ralrolin.authentication.client.ldap.LdapConfiguration;
import net.ralrolin.authentication.client.ldap.LdapService;
import net.ralrolin.authentication.client.ldap.LoginMetaData;
import net.ralrolin.authentication.client.ldap.OuRequiredException;
import net.ralrolin.authentication.client.ldap.utils.LdapNameUtils;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.ldap.DefaultInitialDirContextFactory;
import org.acegisecurity.ldap.LdapUserSearch;
import org.acegisecurity.ldap.search.FilterBasedLdapUserSearch;
import org.acegisecurity.userdetails.ldap.LdapUserDetails;

/**
 * SSO ldap service.
 * With multiple OUs the user search is built per login from the OU in the login, as LdapService
 * builds its provider.
 */
public class LdapSsoService extends LdapService {
    private LdapUserSearch userSearch;
    
    @Override
    public void configure(LdapConfiguration ldapConfiguration) {
        _ldapConfiguration = ldapConfiguration;
        
        _contextFactory = createContextFactory(ldapConfiguration);
        // The previous populator is disposed before it is replaced.
        if (_authoritiesPopulator!=null) {
            _authoritiesPopulator.dispose();
            _authoritiesPopulator = null;
        }
        
        // The populator does not depend on the OU. With multiple OUs the user search is built per
        // login: createLdapUserSearch requires an OU.
        _authoritiesPopulator = createAuthoritiesPopulator(this, _contextFactory, ldapConfiguration);
        if (!_ldapConfiguration.isMultipleOUs()) {
            userSearch = createLdapUserSearch(_contextFactory, ldapConfiguration, null);
        }
        
        // clear cached groups - no longer relevant.
        _cachedGroups.removeAll();
    }
    
    @Override
    public String[] authenticateUser(String username, String passwd, Set<String> activeGroups) {
        // Stored before either lookup below runs, and cleared in finally as LdapService does.
        _loginMetaData.set(new LoginMetaData(username, activeGroups));
        try {
            LdapUserSearch search = userSearch;
            if (_ldapConfiguration.isMultipleOUs()) {
                search = createLdapUserSearch(_contextFactory, _ldapConfiguration, LdapNameUtils.extractOUFromLogin(username));
                username = LdapNameUtils.extractUserNameFromLogin(username);
            }
            LdapUserDetails userDetails = search.searchForUser(username);
            GrantedAuthority[] authorities = _authoritiesPopulator.getGrantedAuthorities(userDetails);
            
            // translate to list of groups
            List<String> groups = new ArrayList<String>();
            getGroupMemberships(authorities, groups);
            
            return groups.toArray(new String[groups.size()]);
        } finally {
            _loginMetaData.remove();
        }
    }
    
    private LdapUserSearch createLdapUserSearch(DefaultInitialDirContextFactory contextFactory, LdapConfiguration conf, String ou) {
        
        FilterBasedLdapUserSearch userSearch = null;

        String rootContext = conf.getRootContext();
        String userNameFormat = conf.getUserNameFormat();
        String userDomain = rootContext;
        
        // Without multiple OUs the ou argument is ignored and the search starts at the root
        // context.
        if (conf.isMultipleOUs()) {
            if (ou==null) {
                throw new OuRequiredException("Ldap service is configured for multiple OUs, but no OU is provided.");
            }
            userDomain = getUserDomain(ou, rootContext);
        }
        
        // userNameFormat serves as the search filter; _searchUserSubtree decides whether entries
        // below the base are searched too.
        userSearch = new FilterBasedLdapUserSearch(userDomain, userNameFormat, contextFactory);
        userSearch.setSearchSubtree(_searchUserSubtree);

        return userSearch;
    }
    
}
