/*
 * Converts Corda network parameters into a plain JSON form for the admin API. Hashes become
 * strings, package owner keys become bytes, and each notary is converted through NotaryInfoJson.
 */
package com.r3.enm.admin.api.model

import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.serialize
import java.time.Duration
import java.time.Instant

/**
 * JSON representation of [NetworkParameters] with the hash of its serialized form; keys are in
 * their encoded form and contract attachments by their hashes.
 */
data class NetworkParametersJson(
        val networkParametersHash: String,
        val minimumPlatformVersion: Int,
        val notaries: List<NotaryInfoJson>,
        val maxMessageSize: Int,
        val maxTransactionSize: Int,
        val modifiedTime: Instant,
        val epoch: Int,
        val whitelistedContractImplementations: Map<String, List<String>>,
        val eventHorizon: Duration,
        val packageOwnership: Map<String, ByteArray>) {
    companion object {
        /**
         * A null input gives a null result instead of throwing.
         */
        fun fromNetworkParameters(parameters: NetworkParameters?): NetworkParametersJson? = parameters?.let {
            // The hash is computed over the serialized network parameters, not over this JSON
            // object. Each whitelisted contract's attachment hashes become strings, and each
            // package owner key becomes its encoded bytes.
            NetworkParametersJson(
                    networkParametersHash = it.serialize().hash.toString(),
                    minimumPlatformVersion = it.minimumPlatformVersion,
                    notaries = it.notaries.map { notary -> NotaryInfoJson.fromNotaryInfo(notary) },
                    maxMessageSize = it.maxMessageSize,
                    maxTransactionSize = it.maxTransactionSize,
                    modifiedTime = it.modifiedTime,
                    epoch = it.epoch,
                    whitelistedContractImplementations = it.whitelistedContractImplementations.mapValues { (_, hashes) -> hashes.map { hash -> hash.toString() } },
                    eventHorizon = it.eventHorizon,
                    packageOwnership = it.packageOwnership.mapValues { (_, key) -> key.encoded })
        }
    }
}
