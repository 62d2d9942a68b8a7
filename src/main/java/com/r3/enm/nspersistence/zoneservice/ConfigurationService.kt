package com.r3.enm.nspersistence.zoneservice

/**
 * The service a zone token belongs to.
 */
enum class ConfigurationService {
    IDENTITY_MANAGER,
    NETWORK_MAP,
    SIGNER,
    SIGNABLE_MATERIAL_RETRIEVER
}
