// Not outside code itself: the software device shared by the vendor HSM stand-ins in stubs/
// (Utimaco CryptoServer*, Gemalto com.safenetinc.luna, Securosys com.securosys.primus, AWS CloudHSM
// com.cavium) and the key vault (standin.azure). Keys are generated and used through BouncyCastle
// and kept in memory, in named partitions, for the life of the JVM. Each stand-in's user list is a
// properties file named by a system property; the stand-in's header says which property and what
// each line holds. The devices are provisioned beforehand, as real ones are with their own tools,
// from the key store file (PKCS12 or JKS) named by the system property standin.hsm.keys, opened
// with the password standin.hsm.keys.password, which also unlocks its keys: every partition, key
// group and vault starts with its key entries and their certificate chains, under their aliases.
package standin.hsm;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class SoftwareHsm {
    private SoftwareHsm() {
    }

    /** Generates the key pairs and makes the signatures of every stand-in device. */
    public static final Provider BC = new BouncyCastleProvider();

    public static final String KEYS_PROPERTY = "standin.hsm.keys";
    public static final String KEYS_PASSWORD_PROPERTY = "standin.hsm.keys.password";

    private static final Map<String, Partition> PARTITIONS = new ConcurrentHashMap<>();

    /** How a device stores one provisioned key entry in a new partition. */
    public interface Provisioner {
        void store(Partition partition, String alias, KeyStore.PrivateKeyEntry entry);
    }

    /** The partition called [name], created with the provisioned keys on first use. */
    public static Partition partition(String name) {
        return partition(name, (partition, alias, entry) -> partition.put(alias, entry.getPrivateKey(), entry.getCertificateChain()));
    }

    /** The partition called [name], created on first use with the provisioned keys, each stored by [provisioner]. */
    public static Partition partition(String name, Provisioner provisioner) {
        return PARTITIONS.computeIfAbsent(name, n -> {
            Partition partition = new Partition();
            provisionedKeys().forEach((alias, entry) -> provisioner.store(partition, alias, entry));
            return partition;
        });
    }

    /** The key entries of the key store file named by standin.hsm.keys, by alias; empty when the property is unset. */
    public static Map<String, KeyStore.PrivateKeyEntry> provisionedKeys() {
        Map<String, KeyStore.PrivateKeyEntry> keys = new LinkedHashMap<>();
        String file = System.getProperty(KEYS_PROPERTY);
        if (file == null) return keys;
        char[] password = System.getProperty(KEYS_PASSWORD_PROPERTY, "").toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance(Paths.get(file).toFile(), password);
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    keys.put(alias, (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Cannot read the provisioned keys of " + file, e);
        }
        return keys;
    }

    /** A key with its certificate chain (null for a bare key), or a certificate alone (null key). */
    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain == null ? null : chain.clone();
        }
    }

    /** The entries of one device partition or key group, by alias. */
    public static final class Partition {
        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        public boolean contains(String alias) {
            return entries.containsKey(alias);
        }

        /** Stores [key] under [alias], replacing what was there; [chain] may be null. */
        public void put(String alias, Key key, Certificate[] chain) {
            entries.put(alias, new Entry(key, chain));
        }
    }

    /** What KeyStore.load does on a device: a login for some, nothing for others. */
    public interface Loader {
        void load(InputStream stream, char[] password) throws IOException;
    }

    /**
     * The services of a stand-in [provider]: a KeyStore of type [keyStoreType] over the partition
     * [current] gives (null before login: reads find nothing, writes fail), KeyPairGenerator EC and
     * Signature SHA256withECDSA. [loader] runs on KeyStore.load; null does nothing there.
     */
    public static List<Provider.Service> services(Provider provider, String keyStoreType, Supplier<Partition> current, Loader loader) {
        List<Provider.Service> services = new ArrayList<>();
        services.add(service(provider, "KeyStore", keyStoreType, () -> new SoftKeyStore(current, loader)));
        for (String[] typeAndAlgorithm : new String[][]{{"KeyPairGenerator", "EC"}, {"Signature", "SHA256withECDSA"}}) {
            String type = typeAndAlgorithm[0];
            String algorithm = typeAndAlgorithm[1];
            services.add(service(provider, type, algorithm, () -> {
                try {
                    return BC.getService(type, algorithm).newInstance(null);
                } catch (NoSuchAlgorithmException e) {
                    throw new ProviderException(e);
                }
            }));
        }
        return services;
    }

    /** A service of [provider] whose instances [factory] makes. */
    public static Provider.Service service(Provider provider, String type, String algorithm, Supplier<Object> factory) {
        return new Provider.Service(provider, type, algorithm, SoftwareHsm.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return factory.get();
            }
        };
    }

    /** The properties file named by the system property [property], read afresh; empty when the property is unset. */
    public static Properties users(String property) {
        Properties users = new Properties();
        String file = System.getProperty(property);
        if (file != null) {
            try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
                users.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return users;
    }

    /** True when the users file named by [property] gives [user] exactly [password]. */
    public static boolean check(String property, String user, String password) {
        return user != null && password != null && password.equals(users(property).getProperty(user));
    }

    /** A key store that reads and writes the device partition directly: store does nothing, load runs the device's loader. */
    private static final class SoftKeyStore extends KeyStoreSpi {
        private final Supplier<Partition> current;
        private final Loader loader;

        SoftKeyStore(Supplier<Partition> current, Loader loader) {
            this.current = current;
            this.loader = loader;
        }

        private Map<String, Entry> entries() {
            Partition partition = current.get();
            return partition == null ? Collections.emptyMap() : partition.entries;
        }

        private Partition writable() {
            Partition partition = current.get();
            if (partition == null) throw new ProviderException("Not logged in to the HSM");
            return partition;
        }

        private Certificate[] chain(String alias) {
            Entry entry = entries().get(alias);
            return entry == null || entry.chain == null || entry.chain.length == 0 ? null : entry.chain;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries().get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = engineIsKeyEntry(alias) ? chain(alias) : null;
            return chain == null ? null : chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = chain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries().get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            writable().put(alias, key, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Importing protected keys is not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            writable().put(alias, null, new Certificate[]{certificate});
        }

        @Override
        public void engineDeleteEntry(String alias) {
            writable().entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries().keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries().containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = entries().get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = entries().get(alias);
            return entry != null && entry.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Entry> entry : entries().entrySet()) {
                Certificate[] chain = entry.getValue().chain;
                if (chain != null && chain.length > 0 && chain[0].equals(certificate)) return entry.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // The entries are on the device already.
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (loader != null) loader.load(stream, password);
        }
    }
}
