/*
 * Response with configuration, its status and a zone token, each a nullable string.
 */
package com.r3.enm.admin.api

data class GetIdentityManagerConfigAndStatusResponseV1(
    val identityManagerConfig: String?,
    val identityManagerConfigStatus: String?,
    val zoneToken: String?
): Response
