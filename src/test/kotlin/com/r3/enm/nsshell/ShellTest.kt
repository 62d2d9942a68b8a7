/*
 * Starts the network management SSH shell on a free port with a small command interface and drives
 * it with an SSH client. A view command returns a value, a run command with named arguments calls
 * a method, and a connection with the wrong password is refused. The implementation records each
 * call, so the test can check what the shell dispatched as well as what it printed.
 */
package com.r3.enm.nsshell

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.user.UserShellConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path

class ShellTest {
    /**
     * Methods marked ViewCommand are reached as "view <name>" and RunCommand ones as "run <name>
     * arg: value, ...", as the Description examples show.
     */
    interface GreetingShellCommands : NetworkManagementShellCommands {
        override fun serviceName() = "Greeting"

        @ViewCommand
        @Description(description = "View the greeting", example = "view greeting")
        fun greeting(): String

        @RunCommand
        @Description(description = "Greet someone", example = "run greet name: Alice, times: 2")
        fun greet(name: String, times: Int)
    }

    class GreetingShellCommandsImpl : GreetingShellCommands {
        val greeted = mutableListOf<String>()
        override fun greeting() = "hello from the shell"
        override fun greet(name: String, times: Int) {
            // One entry per repetition, so times: 2 leaves two entries.
            repeat(times) { greeted += name }
            // Printed output is what the SSH client receives, which is how the test sees the run's
            // result.
            ShellRenderer.printLine("greeted $name $times times")
        }
        override fun shutdown() = Unit
    }

    /**
     * Opens a new session per command with host key checking off, since the server's key is
     * created fresh in the test's temp directory. Reading the exec channel's stream to its end
     * returns once the command's output closes. A wrong password makes connect throw
     * JSchException.
     */
    private fun ssh(port: Int, password: String, command: String): String {
        val session = JSch().getSession("operator", "localhost", port).apply {
            setPassword(password)
            setConfig("StrictHostKeyChecking", "no")
            connect(10_000)
        }
        try {
            val channel = session.openChannel("exec") as ChannelExec
            channel.setCommand(command)
            // The stream is taken before connect so that no output is missed.
            val output = channel.inputStream
            channel.connect(10_000)
            return output.bufferedReader().readText()
        } finally {
            session.disconnect()
        }
    }

    @Test
    @Timeout(60)
    fun `view and run commands reach the command interface over SSH, and a wrong password is refused`(@TempDir dir: Path) {
        // Binds port 0 to get a free port, then releases it for the shell to bind.
        val port = ServerSocket(0).use { it.localPort }
        val shellConfig = UserShellConfig(
                commandsDirectory = dir.resolve("commands"),
                user = "operator",
                password = "secret",
                sshdPort = port,
                sshHostKeyDirectory = dir.resolve("ssh")
        ).apply { validate(context = ConfigContext()) }.toRuntimeConfig(ConfigContext())
        val commands = GreetingShellCommandsImpl()
        val close = startShell(shellConfig, commands, GreetingShellCommands::class.java, LoggingContext("shell-test"))
        try {
            assertTrue(ssh(port, "secret", "view greeting").contains("hello from the shell"))
            // The shell writes its host key into sshHostKeyDirectory when it starts.
            assertTrue(Files.exists(dir.resolve("ssh").resolve("hostkey.pem")))
            // The quotes keep a name containing a space as one argument value.
            assertTrue(ssh(port, "secret", "run greet name: \"Big Bob\", times: 2").contains("greeted Big Bob 2 times"))
            assertEquals(listOf("Big Bob", "Big Bob"), commands.greeted)
            assertThrows<JSchException> { ssh(port, "wrong", "view greeting") }
        } finally {
            // close is the function startShell returned, and it stops the shell.
            close()
        }
    }
}
