package com.r3.appeng.accounts.client.exceptions

/**
 * An error thrown in case a given user is not valid.
 */
class InvalidUserException(message: String) : AuthorizationException(message,  null, false)
