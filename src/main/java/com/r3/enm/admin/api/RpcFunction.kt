package com.r3.enm.admin.api

interface RpcFunction<R : Request> {
    fun getName() : String
    /**
     * The Class object lets R be resolved at runtime despite type erasure.
     */
    fun getRequestClazz() : Class<R>
}
