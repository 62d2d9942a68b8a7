/*
 * Plain UserInfo value holding a token, with userId defaulting to an empty string.
 */
package com.r3.appeng.accounts.client.dev

import com.r3.appeng.accounts.client.UserInfo

data class DevUserInfo(override val token: String, override val userId: String = ""): UserInfo
