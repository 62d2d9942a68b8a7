/*
 * Fetches the permission model by resolving fixed paths against the base URL and handing the
 * authenticated GET to the HTTP client.
 */
package com.r3.appeng.accounts.client.impl.policy

import java.net.URL

class PolicyClientImpl(
    private val baseUrl: URL,
    private val httpClient: SimpleHttpClient
) : PolicyClient {

    companion object {
        private const val PERMISSION_PATH = "/v1/permissions"
        private const val PERMISSION_OBJ_PATH = "/v1/permissions/{objectName}"
    }

    private val permissionUrl = URL(baseUrl, PERMISSION_PATH)

    override fun getPermissions(token: String): Map<String, Set<String>> {
        return getData(token, permissionUrl)
    }

    override fun getPermissionsForObject(token: String, obj: String): Set<String> {
        return getData(token, URL(baseUrl, PERMISSION_OBJ_PATH.replace("{objectName}", obj)))
    }

    private inline fun <reified T> getData(token: String, url: URL): T {
        return httpClient.get(url, token)
    }
}
