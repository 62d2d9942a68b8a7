package com.r3.enm.nspersistence.networkmap

/**
 * Where a stored node info is: waiting to be published, published, or held back.
 */
enum class NodeInfoStatus {
    STAGED, PUBLISHED, QUARANTINED
}
