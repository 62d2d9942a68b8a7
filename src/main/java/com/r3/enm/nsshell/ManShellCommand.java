/*
 * Shell command, declared through CRaSH annotations, that returns help on one method of the
 * service's command interface by handing the raw argument tokens to the inherited
 * handleManRequest.
 */
package com.r3.enm.nsshell;

import java.util.List;
import java.util.Map;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;

public class ManShellCommand extends AbstractShellCommandHandler {

    @Command
    @Man("Display information about a given method from the current Network Management service's command interface.\n\n" +
            "You can learn more about what commands are available by typing 'man' just by itself")
    @Usage("Display information about a given method from the NetworkManagementCommand interface.")
    public Object main(
            InvocationContext<Map> context,
            @Usage("The command to get more info on.") @Argument(unquote = false) List<String> command) {
        // Tokens arrive with their quotes kept, since unquote is false on the argument.
        return handleManRequest(command);
    }
}
