/*
 * Carries out the signer shell commands by reading from the process storage and writing results
 * through the interactive shell. The signers command builds a table from each signing process, the
 * signer command looks up one process by name and runs it interactively, and the health check and
 * shutdown commands pass straight to the injected checker and shutdown lambda.
 */
package com.r3.enm.services.signer.shell

import com.r3.corda.networkmanage.common.utils.humanReadableString
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.corda.networkmanage.signer.process.SigningProcess
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.nsshell.InteractiveShell
import com.r3.enm.nsshell.ShellRenderer
import com.r3.enm.services.signer.healthcheck.SignerClientHealthChecker
import com.r3.enm.services.signer.process.ScheduledSigningProcess

import net.corda.core.internal.uncheckedCast

import org.crsh.text.Color

class SignerShellCommandsImpl(private val signerProcessStorage: SignerProcessStorage,
                              private val clientHealthChecker: SignerClientHealthChecker,
                              private val shutdownTask: () -> Unit) : SignerShellCommands {

    override fun signers() {
        val processes = signerProcessStorage.signingProcesses

        if (processes.isEmpty()) {
            InteractiveShell.println("No signing processes are scheduled")
        } else {
            InteractiveShell.printTable(listOf("Name", "Type", "Schedule", "Next Execution"), processes.toRowStrings(), true)
        }
    }

    /**
     * Builds one row per process whose cells follow the header order in signers(). Unscheduled
     * processes get "-" in both the schedule and next-execution cells, so every row has four
     * cells.
     */
    private fun List<SigningProcess<SigningTask>>.toRowStrings(): List<List<String>> {
        return map { process ->
            val rowValues = mutableListOf(process.name, process.type.toString())
            if (process.scheduled) {
                // The scheduled flag is taken to mean the process is a ScheduledSigningProcess, so
                // its schedule and next execution time can be read.
                val sp: ScheduledSigningProcess<*> = process.uncheckedCast()
                // Produces text such as "every <interval> starting at <start>" from the schedule's
                // interval and start time.
                val scheduleString = "every ${sp.schedule.signInterval.humanReadableString} starting at ${sp.schedule.startDateTime}"
                val nextExecutionTime = sp.nextExecutionTime()
                rowValues.addAll(listOf(scheduleString, nextExecutionTime.toString()))
            } else {
                rowValues.addAll(listOf("-", "-"))
            }
            return@map rowValues
        }
    }

    /**
     * When getSigner finds no process for the name, the elvis branch prints a red error message
     * instead of signing.
     */
    override fun signer(name: String) {
        signerProcessStorage
                .getSigner(name)
                ?.interactiveSign(ShellRenderer)
                ?: InteractiveShell.println("Could not find signer for name $name.", Color.red)
    }

    override fun clientHealthCheck() {
        clientHealthChecker.checkAllServices(ShellRenderer)
    }

    /**
     * The injected lambda decides how the service actually stops.
     */
    override fun shutdown() {
        shutdownTask()
    }
}
