// Stand-in for Securosys Primus's configuration API (com.securosys.primus.jce.PrimusConfiguration):
// which HSM host, port and user the following calls go to, kept per thread or for every thread.
package com.securosys.primus.jce;

import com.securosys.primus.jce.conf.TransportConfiguration;

public final class PrimusConfiguration {
    private static final ThreadLocal<TransportConfiguration> PER_THREAD = new ThreadLocal<>();
    private static volatile TransportConfiguration shared;
    private static volatile boolean threadLocal;

    private PrimusConfiguration() {
    }

    public static void setUseThreadLocalHsmConfiguration(boolean useThreadLocal) {
        threadLocal = useThreadLocal;
    }

    public static void setHsmHostAndPortAndUser(String host, int port, String user) {
        TransportConfiguration configuration = new TransportConfiguration(host, port, user);
        if (threadLocal) PER_THREAD.set(configuration);
        else shared = configuration;
    }

    /** The configuration in force for this thread, null when none is set. */
    public static TransportConfiguration current() {
        return threadLocal ? PER_THREAD.get() : shared;
    }
}
