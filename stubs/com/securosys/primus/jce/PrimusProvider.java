// Stand-in for Securosys Primus's JCA provider (com.securosys.primus.jce.PrimusProvider): KeyStore
// "Primus", KeyPairGenerator EC and Signature SHA256withECDSA, with keys kept in software
// (standin.hsm.SoftwareHsm), one partition per HSM host and port. The key store shows the keys of
// the host and port set for the current thread, and only while that user is logged in (PrimusLogin).
package com.securosys.primus.jce;

import com.securosys.primus.jce.conf.TransportConfiguration;
import standin.hsm.SoftwareHsm;

import java.security.Provider;

public class PrimusProvider extends Provider {
    public PrimusProvider() {
        super("Primus", "1.0", "Software stand-in for the Primus JCA provider");
        for (Service service : SoftwareHsm.services(this, "Primus", () -> {
            TransportConfiguration configuration = PrimusConfiguration.current();
            boolean loggedIn = configuration != null && PrimusLogin.isLoggedIn(configuration.host, configuration.port, configuration.user);
            return loggedIn ? SoftwareHsm.partition("primus/" + configuration.host + ":" + configuration.port) : null;
        }, null)) putService(service);
    }
}
