package com.r3.enm.admin.api

/**
 * The approval plugins of the Identity Manager.
 */
data class GetApprovalPluginsResponseV1(val plugins: List<String>) : Response
