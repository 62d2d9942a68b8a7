package com.r3.corda.networkmanage.signer.process

import com.r3.enm.nsconfig.user.signingservice.SigningType

/**
 * The parts of a [SigningProcess] that do not depend on when it runs.
 */
abstract class SigningProcessImpl<T : SigningTask>(
        override val name: String,
        override val type: SigningType,
        override val subZoneId: Long?,
        override val signingTask: T
) : SigningProcess<T>
