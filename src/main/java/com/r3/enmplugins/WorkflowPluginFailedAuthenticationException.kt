package com.r3.enmplugins

/**
 * A workflow plugin could not log in to the system it works with.
 */
class WorkflowPluginFailedAuthenticationException(message: String) : Exception(message)
