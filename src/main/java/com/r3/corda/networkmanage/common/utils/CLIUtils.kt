package com.r3.corda.networkmanage.common.utils

import com.r3.libs.obfuscator.ObfuscationOptions

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import picocli.CommandLine

inline fun <reified R : Runnable> commandLineRunExitOnError(runnable: R, vararg args: String, unmatchedArgumentsAllowed: Boolean = false) {
    // Any parse or execution error ends the process with status 1.
    val exitCode = 1
    val cmd = CommandLine(runnable).setUnmatchedArgumentsAllowed(unmatchedArgumentsAllowed)
    cmd.parseWithHandlers(
        CommandLine.RunLast().useOut(System.out).useAnsi(CommandLine.Help.Ansi.AUTO),
        NetworkManagerCommandExceptionHandler<List<Any>>()
            .useErr(System.err)
            .useAnsi(CommandLine.Help.Ansi.AUTO)
            .andExit(exitCode),
        *args
    )
}

/**
 * Errors go to an in-memory buffer instead of stderr and the process keeps running. The result is
 * empty when nothing was written.
 */
inline fun <reified R : Runnable> commandLineParseAndReturnErr(runnable: R, vararg args: String): String {
    val arrayStream = ByteArrayOutputStream()
    val buffer = PrintStream(arrayStream, true, "UTF-8")
    val cmd = CommandLine(runnable)
    cmd.parseWithHandlers(
            CommandLine.RunLast().useOut(System.out).useAnsi(CommandLine.Help.Ansi.AUTO),
            NetworkManagerCommandExceptionHandler<List<Any>>().useErr(buffer).useAnsi(CommandLine.Help.Ansi.AUTO),
            *args
    )
    // Bytes are decoded with the same charset they were written in.
    val s = arrayStream.toString("UTF-8")
    return s
}

/**
 * If the obfuscation options aren't defined they are currently marked as null - so convert to a single optional
 * for consistency so we don't need to check null AND if there's an obfuscation seed
 */
fun ObfuscationOptions?.getObfuscationOptionsIfDefined(): ObfuscationOptions? {
    // A null receiver, or one with neither seed nor passphrase, gives null. Otherwise the receiver
    // is returned unchanged.
    return if (this?.cliSeed == null && this?.cliPassphrase == null) {
        null
    } else {
        this
    }
}
