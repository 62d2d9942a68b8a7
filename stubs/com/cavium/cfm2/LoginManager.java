// Stand-in for AWS CloudHSM's login manager (com.cavium.cfm2.LoginManager): the crypto user's
// session on an HSM partition. Users: the system property standin.cloudhsm.users names a properties
// file with one `<partition>/<user>=<password>` line per crypto user. A refused login, and a logout
// without a login, throw CFM2Exception. Each provisioned key (standin.hsm.SoftwareHsm) is in every
// partition as the pair labelled `<alias>:private` and `<alias>:public`.
package com.cavium.cfm2;

import standin.hsm.SoftwareHsm;

public class LoginManager {
    public static final String USERS_PROPERTY = "standin.cloudhsm.users";

    private static final LoginManager INSTANCE = new LoginManager();

    /** The partition logged in to, null when none. */
    private volatile String partition;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void login(String partition, String user, String password) throws CFM2Exception {
        if (!SoftwareHsm.check(USERS_PROPERTY, partition + "/" + user, password)) {
            throw new CFM2Exception("Login refused for user " + user + " on partition " + partition);
        }
        this.partition = partition;
    }

    public void logout() throws CFM2Exception {
        if (partition == null) throw new CFM2Exception("Not logged in");
        partition = null;
    }

    /** The keys of the partition logged in to, null when none; CaviumProvider's key store shows them. */
    public SoftwareHsm.Partition keys() {
        String name = partition;
        return name == null ? null : SoftwareHsm.partition("cloudhsm/" + name, (keys, alias, entry) -> {
            keys.put(alias + ":private", entry.getPrivateKey(), entry.getCertificateChain());
            keys.put(alias + ":public", entry.getCertificate().getPublicKey(), null);
        });
    }
}
