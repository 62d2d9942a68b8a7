/*
 * Helpers for an ordered list of regex-keyed pairs in which each regex gets at most one entry,
 * created on first request.
 */
package com.r3.appeng.accounts.client.dev

internal fun <T> matcherListOf() = mutableListOf<Pair<String, T>>()

internal fun <T, TParent> MutableList<Pair<String, T>>.addOrGet(parent: TParent, regex: String, factory: (TParent) -> T, index: Int? = null): T {
    // Only when no pair has exactly this regex string is factory called with parent; the new value
    // is appended, or inserted at index when one is given, so later calls with the same regex
    // return the stored value.
    val builder = firstOrNull { it.first == regex }?.second ?: factory(parent).also {
        if (index == null) {
            add(regex to it)
        } else {
            add(index, regex to it)
        }
    }
    return builder!!
}
