// Stand-in for Utimaco's CryptoServer CXI library (package CryptoServerCXI): a login session on one
// device and key generation from a key template, with keys kept in software (standin.hsm.SoftwareHsm).
// Users: the system property standin.utimaco.users names a properties file with one
// `user=password` line per HSM user. A password login must match it; a key-file login must name an
// existing file and give the user's password; a smart-card login is always refused, as this device
// has no card reader. A refused login throws CryptoServerException with an error code from
// src/main/resources/utimaco/hsm_errors.
package CryptoServerCXI;

import CryptoServerAPI.CryptoServerException;
import standin.hsm.SoftwareHsm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CryptoServerCXI {
    public static final String USERS_PROPERTY = "standin.utimaco.users";

    private static final int E_AUTHENTICATION_FAILED = 0xB0A10001;
    private static final int E_NO_CARD_READER = 0xB0A10002;
    private static final int E_KEY_FILE_NOT_FOUND = 0xB0A10003;
    private static final int E_NOT_LOGGED_IN = 0xB0A30001;
    private static final int E_KEY_EXISTS = 0xB0A20002;
    private static final int E_UNSUPPORTED_CURVE = 0xB0A20003;

    /** A key template: algorithm, key group and specifier, plus the name and curve of the key to make. */
    public static class KeyAttributes {
        public int algo;
        public String group;
        public int specifier;
        public String name;
        public String curve;
    }

    private final String device;
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    public CryptoServerCXI(String device) {
        this.device = device;
    }

    /** The software partition that holds key group [group] of [device]. */
    public static SoftwareHsm.Partition keyGroup(String device, String group) {
        return SoftwareHsm.partition("utimaco/" + device + "/" + group);
    }

    public void loginPassword(String user, String password) throws CryptoServerException {
        if (!SoftwareHsm.check(USERS_PROPERTY, user, password)) {
            throw new CryptoServerException(E_AUTHENTICATION_FAILED, "Authentication failed for user " + user);
        }
        users.add(user);
    }

    public void loginKeyFile(String user, Path keyFile, String password) throws CryptoServerException {
        if (!Files.isRegularFile(keyFile)) throw new CryptoServerException(E_KEY_FILE_NOT_FOUND, "Key file not found: " + keyFile);
        loginPassword(user, password);
    }

    public void loginSmartCard(String user, String reader) throws CryptoServerException {
        throw new CryptoServerException(E_NO_CARD_READER, "No smart card reader at " + reader);
    }

    /** Ends the login of every user of this session. */
    public void logoff() {
        users.clear();
    }

    /**
     * Makes an EC key pair on [attributes]' curve and stores it, without a certificate, as
     * [attributes]' name in its key group. An existing key of that name is replaced only with
     * [overwrite]. Returns the public key.
     */
    public PublicKey generateKey(KeyAttributes attributes, boolean overwrite) throws CryptoServerException {
        if (users.isEmpty()) throw new CryptoServerException(E_NOT_LOGGED_IN, "No user logged in");
        SoftwareHsm.Partition group = keyGroup(device, attributes.group);
        if (!overwrite && group.contains(attributes.name)) {
            throw new CryptoServerException(E_KEY_EXISTS, "Key " + attributes.name + " already exists in group " + attributes.group);
        }
        KeyPair keyPair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", SoftwareHsm.BC);
            generator.initialize(new ECGenParameterSpec(attributes.curve));
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new CryptoServerException(E_UNSUPPORTED_CURVE, "Unsupported curve " + attributes.curve);
        }
        group.put(attributes.name, keyPair.getPrivate(), null);
        return keyPair.getPublic();
    }
}
