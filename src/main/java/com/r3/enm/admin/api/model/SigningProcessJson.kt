package com.r3.enm.admin.api.model

import com.r3.enm.nsconfig.user.signingservice.SigningType

/**
 * JSON representation of related signing process.
 *
 * @param scheduled whether process is scheduled
 * @param name name used in the signing process
 * @param type type of signing module user is using [SigningType]
 */
data class SigningProcessJson(
        val scheduled: Boolean,
        val name: String,
        val type: SigningType
)
