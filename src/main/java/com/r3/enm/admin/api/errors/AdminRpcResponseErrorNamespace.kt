/*
 * Enum declaring exactly one constant, RPC_ADMIN_API_RESPONSE_ERROR, for admin RPC response
 * errors.
 */
package com.r3.enm.admin.api.errors

enum class AdminRpcResponseErrorNamespace {
    RPC_ADMIN_API_RESPONSE_ERROR
}
