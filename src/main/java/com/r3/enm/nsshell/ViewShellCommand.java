/*
 * Shell command that shows service state by passing the raw argument tokens and ViewCommand.class
 * to the inherited handle, the same path RunShellCommand takes with RunCommand.class.
 */
package com.r3.enm.nsshell;

import java.util.List;
import java.util.Map;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;

public class ViewShellCommand extends AbstractShellCommandHandler {

    @Command
    @Man("View current state of the Network Management service.\n\n" +
            "You can learn more about what commands are available by typing 'view' just by itself.")
    @Usage("Runs a method from the NetworkManagementCommand interface.")
    public Object main(
            InvocationContext<Map> context,
            @Usage("The property to view. Type 'view' by itself to see all options") @Argument(unquote = false) List<String> command) {
        // Quotes in the tokens are kept because unquote is false.
        return handle(command, ViewCommand.class);
    }
}
