package com.r3.enmplugins

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateSigningRequestRejectionReason
import com.r3.enm.testing.testCrr
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.plugins.PluginLogger
import com.r3.enmplugins.approveall.ApproveAll
import com.r3.enmplugins.shellapproval.IMShellApproval
import net.corda.core.identity.CordaX500Name
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.LinkedList

class ApprovalPluginsTest {
    private val logger = object : PluginLogger {
        override fun isDebugEnabled() = false
        override fun isErrorEnabled() = false
        override fun isFatalEnabled() = false
        override fun isInfoEnabled() = false
        override fun isTraceEnabled() = false
        override fun isWarnEnabled() = false
        override fun debug(message: Any?) = Unit
        override fun debug(message: Any?, t: Throwable?) = Unit
        override fun error(message: Any?) = Unit
        override fun error(message: Any?, t: Throwable?) = Unit
        override fun fatal(message: Any?) = Unit
        override fun fatal(message: Any?, t: Throwable?) = Unit
        override fun info(message: Any?) = Unit
        override fun info(message: Any?, t: Throwable?) = Unit
        override fun trace(message: Any?) = Unit
        override fun trace(message: Any?, t: Throwable?) = Unit
        override fun warn(message: Any?) = Unit
        override fun warn(message: Any?, t: Throwable?) = Unit
    }

    /** An operator at the shell who types the given answers in turn. */
    private class Operator(vararg answers: String) : Renderer {
        val input = LinkedList(answers.toList())
        val output = mutableListOf<String>()
        override fun printLine(line: String) { output += line }
        override fun printWarning(message: String) { output += message }
        override fun printWarning(error: Throwable) { output += error.toString() }
        override fun printError(message: String) { output += message }
        override fun printError(error: Throwable) { output += error.toString() }
        override fun readInput(prompt: String): String? = input.poll()
        override fun readPassword(prompt: String): String? = input.poll()
    }

    private fun request(id: String): CertificateRevocationRequest = testCrr(CordaX500Name("Node $id", "London", "GB")).copy(requestId = id)

    @Test
    fun `ApproveAll approves a new request and marks it done`() {
        val plugin = ApproveAll<CertificateRevocationRequest>(logger)
        plugin.createTicket(request("a"))
        assertEquals(RequestStatus.APPROVED, plugin.getRequest("a")!!.status)
        plugin.markAsDone(request("a"))
        assertEquals(RequestStatus.DONE, plugin.getRequest("a")!!.status)
    }

    @Test
    fun `IMShellApproval approves and rejects requests by its menu commands`() {
        // List, approve a, reject b for being sanctioned, then exit.
        val operator = Operator("1", "2", "a", "3", "b", "SANCTIONED", "on a list", "4")
        val plugin = IMShellApproval<CertificateRevocationRequest>(logger, "shell", operator)
        plugin.createTicket(request("a"))
        plugin.createTicket(request("b"))
        assertEquals(RequestStatus.NEW, plugin.getRequest("a")!!.status)

        plugin.runCommandDriver()

        assertEquals(RequestStatus.APPROVED, plugin.getRequest("a")!!.status)
        val rejected = plugin.getRequest("b")!!
        assertEquals(RequestStatus.REJECTED, rejected.status)
        assertEquals(CertificateSigningRequestRejectionReason.SANCTIONED, rejected.rejectionData!!.rejectionReason)
        assertEquals("on a list", rejected.rejectionData!!.remark)
        assert(operator.output.any { it.contains("a O=Node a") }) { operator.output }
    }
}
