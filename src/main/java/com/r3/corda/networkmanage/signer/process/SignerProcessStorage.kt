package com.r3.corda.networkmanage.signer.process

import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.services.signer.process.ScheduledSigningProcess
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Signer's signing processes, shared by its scheduler, shell and admin RPC.
 */
class SignerProcessStorage(initialSigningProcesses: List<SigningProcess<out SigningTask>>) {
    private val processes = CopyOnWriteArrayList<SigningProcess<SigningTask>>(initialSigningProcesses)

    val signingProcesses: List<SigningProcess<SigningTask>> get() = processes.toList()

    val scheduledSigners: List<ScheduledSigningProcess<*>> get() = processes.filterIsInstance<ScheduledSigningProcess<*>>()

    fun getAllSigners(): List<SigningProcess<SigningTask>> = signingProcesses

    fun getSigner(name: String): SigningProcess<SigningTask>? = processes.firstOrNull { it.name == name }

    /** The first process of the type; a null [subZoneId] matches a process of any subzone. */
    fun getSigner(type: SigningType, subZoneId: Long? = null): SigningProcess<SigningTask>? =
            processes.firstOrNull { it.type == type && (subZoneId == null || it.subZoneId == subZoneId) }
}
