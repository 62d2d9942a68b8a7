/*
 * Contract for request objects: each one reports its function name through functionName.
 */
package com.r3.enm.admin.api

interface Request {
    fun functionName(): String
}
