package com.r3.enm.nswebservice

/**
 * Marks a JAX-RS resource that a service serves over HTTP.
 */
interface ENMRestHandler
