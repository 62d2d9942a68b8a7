package com.r3.enm.nspersistence.doorman

import com.r3.enm.model.Request
import java.io.Serializable

/**
 * A stored request that converts to the model request it holds.
 */
interface RequestEntity<R : Request> : Serializable {
    fun toRequest(): R
}
