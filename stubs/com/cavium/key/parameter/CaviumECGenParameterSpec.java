// Stand-in for AWS CloudHSM's EC key generation parameters (com.cavium.key.parameter): the curve
// plus the labels the new public and private keys are stored under in the HSM. The stand-in keeps
// every key, so the extractable and persistent flags change nothing.
package com.cavium.key.parameter;

import java.security.spec.ECGenParameterSpec;

public class CaviumECGenParameterSpec extends ECGenParameterSpec {
    private final String publicKeyLabel;
    private final String privateKeyLabel;

    public CaviumECGenParameterSpec(String curve, String publicKeyLabel, String privateKeyLabel, boolean extractable, boolean persistent) {
        super(curve);
        this.publicKeyLabel = publicKeyLabel;
        this.privateKeyLabel = privateKeyLabel;
    }

    public String getPublicKeyLabel() {
        return publicKeyLabel;
    }

    public String getPrivateKeyLabel() {
        return privateKeyLabel;
    }
}
