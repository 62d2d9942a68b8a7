// Stand-in for Securosys Primus's PrimusAlreadyLoggedOutException: logout found no session.
package com.securosys.primus.jce;

public class PrimusAlreadyLoggedOutException extends Exception {
    public PrimusAlreadyLoggedOutException() {
        super("Nobody is logged in");
    }
}
