/*
 * Runs a command-line login against a KAS with the client library. The authenticator is configured
 * with the given server URL first, then asked to log the user in, and its details and access
 * groups are printed (or a denial). The access groups that the server lists are printed after
 * either outcome.
 */
package net.ralrolin.example;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.client.kas.KasAuthenticator;
import net.ralrolin.authentication.client.kas.KasConfiguration;

/**
 * The client library at work: logs a user in through a KAS and lists all access groups.
 * <p>
 * Arguments: KAS_URL USER PASSWORD
 */
public class KasClientExample {

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are required; any other count prints the usage and returns
        // before the server is contacted.
        if (args.length != 3) {
            System.out.println("Usage: KasClientExample KAS_URL USER PASSWORD");
            return;
        }
        KasAuthenticator authenticator = new KasAuthenticator();
        authenticator.configure(new KasConfiguration(args[0], ""));
        IUser user = authenticator.authenticateUser(args[1], args[2]);
        // A null user is taken as a refused login, not an error.
        if (user == null) {
            System.out.println("Access denied for " + args[1]);
        } else {
            System.out.println("User " + user.getUserName() + ", email " + user.getEmail() + ", roles "
                    + user.getRoles());
            for (String group : user.getAccessGroups()) {
                System.out.println("  group " + group);
            }
        }
        // Runs after a refused login as well.
        for (String group : authenticator.listAllAccessGroups(null)) {
            System.out.println("Listed group " + group);
        }
    }
}
