/*
 * Data class response whose only field is a nullable jwt string.
 */
package com.r3.enm.admin.api

data class UserIdentityResponseV1(
    val jwt: String?
) : Response
