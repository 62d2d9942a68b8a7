package com.r3.enm.admin.api

/**
 * This can be used as a response for requests that really "only care about whether an error has occurred or not".
 */
object EmptyResponse : Response
