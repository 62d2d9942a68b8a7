package com.r3.enm.nsdefaults

/**
 * The services whose workflow plugins are created, as named in messages.
 */
enum class ServiceName {
    IDENTITY_MANAGER,
    REVOCATION
}
