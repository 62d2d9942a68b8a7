package com.r3.enm.testing

import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * A program of this project run from its main (or from its runnable jar, when [mainClass] names
 * one) in its own JVM with [jvmOptions], as its start command runs it, with its output in `output.log` of its
 * working directory.
 */
class ServiceProcess(mainClass: String, workDir: Path, vararg args: String, jvmOptions: List<String> = emptyList()) : AutoCloseable {
    val output: File = workDir.resolve("output.log").toFile()
    private val process: Process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path) + jvmOptions +
            (if (mainClass.endsWith(".jar")) listOf("-jar", mainClass) else listOf("-cp", System.getProperty("java.class.path"), mainClass)) + args)
            .directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(output).start()

    /** Waits until the program listens on [port], failing with its output if it exits first. */
    fun awaitPort(port: Int, timeoutSeconds: Long = 120): ServiceProcess {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        while (System.nanoTime() < deadline) {
            check(process.isAlive) { "Exited with ${process.exitValue()}:\n${output.readText()}" }
            if (runCatching { Socket("localhost", port).close() }.isSuccess) return this
            Thread.sleep(200)
        }
        error("Not listening on $port after ${timeoutSeconds}s:\n${output.readText()}")
    }

    /** Waits for the program to end by itself and answers its exit code. */
    fun awaitExit(timeoutSeconds: Long = 120): Int {
        check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { "Still running:\n${output.readText()}" }
        return process.exitValue()
    }

    /** Stops the program and the programs it started (an angel's service outlives it). */
    override fun close() {
        val started = process.descendants().toList()
        process.destroy()
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        started.forEach { child -> child.destroy(); if (runCatching { child.onExit().get(20, TimeUnit.SECONDS) }.isFailure) child.destroyForcibly() }
    }

    companion object {
        /** A runnable jar that `mvn package` made in target/. */
        fun jar(name: String): String =
                generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "target/$name") }.first { it.exists() }.path

        /** A working directory holding the sample key stores, made by samples/make-keystores.sh. */
        fun withSampleKeyStores(dir: Path): Path {
            val script = generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "samples/make-keystores.sh") }.first { it.exists() }
            check(ProcessBuilder("bash", script.path, dir.toString()).inheritIO().start().waitFor() == 0)
            return dir
        }

        fun writeConfig(dir: Path, name: String, text: String): Path = dir.resolve(name).also { Files.writeString(it, text) }
    }
}

/** A session with a service's shell over SSH, as an operator types at it. */
class ShellSession(port: Int, user: String, password: String) : AutoCloseable {
    private val session = com.jcraft.jsch.JSch().getSession(user, "localhost", port).apply {
        setPassword(password)
        setConfig("StrictHostKeyChecking", "no")
        connect(10_000)
    }
    private val channel = (session.openChannel("shell") as com.jcraft.jsch.ChannelShell).apply { setPty(true) }
    private val input = channel.inputStream
    private val output = channel.outputStream
    private val seen = StringBuilder()

    init {
        channel.connect(10_000)
        await(0, "% ", 30)
    }

    /** Types a line, then waits until the shell has printed [expect] since the line was typed. */
    fun send(line: String, expect: String, timeoutSeconds: Long = 30): String {
        val from = seen.length
        output.write("$line\r".toByteArray())
        output.flush()
        return await(from, expect, timeoutSeconds, line)
    }

    private fun await(from: Int, expect: String, timeoutSeconds: Long, line: String = ""): String {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        while (!seen.substring(from).contains(expect)) {
            check(System.nanoTime() < deadline) { "No \"$expect\" after \"$line\" in:\n${seen.substring(from)}" }
            if (input.available() > 0) seen.append(String(input.readNBytes(input.available()))) else Thread.sleep(50)
        }
        return seen.substring(from)
    }

    override fun close() = session.disconnect()
}
