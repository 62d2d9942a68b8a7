/*
 * Holds the identity manager configuration text and zone token from a response; either may be
 * null.
 */
package com.r3.enm.admin.api

data class GetIdentityManagerConfigResponseV1(

    val identityManagerConfig: String?,
    val zoneToken: String?
) : Response
