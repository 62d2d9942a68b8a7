/*
 * A Utimaco login by username, password and key file path, compared by value.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

import java.nio.file.Path

data class UtimacoKeyFileCredentials(override val username: String, val password: String, val keyFile: Path) : UtimacoAuthenticationCredentials(username)
