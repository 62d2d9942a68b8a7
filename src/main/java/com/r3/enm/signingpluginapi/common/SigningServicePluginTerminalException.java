package com.r3.enm.signingpluginapi.common;

/**
 * Thrown when a signing plugin or its configuration fails in a way that retrying cannot mend, for
 * example a FAILED response or a plugin class that cannot be loaded.
 */
public class SigningServicePluginTerminalException extends RuntimeException {

    public SigningServicePluginTerminalException(String message) {
        super(message);
    }
}
