// Stand-in for Utimaco's CryptoServer JCE provider (package CryptoServerJCE): a JCA provider read
// from "name = value" lines (IP = the device's address list, of which the first names the device;
// KP_group = the key group its key store shows). It offers KeyStore "CryptoServer", KeyPairGenerator
// EC and Signature SHA256withECDSA, with keys kept in software (standin.hsm.SoftwareHsm). Logins go
// through getCryptoServer(); CryptoServerCXI's header says how users are configured.
package CryptoServerJCE;

import CryptoServerCXI.CryptoServerCXI;
import standin.hsm.SoftwareHsm;

import java.io.IOException;
import java.io.InputStream;
import java.security.ProviderException;
import java.util.Properties;

public class CryptoServerProvider extends java.security.Provider {
    private final CryptoServerCXI cryptoServer;

    public CryptoServerProvider(InputStream config) throws IOException {
        super("CryptoServer", "1.0", "Software stand-in for the CryptoServer JCE provider");
        Properties settings = new Properties();
        settings.load(config);
        String device = settings.getProperty("IP", "").trim().split("\\s+")[0];
        if (device.isEmpty()) throw new ProviderException("The provider config gives no device address (IP)");
        cryptoServer = new CryptoServerCXI(device);
        SoftwareHsm.Partition keyGroup = CryptoServerCXI.keyGroup(device, settings.getProperty("KP_group", ""));
        for (Service service : SoftwareHsm.services(this, "CryptoServer", () -> keyGroup, null)) putService(service);
    }

    /** The login session on this provider's device. */
    public CryptoServerCXI getCryptoServer() {
        return cryptoServer;
    }
}
