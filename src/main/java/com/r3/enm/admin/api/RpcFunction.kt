/*
 * Describes a function by its name and the Request subclass it accepts.
 */
package com.r3.enm.admin.api

interface RpcFunction<R : Request> {
    val name : String
    val requestClazz : Class<R>
}
