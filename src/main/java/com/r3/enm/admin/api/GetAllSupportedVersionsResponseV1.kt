package com.r3.enm.admin.api

/**
 * The admin API versions the service supports.
 */
data class GetAllSupportedVersionsResponseV1(val versions: List<String>) : Response
