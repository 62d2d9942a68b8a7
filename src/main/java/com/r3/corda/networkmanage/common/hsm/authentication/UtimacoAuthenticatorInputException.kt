/*
 * Signals bad account-selection input; readInputLoop prints its message and prompts again.
 */
package com.r3.corda.networkmanage.common.hsm.authentication

class UtimacoAuthenticatorInputException(message: String) : Exception(message)
