/*
 * Holds the settings for reaching and searching an LDAP directory: connection, manager
 * credentials, login name format, group and mail lookups, paging and test credentials. Most string
 * setters trim their input and keep null as null. setLdapMailAttributeName and setGroupBase store
 * values as given. An instance is built with the full constructor, with setters, or from a
 * Properties source. equals and hashCode cover every field, which
 * LdapAuthenticator.setLdapConfiguration relies on to skip unchanged configurations.
 */
package net.ralrolin.authentication.client.ldap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LdapConfiguration  {

    private String _url;
    /**
     * 389 is the standard plain LDAP port; an SSL setup must set its port explicitly, because
     * setSsl does not change this value.
     */
    private int _port = 389 ;
    private String _rootContext;
    private String _managerDn;
    private String _managerPassword;
    private String _authenticationTypes;
    private boolean _ssl;
    private String _userNameFormat;
    private String _testUsername;
    private String _testPassword;
    private String _groupBase;
    /**
     * Defaults to "mail", but both the full constructor and createFromProperties overwrite it,
     * with null when no name is supplied.
     */
    private String _ldapMailAttributeName = "mail";
    private boolean _multipleOUs = false;
    /**
     * Stays 0 unless a valid ldapMaxPageSize is read or setPageSize is called.
     */
    private int _pageSize = 0;

    /**
     * Sets every field except group base, page size and the test credentials, which keep their
     * defaults (null, 0, null). Values pass through the setters, so strings are trimmed here as
     * well.
     */
    public LdapConfiguration(String url, int port, String rootContext, String managerDn, String managerPassword,
			String authenticationType, boolean ssl, String userNameFormat, String ldapMailAttributeName, boolean multipleOUs) {
    	setLdapMailAttributeName(ldapMailAttributeName);
        setUrl(url);
        setPort(port);
        setRootContext(rootContext);
        setManagerDn(managerDn);
        setManagerPassword(managerPassword);
        setAuthenticationTypes(authenticationType);
        setSsl(ssl);
        setUserNameFormat(userNameFormat);
        setMultipleOUs(multipleOUs);
    }

    /**
     * Leaves every field at its default; createFromProperties starts from this.
     */
    public LdapConfiguration() {
    }

    /**
     * LdapAuthenticator logs this text. It leaves out the manager password, the test credentials,
     * the mail attribute name and the page size.
     */
    @Override
    public String toString() {
        return "LdapConfiguration: Host: " + getUrl() + ", Port: " + getPort() + ", Root context: " + getRootContext() + ", Manager dn: "
                + getManagerDn() + ", Authentication types: " + getAuthenticationTypes() + ", User name format: " + getUserNameFormat() + ", Group base: " + getGroupBase() + ", Use ssl: " + isSsl() + ", Multiple OUs:" + isMultipleOUs();
    }

    public String getUserNameFormat() {
        return _userNameFormat;
    }

    public void setUserNameFormat(String nameFormat) {
        _userNameFormat = trim(nameFormat);
    }

    public String getRootContext() {
        return _rootContext;
    }

    public void setRootContext(String context) {
        _rootContext = trim( context);
    }

    public int getPort() {
        return _port;
    }

    public void setPort(int port) {
        _port = port;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = trim(url);
    }

    public String getManagerDn() {
        return _managerDn;
    }

    public void setManagerDn(String managerDn) {
        _managerDn = trim(managerDn);
    }

    public String getManagerPassword() {
        return _managerPassword;
    }

    public void setManagerPassword(String managerPassword) {
        _managerPassword = trim(managerPassword);
    }

    public String getAuthenticationTypes() {
        return _authenticationTypes;
    }

    public void setAuthenticationTypes(String authenticationTypes) {
        _authenticationTypes = trim(authenticationTypes);
    }

    public String getGroupBase() {
    	return _groupBase;
    }

	public boolean isSsl() {
		return _ssl;
	}

	public void setSsl(boolean ssl) {
		this._ssl = ssl;
	}

	public String getTestUsername() {
		return _testUsername;
	}

	public void setTestUsername(String testUsername) {
		this._testUsername = trim(testUsername);
	}

	public String getTestPassword() {
		return _testPassword;
	}

	public void setTestPassword(String testPassword) {
		this._testPassword = trim(testPassword);
	}

	public int getPageSize() {
		return _pageSize;
	}

	public void setPageSize(int pageSize) {
		this._pageSize = pageSize;
	}

	/**
	 * Null-tolerant trim: null returns null, and " cn=x " becomes "cn=x".
	 */
	private String trim(String value) {
		if(value == null) {
			return value;
		}
		return value.trim();
	}

    /**
     * Properties.load reads key=value lines and does not close the stream, so the caller keeps
     * ownership of it.
     */
    public static LdapConfiguration createFromPropertiesFile(InputStream inputStream) throws IOException {
        Properties p = new Properties();
        p.load(inputStream);
        return createFromProperties(p);
    }

	/**
	 * A missing key sets the field to null, overwriting a default such as "mail". A missing
	 * boolean key parses as false. A missing or non-numeric ldapPort makes Integer.parseInt throw
	 * NumberFormatException, which fails the whole call. The test credentials are never read here.
	 */
	public static LdapConfiguration createFromProperties(Properties p)  {
		LdapConfiguration ldapConfiguration = new LdapConfiguration();
		ldapConfiguration.setAuthenticationTypes(p.getProperty("ldapAuthenticationTypes"));
		ldapConfiguration.setGroupBase(p.getProperty("ldapGroupBase"));
		ldapConfiguration.setLdapMailAttributeName(p.getProperty("ldapMailAttributeName"));
		ldapConfiguration.setManagerDn(p.getProperty("ldapManagerDn"));
		ldapConfiguration.setManagerPassword(p.getProperty("ldapManagerPassword"));
		ldapConfiguration.setMultipleOUs(Boolean.parseBoolean(p.getProperty("ldapAllowMultipleOus")));
		ldapConfiguration.setPort(Integer.parseInt(p.getProperty("ldapPort")));
		ldapConfiguration.setRootContext(p.getProperty("ldapRootContext"));
		ldapConfiguration.setSsl(Boolean.parseBoolean(p.getProperty("ldapSsl")));
		ldapConfiguration.setUrl(p.getProperty("ldapHost"));
		ldapConfiguration.setUserNameFormat(p.getProperty("ldapUserNameFormat"));

        // Unlike ldapPort, a bad page size is tolerated: " 500 " becomes 500, while "abc" or a
        // blank value leaves the page size at 0.
        String maxPageSizeStr = p.getProperty("ldapMaxPageSize");
        if (maxPageSizeStr != null && !maxPageSizeStr.trim().isEmpty()) {
          try {
            ldapConfiguration.setPageSize(Integer.parseInt(maxPageSizeStr.trim()));
          } catch (Exception ex) {
              // an invalid page size keeps the default
          }
        }

		return ldapConfiguration;
	}

	/**
	 * Covers every field, matching equals. setLdapConfiguration relies on
	 * equals to skip unchanged configurations.
	 */
	@Override
	public int hashCode() {
		// Folds each field in with the multiplier 31; a null string adds 0, and booleans add 1231
		// or 1237, the values Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((_authenticationTypes == null) ? 0 : _authenticationTypes.hashCode());
		result = prime * result + ((_groupBase == null) ? 0 : _groupBase.hashCode());
		result = prime
				* result
				+ ((_ldapMailAttributeName == null) ? 0 : _ldapMailAttributeName
						.hashCode());
		result = prime * result + ((_managerDn == null) ? 0 : _managerDn.hashCode());
		result = prime * result
				+ ((_managerPassword == null) ? 0 : _managerPassword.hashCode());
		result = prime * result + (_multipleOUs ? 1231 : 1237);
		result = prime * result + _port;
		result = prime * result + _pageSize;
		result = prime * result + ((_rootContext == null) ? 0 : _rootContext.hashCode());
		result = prime * result + (_ssl ? 1231 : 1237);
		result = prime * result
				+ ((_testPassword == null) ? 0 : _testPassword.hashCode());
		result = prime * result
				+ ((_testUsername == null) ? 0 : _testUsername.hashCode());
		result = prime * result + ((_url == null) ? 0 : _url.hashCode());
		result = prime * result
				+ ((_userNameFormat == null) ? 0 : _userNameFormat.hashCode());
		return result;
	}

	/**
	 * Compares field by field: two nulls match, and strings compare case-sensitively, so "CN=x"
	 * and "cn=x" differ. Only the exact same class can be equal, so a subclass instance never
	 * equals an LdapConfiguration.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LdapConfiguration other = (LdapConfiguration) obj;
		if (_authenticationTypes == null) {
			if (other._authenticationTypes != null)
				return false;
		} else if (!_authenticationTypes.equals(other._authenticationTypes))
			return false;
		if (_groupBase == null) {
			if (other._groupBase != null)
				return false;
		} else if (!_groupBase.equals(other._groupBase))
			return false;
		if (_ldapMailAttributeName == null) {
			if (other._ldapMailAttributeName != null)
				return false;
		} else if (!_ldapMailAttributeName.equals(other._ldapMailAttributeName))
			return false;
		if (_managerDn == null) {
			if (other._managerDn != null)
				return false;
		} else if (!_managerDn.equals(other._managerDn))
			return false;
		if (_managerPassword == null) {
			if (other._managerPassword != null)
				return false;
		} else if (!_managerPassword.equals(other._managerPassword))
			return false;
		if (_multipleOUs != other._multipleOUs)
			return false;
		if (_port != other._port)
			return false;
		if (_pageSize != other._pageSize)
			return false;
		if (_rootContext == null) {
			if (other._rootContext != null)
				return false;
		} else if (!_rootContext.equals(other._rootContext))
			return false;
		if (_ssl != other._ssl)
			return false;
		if (_testPassword == null) {
			if (other._testPassword != null)
				return false;
		} else if (!_testPassword.equals(other._testPassword))
			return false;
		if (_testUsername == null) {
			if (other._testUsername != null)
				return false;
		} else if (!_testUsername.equals(other._testUsername))
			return false;
		if (_url == null) {
			if (other._url != null)
				return false;
		} else if (!_url.equals(other._url))
			return false;
		if (_userNameFormat == null) {
			if (other._userNameFormat != null)
				return false;
		} else if (!_userNameFormat.equals(other._userNameFormat))
			return false;
		return true;
	}

	public String getLdapMailAttributeName() {
		return _ldapMailAttributeName;
	}

	/**
	 * Stored untrimmed, unlike most string settings, so surrounding spaces stay part of the
	 * attribute name used for the lookup.
	 */
	public void setLdapMailAttributeName(String ldapMailAttributeName) {
		_ldapMailAttributeName = ldapMailAttributeName;
	}

	/**
	 * Also stored untrimmed, so " ou=groups" and "ou=groups" make two unequal configurations.
	 */
	public void setGroupBase(String groupBase) {
		this._groupBase = groupBase;
	}

	public boolean isMultipleOUs() {
		return _multipleOUs;
	}

	/**
	 * Read into toString, equals and hashCode, so toggling it counts as a configuration change.
	 */
	public void setMultipleOUs(boolean multipleOUs) {
		this._multipleOUs = multipleOUs;
	}
}
