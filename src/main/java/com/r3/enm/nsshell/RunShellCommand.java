/*
 * Shell command that runs a method of the service's command interface, passing the raw argument
 * tokens and RunCommand.class to the inherited handle.
 */
package com.r3.enm.nsshell;

import java.util.List;
import java.util.Map;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;

public class RunShellCommand extends AbstractShellCommandHandler {

    @Command
    @Man("Runs a method from the current Network Management service's command interface.\n\n" +
            "You can learn more about what commands are available by typing 'run' just by itself")
    @Usage("runs a method from the NetworkManagementCommand interface")
    public Object main(
            InvocationContext<Map> context,
            @Usage("The command to run. Type 'run' by itself to see all options") @Argument(unquote = false) List<String> command) {
        // ViewShellCommand takes the same path with ViewCommand.class; only this class argument
        // differs between them.
        return handle(command, RunCommand.class);
    }
}
