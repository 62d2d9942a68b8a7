/*
 * Performs a token-authenticated GET and decodes the response into the given class.
 */
package com.r3.appeng.accounts.client.impl.policy

import java.net.URL

interface SimpleHttpClient {
    fun <T> get(url: URL, token: String, clazz: Class<T>): T
}
