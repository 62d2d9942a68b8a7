package com.r3.enm.services.identitymanager

// Refusals of NetworkParametersUpdateHandler. The admin RPCs pass the message on to the caller, so
// it is never null.

/**
 * The parameters to set equal the ones in use or already scheduled, apart from epoch and modified time.
 */
class UnchangedNetworkParametersException(override val message: String) : Exception(message)

/**
 * There is no parameters update waiting for its flag day.
 */
class NoScheduledParametersUpdateException(override val message: String) : Exception(message)

/**
 * The flag day was asked for before the update deadline.
 */
class UpdateDeadlineNotReachedException(override val message: String) : Exception(message)

/**
 * The flag day was asked for before the parameters of the update were signed.
 */
class ParametersNotSignedException(override val message: String) : Exception(message)
