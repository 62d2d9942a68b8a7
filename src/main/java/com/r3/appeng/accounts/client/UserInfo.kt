/*
 * Exposes a user's id together with that user's token string.
 */
package com.r3.appeng.accounts.client

interface UserInfo {
    val userId: String
    val token: String
}
