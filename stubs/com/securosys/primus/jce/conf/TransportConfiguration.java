// Stand-in for Securosys Primus's transport configuration (com.securosys.primus.jce.conf): the HSM
// host, port and user that PrimusConfiguration set for the current thread, or for every thread.
package com.securosys.primus.jce.conf;

import com.securosys.primus.jce.PrimusConfiguration;

public final class TransportConfiguration {
    public final String host;
    public final int port;
    public final String user;

    public TransportConfiguration(String host, int port, String user) {
        this.host = host;
        this.port = port;
        this.user = user;
    }

    /** The configuration in force for this thread, null when none is set. */
    public static TransportConfiguration getCurrentTransportConfigurationUnchecked() {
        return PrimusConfiguration.current();
    }
}
