/*
 * Lets callers omit the class argument by taking it from the reified type.
 */
@file:JvmName("SimpleHttpClientKt")

package com.r3.appeng.accounts.client.impl.policy

import java.net.URL

inline fun <reified T> SimpleHttpClient.get(url: URL, token: String): T {
    return this.get(url, token, T::class.java)
}
