/*
 * Registers LdapKasHandler as an authentication handler and gives access to this plugin's
 * configuration. Each new instance overwrites the static _instance, which LdapKasHandler.init
 * reads through getInstance. The plugin must therefore be constructed before that init runs. Every
 * lookup uses the plugin ID plus a dot as a prefix on the short property name.
 */
package net.ralrolin.scmi.plugin.ldapkas;

import java.util.Properties;

import net.ralrolin.scmi.IScmiExtensionRegistry;
import net.ralrolin.scmi.plugin.AbstractScmiPlugin;

public class LdapKasPlugin extends AbstractScmiPlugin {

    public static final String ID = "net.ralrolin.scmi.plugin.ldapkas";

    /**
     * Null until the constructor runs, so getInstance returns null before then.
     */
    private static LdapKasPlugin _instance;

    public LdapKasPlugin() {
        _instance = this;
    }

    protected void registerExtension(IScmiExtensionRegistry registry) {
        registry.registerAuthenticationHandler(LdapKasHandler.class);
    }

    public static LdapKasPlugin getInstance() {
        return _instance;
    }

    public String getProperty(String propertyName) {
        // Callers pass short names such as "ldap.systems", and the full key is built here.
        return getConfiguration().getProperty(getGlobalPropertyName(propertyName));
    }

    public static String getGlobalPropertyName(String propertyName) {
        // For example, "excludeGroups" becomes "net.ralrolin.scmi.plugin.ldapkas.excludeGroups".
        return ID + "." + propertyName;
    }

    public Properties getPluginProperties() {
        Properties properties = new Properties();
        for (String property : getConfiguration().getPropertyNames()) {
            // Only this plugin's keys are kept, with the prefix and dot stripped, so
            // "net.ralrolin.scmi.plugin.ldapkas.ldap.systems" becomes "ldap.systems".
            if (property.startsWith(ID + "."))
                properties.put(
                    property.substring(ID.length() + 1), 
                    getConfiguration().getProperty(property));
        }
        return properties;
    }
}
