package net.ralrolin.example;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Properties;

import net.ralrolin.scmi.PropertiesConfiguration;
import net.ralrolin.scmi.ScmiCore;
import net.ralrolin.scmi.authentication.AbstractAuthenticationHandler;
import net.ralrolin.scmi.authentication.KasEndpoint;
import net.ralrolin.scmi.plugin.PluginMetaData;
import net.ralrolin.scmi.plugin.ldapkas.LdapKasPlugin;

/**
 * Plays the host for the LDAP KAS plug-in: loads it with a configuration file, inits the
 * authentication handler that it registered and serves it over KAS on a loopback port until
 * stopped. The LDAP systems' property files are read from the current directory.
 * <p>
 * Arguments: CONFIGURATION_FILE PORT [KEYSTORE_FILE KEYSTORE_PASSWORD] (a key store serves HTTPS)
 */
public class LdapKasExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.out.println("Usage: LdapKasExample CONFIGURATION_FILE PORT [KEYSTORE_FILE KEYSTORE_PASSWORD]");
            return;
        }
        Properties properties = new Properties();
        FileInputStream inputStream = new FileInputStream(args[0]);
        properties.load(inputStream);
        inputStream.close();
        ScmiCore core = new ScmiCore(new PropertiesConfiguration(properties), new File("scmi-work"));
        core.loadPlugin(new LdapKasPlugin(), new PluginMetaData(LdapKasPlugin.ID, args[0]));

        AbstractAuthenticationHandler handler = (AbstractAuthenticationHandler) core.getAuthenticationHandlers()
                .get(0).newInstance();
        handler.init(core);

        KeyStore keyStore = null;
        char[] password = null;
        if (args.length == 4) {
            password = args[3].toCharArray();
            keyStore = KeyStore.getInstance(new File(args[2]), password);
        }
        KasEndpoint endpoint = new KasEndpoint(handler,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), keyStore, password);
        endpoint.start();
        System.out.println("KAS for " + LdapKasPlugin.ID + " at " + (keyStore == null ? "http" : "https")
                + "://localhost:" + endpoint.getPort() + "/");
    }
}
