package com.r3.corda.networkmanage.common.serialization

import net.corda.core.serialization.SerializationFactory

/**
 * Sets up the serialization that the services sign and send their data with; calling it again
 * does nothing more.
 */
fun initialiseSerialization() {
    SerializationFactory.defaultFactory
}
