// Stand-in for Gemalto (SafeNet) Luna's JCA provider (com.safenetinc.luna.provider.LunaProvider):
// KeyStore "Luna" over the partition logged in to, KeyPairGenerator EC and Signature
// SHA256withECDSA, with keys kept in software (standin.hsm.SoftwareHsm). Loading the key store with
// a stream logs in; LunaSlotManager's header says how partitions and passwords are configured.
package com.safenetinc.luna.provider;

import com.safenetinc.luna.LunaSlotManager;
import standin.hsm.SoftwareHsm;

import java.nio.charset.StandardCharsets;
import java.security.Provider;

public class LunaProvider extends Provider {
    private static final LunaProvider INSTANCE = new LunaProvider();

    public static LunaProvider getInstance() {
        return INSTANCE;
    }

    private LunaProvider() {
        super("LunaProvider", "1.0", "Software stand-in for the Luna JCA provider");
        LunaSlotManager slots = LunaSlotManager.getInstance();
        // Loading without a stream (load(null, null)) keeps the current login.
        SoftwareHsm.Loader login = (stream, password) -> {
            if (stream != null) slots.login(new String(stream.readAllBytes(), StandardCharsets.UTF_8), password);
        };
        for (Service service : SoftwareHsm.services(this, "Luna", slots::keys, login)) putService(service);
    }
}
