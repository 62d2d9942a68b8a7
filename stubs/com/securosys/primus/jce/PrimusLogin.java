// Stand-in for Securosys Primus's login API (com.securosys.primus.jce.PrimusLogin): user sessions
// on the HSM at a host and port. Users: the system property standin.primus.users names a properties
// file with one `user=password` line per HSM user (the same users at every host and port). A refused
// login throws javax.security.auth.login.FailedLoginException.
package com.securosys.primus.jce;

import com.securosys.primus.jce.conf.TransportConfiguration;
import standin.hsm.SoftwareHsm;

import javax.security.auth.login.FailedLoginException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PrimusLogin {
    public static final String USERS_PROPERTY = "standin.primus.users";

    /** Open sessions as "host:port:user". */
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

    private PrimusLogin() {
    }

    /** Logs [user] in at the host and port PrimusConfiguration set for this thread. */
    public static void login(String user, char[] password) throws FailedLoginException {
        TransportConfiguration configuration = PrimusConfiguration.current();
        if (configuration == null) throw new IllegalStateException("No HSM host and port configured");
        if (password == null || !SoftwareHsm.check(USERS_PROPERTY, user, new String(password))) {
            throw new FailedLoginException("Login refused for user " + user);
        }
        SESSIONS.add(configuration.host + ":" + configuration.port + ":" + user);
    }

    public static boolean isLoggedIn(String host, int port, String user) {
        return SESSIONS.contains(host + ":" + port + ":" + user);
    }

    /** Ends every session at [host] and [port]. */
    public static void logout(String host, int port) throws PrimusAlreadyLoggedOutException {
        String prefix = host + ":" + port + ":";
        if (!SESSIONS.removeIf(session -> session.startsWith(prefix))) throw new PrimusAlreadyLoggedOutException();
    }
}
