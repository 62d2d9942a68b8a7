/*
 * Ordered list of labelled menu actions, seeded by the constructor pair and extended through
 * chained add calls.
 */
package com.r3.corda.networkmanage.common.shell

data class MenuOptions(val label: String, val action: () -> Unit) {
    var all = mutableListOf(Pair(label, action))
    fun add(label: String, action: () -> Unit): MenuOptions {
        all.add(Pair(label, action))
        return this
    }
}
