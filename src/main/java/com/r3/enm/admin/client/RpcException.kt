/*
 * Base exception for admin RPC failures; it exposes its AdminRpcErrors code and parameters, empty
 * by default, through the ErrorCode interface.
 */
package com.r3.enm.admin.client

import com.r3.enm.admin.api.errors.AdminRpcErrors
import net.corda.common.logging.errorReporting.ErrorCode

open class RpcException(message:String?,
                        override val code: AdminRpcErrors,
                        override val parameters: List<Any> = emptyList(),
                        cause: Throwable?=null) : Exception(message,cause), ErrorCode<AdminRpcErrors>
