/*
 * Mutable holder for the KAS URL, extra request params, SSO cookie name and a test username and
 * password. KasAuthenticator.configure copies the first three and uses equals to skip a
 * configuration that hasn't changed.
 */
package net.ralrolin.authentication.client.kas;

public class KasConfiguration {
    private String _url;
    private String _params;
    private String _ssoCookieName;

    /**
     * Read only by authenticateTestUser and left out of equals, hashCode and toString.
     */
    private String _testUsername;
    private String _testPassword;


    public KasConfiguration() {
    }
    
    public KasConfiguration(String url, String params, String ssoCookieName) {
        _url = url;
        _params = params;
        _ssoCookieName = ssoCookieName;
    }
    
    /**
     * Leaves the cookie name null, so hasCapability reports no token support.
     */
    public KasConfiguration(String url, String params) {
        this(url, params, null);
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String getParams() {
        return _params;
    }

    public void setParams(String params) {
        _params = params;
    }
    
    /**
     * Combines params, cookie name and URL with the usual multiplier of 31, a null counting as 0,
     * which matches equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_params == null) ? 0 : _params.hashCode());
        result = prime * result + ((_ssoCookieName == null) ? 0 : _ssoCookieName.hashCode());
        result = prime * result + ((_url == null) ? 0 : _url.hashCode());
        return result;
    }

    /**
     * Equal only for the same concrete class with equal params, cookie name and URL pairwise,
     * where two nulls count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final KasConfiguration other = (KasConfiguration) obj;
        if (_params == null) {
            if (other._params != null)
                return false;
        } else if (!_params.equals(other._params))
            return false;
        if (_ssoCookieName == null) {
            if (other._ssoCookieName != null)
                return false;
        } else if (!_ssoCookieName.equals(other._ssoCookieName))
            return false;
        if (_url == null) {
            if (other._url != null)
                return false;
        } else if (!_url.equals(other._url))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints only the URL and params, so logging a configuration prints no test password.
        return "KasConfiguration[kasUrl=" + _url + ", params=" + _params + "]";
    }

    public String getTestUsername() {
        return _testUsername;
    }

    public void setTestUsername(String testUsername) {
        _testUsername = testUsername;
    }

    public String getTestPassword() {
        return _testPassword;
    }

    public void setTestPassword(String testPassword) {
        _testPassword = testPassword;
    }

    public void setSsoCookieName(String ssoCookieName) {
        _ssoCookieName = ssoCookieName;
    }

    public String getSsoCookieName() {
        return _ssoCookieName;
    }
}
