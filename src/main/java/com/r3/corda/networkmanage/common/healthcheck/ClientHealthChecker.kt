/*
 * Health-checks remote services by pinging them over client channels and printing each result
 * through a Renderer. Subclasses supply two maps from alias to a possibly null client.
 * checkAllServices walks both maps and warns about null entries. Every other client goes through
 * healthCheck: connect, wait up to 10 seconds for the connection, send a ping chosen by the
 * client's runtime type, then wait for the reply using the client's configured timeout. Failures
 * after connect() are caught and printed by handleException, so they do not stop the remaining
 * checks.
 */
package com.r3.corda.networkmanage.common.healthcheck

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.admin.client.AdminClient
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.handlers.PingResponse
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.servicesclients.ping.ENMServiceClient
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * This class describes a type of class which attempts to ping a number of different server-types using
 * a client-channel.
 */
abstract class ClientHealthChecker {

    /**
     * Establish a number of `NSNettyClient` instances.
     */
    abstract fun createEnmServiceClients(): Map<String, NSNettyClient?>

    /**
     * Establish a number of `AdminClient` instances.
     */
    abstract fun createRpcServiceClients(): Map<String, AdminClient?>

    /**
     * Attempt to ping each of the service client instances with a timeout and correctly handle the responses.
     * @param renderer Utility class for printing formatted information to the terminal.
     */
    fun checkAllServices(renderer: Renderer) {
        // Service clients are all checked before RPC clients, and each map's iteration order sets
        // the order of the printed reports.
        createEnmServiceClients().forEach { clientAlias, serviceClient ->
            renderer.printLine("\nPerforming Health Check for $clientAlias")
            if (serviceClient != null) {
                healthCheck(renderer, clientAlias, serviceClient)
            } else {
                renderer.printWarning("""Communication for $clientAlias has not been configured and therefore the health
                |check cannot be performed. See the given service's page within the docs (docs.example) for more
                |information on how to configure this inter-service communication.""".trimMargin())
            }
        }

        createRpcServiceClients().forEach { clientAlias, serviceClient ->
            renderer.printLine("\nPerforming Health Check for $clientAlias")
            if (serviceClient != null) {
                // The AdminClient is cast to NSNettyClient so it can share healthCheck, where the
                // when expression matches it again and calls AdminClient.pingServer.
                healthCheck(renderer, clientAlias, serviceClient as NSNettyClient)
            } else {
                renderer.printWarning("""Communication for $clientAlias has not been configured and therefore the health
                |check cannot be performed. See the given service's page within the docs (docs.example) for more
                |information on how to configure this inter-service communication.""".trimMargin())
            }
        }
    }

    private fun healthCheck(renderer: Renderer, clientAlias: String, enmServiceClient: NSNettyClient) {
        // connect() sits outside the try block, so an exception it throws skips handleException
        // and leaves checkAllServices.
        enmServiceClient.connect()
        try {
            // When the connection is not confirmed, establishInitialConnection has already printed
            // the failure, so no ping is sent.
            if (!establishInitialConnection(enmServiceClient, renderer, clientAlias)) {
                return
            }

            renderer.printLine("Sending ping request to $clientAlias...")
            // ENMServiceClient is tested before AdminClient. Any other NSNettyClient type throws,
            // and the catch below reports it as an unexpected error.
            val future = when (enmServiceClient) {
                is ENMServiceClient<*> -> (enmServiceClient as ENMServiceClient<*>).pingServer()
                is AdminClient -> enmServiceClient.pingServer()
                else -> throw IllegalArgumentException("Unknown client type ${enmServiceClient.javaClass}")
            }

            // A null reply becomes a PingFailureException, which handleException prints through
            // its else branch as an unexpected error with the message "Null response from remote
            // service".
            future.getWithTimeout(enmServiceClient.config.timeout)?.apply {
                renderer.printLine(" ${ClientHealthChecker.GREEN_TICK} Received ping response in $roundTripTime" + "ms")
            }
                ?: throw PingFailureException("Null response from remote service")
        } catch (e: Exception) {
            handleException(renderer, e, clientAlias)
        }
    }

    private fun establishInitialConnection(receiver: NSNettyClient, renderer: Renderer, clientAlias: String): Boolean {
        renderer.printLine("Establishing initial connection with $clientAlias...")
        (receiver.waitForConnection().get(10, TimeUnit.SECONDS) as Boolean).apply {
            if (this) {
                renderer.printLine(" $GREEN_TICK Successfully established connection with $clientAlias")
            } else {
                renderer.printError(" $RED_CROSS Failed to connect to $clientAlias")
            }
            return this
        }
    }

    private fun handleException(renderer: Renderer, exception: Exception, clientAlias: String) {
        // When the exception carries no message, the printed text uses "No error message" instead.
        when (exception) {
            is TimeoutException -> renderer.printError(" $RED_CROSS Timed out waiting for response from $clientAlias")
            is ExecutionException -> renderer.printError(" $RED_CROSS Execution exception whilst sending ping request to $clientAlias: ${exception.message ?: "No error message"}")
            else -> renderer.printError(" $RED_CROSS Unexpected error sending ping request to $clientAlias: ${exception.message ?: "No error message"}")
        }
    }

    /**
     * Describes the type of a service client, with a human-readable description.
     */
    enum class ClientType(val description: String) {
        IDENTITY_MANAGER("Identity Manager Service"),
        REVOCATION("Revocation Service"),
        NETWORK_MAP("Network Map Service"),
        CA_SMR("CA Signable Material Retriever"),
        NON_CA_SMR("non-CA Signable Material Retriever");

        /**
         * Because toString returns the description, string templates print, for example,
         * "Revocation Service" rather than REVOCATION.
         */
        override fun toString() = description
    }

    companion object {
        /**
         * ANSI escape codes switch the terminal colour to green (32) or red (31) for the symbol
         * and then reset it (0).
         */
        const val GREEN_TICK = "\u001B[32m\u2714\u001B[0m"
        const val RED_CROSS = "\u001B[31m\u2718\u001B[0m"
    }
}
