/*
 * Data holder pairing a key and label with an action callback; isTerminating defaults to false.
 */
package com.r3.corda.networkmanage.common

data class MenuItem(val key: String, val label: String, val action: () -> Unit, val isTerminating: Boolean = false)
