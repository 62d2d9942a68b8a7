// Stand-in for AWS CloudHSM's JCA provider (com.cavium.provider.CaviumProvider): KeyStore
// "CloudHSM" over the partition logged in to (LoginManager, whose header says how users are
// configured), Signature SHA256withECDSA, and KeyPairGenerator EC, which takes a
// CaviumECGenParameterSpec and stores the new public and private keys under its labels. Keys are
// kept in software (standin.hsm.SoftwareHsm).
package com.cavium.provider;

import com.cavium.cfm2.LoginManager;
import com.cavium.key.parameter.CaviumECGenParameterSpec;
import standin.hsm.SoftwareHsm;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

public class CaviumProvider extends Provider {
    public CaviumProvider() {
        super("Cavium", "1.0", "Software stand-in for the CloudHSM JCA provider");
        LoginManager loginManager = LoginManager.getInstance();
        for (Service service : SoftwareHsm.services(this, "CloudHSM", loginManager::keys, null)) putService(service);
        // Replaces the plain EC generator added above.
        putService(SoftwareHsm.service(this, "KeyPairGenerator", "EC", () -> new LabelledKeyPairGenerator(loginManager)));
    }

    private static final class LabelledKeyPairGenerator extends KeyPairGeneratorSpi {
        private final LoginManager loginManager;
        private final KeyPairGenerator generator;
        private CaviumECGenParameterSpec spec;

        LabelledKeyPairGenerator(LoginManager loginManager) {
            this.loginManager = loginManager;
            try {
                generator = KeyPairGenerator.getInstance("EC", SoftwareHsm.BC);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("Initialise with a CaviumECGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof CaviumECGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Initialise with a CaviumECGenParameterSpec");
            }
            spec = (CaviumECGenParameterSpec) params;
            generator.initialize(new ECGenParameterSpec(spec.getName()), random);
        }

        @Override
        public KeyPair generateKeyPair() {
            SoftwareHsm.Partition keys = loginManager.keys();
            if (keys == null) throw new ProviderException("Not logged in to the HSM");
            if (spec == null) throw new IllegalStateException("Not initialised");
            KeyPair keyPair = generator.generateKeyPair();
            keys.put(spec.getPublicKeyLabel(), keyPair.getPublic(), null);
            keys.put(spec.getPrivateKeyLabel(), keyPair.getPrivate(), null);
            return keyPair;
        }
    }
}
