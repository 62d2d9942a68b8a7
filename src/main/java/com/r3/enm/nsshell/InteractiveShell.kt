package com.r3.enm.nsshell

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlin.reflect.KFunction
import kotlin.reflect.full.functions
import net.corda.client.jackson.internal.CordaModule
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.crsh.auth.AuthenticationPlugin
import org.crsh.auth.SimpleAuthenticationPlugin
import org.crsh.console.jline.JLineProcessor
import org.crsh.console.jline.TerminalFactory
import org.crsh.console.jline.console.ConsoleReader
import org.crsh.lang.impl.groovy.GroovyCompiler
import org.crsh.lang.impl.java.ClassShellCommand
import org.crsh.plugin.CRaSHPlugin
import org.crsh.plugin.PluginContext
import org.crsh.plugin.PluginDiscovery
import org.crsh.plugin.PluginLifeCycle
import org.crsh.plugin.PropertyDescriptor
import org.crsh.plugin.ServiceLoaderDiscovery
import org.crsh.shell.ShellFactory
import org.crsh.shell.impl.command.spi.Command
import org.crsh.shell.impl.command.spi.CommandResolver
import org.crsh.ssh.SSHPlugin
import org.crsh.text.Color
import org.crsh.vfs.FS

/**
 * Starts the interactive shell of a service: over SSH on sshdPort, logging in with the configured
 * user and password, and on the local console when localShell is set. The shell's commands call
 * the methods of [commandInterfaceClass] on [commands]. Returns the action that stops the shell.
 */
fun startShell(shellConfig: RuntimeShellConfig,
               commands: NetworkManagementShellCommands,
               commandInterfaceClass: Class<out NetworkManagementShellCommands>,
               ctx: LoggingContext): () -> Unit {
    InteractiveShell.commands = commands
    InteractiveShell.commandInterfaceClass = commandInterfaceClass
    InteractiveShell.ctx = ctx

    val lifeCycle = ShellLifeCycle(shellConfig)
    val context = lifeCycle.start()
    ctx.ops.info("Started ${commands.serviceName()} shell${shellConfig.sshdPort()?.let { " with SSH on port $it" } ?: ""}.")
    val closeConsole = if (shellConfig.localShell()) startLocalShell(context) else null
    return {
        closeConsole?.invoke()
        lifeCycle.stop()
    }
}

/**
 * With no login script to define them, CRaSH logs an error each time it looks for the welcome text
 * and the prompt (and then uses its defaults).
 */
private val groovyCompilerLog: Logger = Logger.getLogger(GroovyCompiler::class.java.name).apply { level = Level.OFF }

/**
 * Output and input of the shell command running on the current thread, and the command interface
 * the shell calls.
 */
object InteractiveShell {
    internal lateinit var commands: NetworkManagementShellCommands
    internal lateinit var commandInterfaceClass: Class<out NetworkManagementShellCommands>
    internal lateinit var ctx: LoggingContext

    private val currentCommand = ThreadLocal<AbstractShellCommandHandler>()

    private val resultWriter by lazy {
        jacksonObjectMapper()
                .registerModule(JavaTimeModule())
                .registerModule(CordaModule())
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS, SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .writerWithDefaultPrettyPrinter()
    }

    fun println(line: String) = currentCommand.get()?.printLine(line, null) ?: kotlin.io.println(line)

    fun println(line: String, color: Color) = currentCommand.get()?.printLine(line, color) ?: kotlin.io.println(line)

    /**
     * Prints the rows under the headers in aligned columns, boxed in when [border] is set.
     */
    fun printTable(headers: List<String>, rows: List<List<String>>, border: Boolean) {
        val widths = headers.indices.map { column -> (rows + listOf(headers)).maxOf { it.getOrElse(column) { "" }.length } }
        fun line(cells: List<String>) = widths.mapIndexed { column, width -> cells.getOrElse(column) { "" }.padEnd(width) }
                .let { if (border) it.joinToString(" | ", "| ", " |") else it.joinToString("  ").trimEnd() }
        val rule = widths.joinToString("-+-", "+-", "-+") { "-".repeat(it) }
        if (border) println(rule)
        println(line(headers))
        if (border) println(rule)
        rows.forEach { println(line(it)) }
        if (border && rows.isNotEmpty()) println(rule)
    }

    @JvmStatic
    fun shutdownService() = commands.shutdown()

    internal fun readLine(prompt: String, echo: Boolean): String? = currentCommand.get()?.readInput(prompt, echo)

    internal fun printResult(result: Any?) {
        println(if (result is String) result else try {
            resultWriter.writeValueAsString(result)
        } catch (e: JsonProcessingException) {
            result.toString()
        })
    }

    internal fun commandFunctions(annotationClass: Class<out Annotation>): List<KFunction<*>> {
        return commandInterfaceClass.kotlin.functions.filter { function -> function.annotations.any { annotationClass.isInstance(it) } }.sortedBy { it.name }
    }

    /**
     * Runs [block] with [command] as the target of this thread's shell output and input.
     */
    internal fun using(command: AbstractShellCommandHandler, block: () -> Unit): Any? {
        currentCommand.set(command)
        try {
            block()
        } finally {
            currentCommand.remove()
        }
        return null
    }
}

/**
 * CRaSH with its plugins found on the class path, SSH only when a port is configured, and the
 * shell commands of this package.
 */
private class ShellLifeCycle(private val shellConfig: RuntimeShellConfig) : PluginLifeCycle() {
    fun start(): PluginContext {
        val sshdPort = shellConfig.sshdPort()
        val user = shellConfig.user()
        val password = shellConfig.password()
        val loader = javaClass.classLoader
        val plugins = ServiceLoaderDiscovery(loader).plugins.filter { sshdPort != null || it !is SSHPlugin } + CommandsPlugin()
        val commandFS = FS().mount(Files.createDirectories(shellConfig.commandsDirectory()).toFile())
        val context = PluginContext(PluginDiscovery { plugins }, emptyMap(), commandFS, FS(), loader)
        context.refresh()
        // Set on the context rather than through properties, which CRaSH would log with the password.
        if (sshdPort != null) {
            // CRaSH would generate an RSA key, whose ssh-rsa signatures current SSH clients refuse.
            val hostKey = Files.createDirectories(shellConfig.sshHostKeyDirectory()).resolve("hostkey.pem")
            if (!Files.exists(hostKey)) {
                val keyPair = KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(256) }.generateKeyPair()
                JcaPEMWriter(Files.newBufferedWriter(hostKey)).use { it.writeObject(keyPair.private) }
            }
            context.set(SSHPlugin.SSH_PORT, sshdPort.toString())
            context.set(SSHPlugin.SSH_SERVER_KEYPATH, hostKey.toString())
        }
        // Without both no authentication is configured, and so no one can log in.
        if (user != null && password != null) {
            context.set(AuthenticationPlugin.AUTH, "simple")
            context.set(SimpleAuthenticationPlugin.SIMPLE_USERNAME, user)
            context.set(SimpleAuthenticationPlugin.SIMPLE_PASSWORD, password)
        }
        start(context)
        return context
    }

    private fun <T> PluginContext.set(property: PropertyDescriptor<T>, value: String) = setProperty(property, value)
}

/**
 * Registers the shell commands of this package with CRaSH.
 */
private class CommandsPlugin : CRaSHPlugin<CommandResolver>(), CommandResolver {
    private val commands: Map<String, Command<*>> = mapOf(
            "view" to ClassShellCommand(ViewShellCommand::class.java),
            "run" to ClassShellCommand(RunShellCommand::class.java),
            "man" to ClassShellCommand(ManShellCommand::class.java),
            "shutdown" to ClassShellCommand(ShutdownCommand::class.java))

    override fun getImplementation() = this

    override fun getDescriptions() = commands.mapValues { it.value.descriptor.usage }.entries

    override fun resolveCommand(name: String) = commands[name]
}

/**
 * Runs the shell on this process's console; returns the action that closes it.
 */
private fun startLocalShell(context: PluginContext): () -> Unit {
    val shell = context.getPlugin(ShellFactory::class.java).create(null)
    val terminal = TerminalFactory.create()
    val out = PrintStream(terminal.wrapOutIfNeeded(FileOutputStream(FileDescriptor.out)), true)
    val reader = ConsoleReader(null, FileInputStream(FileDescriptor.`in`), out, terminal)
    thread(isDaemon = true, name = "Local shell") { JLineProcessor(terminal.isAnsiSupported, shell, reader, out).run() }
    return {
        shell.close()
        terminal.restore()
    }
}
