// Stand-in for AWS CloudHSM's CFM2Exception (com.cavium.cfm2): a refused HSM call, such as a login
// with wrong credentials or a logout without a login.
package com.cavium.cfm2;

public class CFM2Exception extends Exception {
    public CFM2Exception(String message) {
        super(message);
    }
}
