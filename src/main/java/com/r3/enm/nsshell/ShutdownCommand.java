/*
 * Argument-free shell command that stops the running service through InteractiveShell.
 */
package com.r3.enm.nsshell;

import java.util.Map;

import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;

public class ShutdownCommand extends AbstractShellCommandHandler {

    @Command
    @Man("Shuts down the current running service.")
    @Usage("Shuts down the current running service.")
    public Object main(
            InvocationContext<Map> context) {
        InteractiveShell.shutdownService();
        // The shutdown is a side effect; the shell receives no result object.
        return null;
    }
}
