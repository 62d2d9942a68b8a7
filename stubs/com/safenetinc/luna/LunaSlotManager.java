// Stand-in for Gemalto (SafeNet) Luna's slot manager (com.safenetinc.luna.LunaSlotManager): the
// login state of the HSM partitions. A login happens when LunaProvider's "Luna" key store is loaded
// with a stream holding the partition's name (any text, e.g. "tokenlabel:signer") and its password.
// Partitions: the system property standin.luna.partitions names a properties file with one
// `<partition name>=<password>` line per partition. An unknown partition or a wrong password makes
// KeyStore.load throw IOException (for a wrong password its cause is an UnrecoverableKeyException).
package com.safenetinc.luna;

import standin.hsm.SoftwareHsm;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

public class LunaSlotManager {
    public static final String PARTITIONS_PROPERTY = "standin.luna.partitions";

    private static final LunaSlotManager INSTANCE = new LunaSlotManager();

    /** The partition logged in to, null when none. */
    private volatile String partition;

    public static LunaSlotManager getInstance() {
        return INSTANCE;
    }

    /** Resets the slots: any login ends. */
    public void reinitialize(boolean all) {
        partition = null;
    }

    public boolean isLoggedIn() {
        return partition != null;
    }

    public void logout() {
        partition = null;
    }

    /** Logs in to [name] with [password]; called by LunaProvider's key store on load. */
    public void login(String name, char[] password) throws IOException {
        String expected = SoftwareHsm.users(PARTITIONS_PROPERTY).getProperty(name);
        if (expected == null) throw new IOException("No partition " + name);
        if (password == null || !expected.equals(new String(password))) {
            throw new IOException("Login to partition " + name + " refused", new UnrecoverableKeyException("Wrong password"));
        }
        partition = name;
    }

    /** The keys of the partition logged in to, null when none. */
    public SoftwareHsm.Partition keys() {
        String name = partition;
        return name == null ? null : SoftwareHsm.partition("luna/" + name);
    }
}
