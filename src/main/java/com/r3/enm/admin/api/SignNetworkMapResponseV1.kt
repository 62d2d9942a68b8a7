/*
 * Response that holds a status string and an asyncRequestId, which may be null.
 */
package com.r3.enm.admin.api

class SignNetworkMapResponseV1(
        val status: String,
        val asyncRequestId: String?) : Response
