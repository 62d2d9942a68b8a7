/*
 * Data class response holding a single nullable permission string.
 */
package com.r3.enm.admin.api

data class UserPermissionsResponseV1(
    val permission: String?
) : Response
