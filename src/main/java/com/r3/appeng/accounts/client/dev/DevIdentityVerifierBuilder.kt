/*
 * Collects token patterns, each paired with a UserInfoBuilderImpl that holds a userId, and turns
 * them into a DevIdentityVerifier. The public anyToken and matchToken make this builder the and()
 * target, while the internal overloads let DevClientsBuilder supply itself instead. Every
 * registration goes through addMatcher into tokenList, and build compiles each pattern into a
 * Regex.
 */
package com.r3.appeng.accounts.client.dev

import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.UserInfo
import kotlin.text.Regex

class DevIdentityVerifierBuilder {

    interface UserInfoBuilder<T> : DevClientsBuilder.DevBuilder<T> {
        fun withUserId(userId: String): UserInfoBuilder<T>
    }

    private class UserInfoBuilderImpl<T>(private val parent: T) : UserInfoBuilder<T> {
        /**
         * Must be set through withUserId before a matching token is verified; otherwise
         * build(token) throws on the uninitialized property.
         */
        private lateinit var userId: String

        override fun withUserId(userId: String): UserInfoBuilder<T> {
            this.userId = userId
            return this
        }

        override fun and(): T {
            return parent
        }

        fun build(token: String): UserInfo {
            return DevUserInfo(token, userId)
        }

    }

    private val tokenList: MutableList<Pair<String, UserInfoBuilderImpl<*>>> = matcherListOf()

    fun anyToken(): UserInfoBuilder<DevIdentityVerifierBuilder> {
        return anyToken(this)
    }

    fun matchToken(regex: String): UserInfoBuilder<DevIdentityVerifierBuilder> {
        return matchToken(this, regex)
    }

    fun build(): IdentityVerifier {
        // The lambda defers creating UserInfo until verification, so each DevUserInfo carries the
        // token being verified.
        // The catch-all ".*" goes last, so a token that a specific pattern matches gets that entry.
        val list = tokenList.sortedBy { it.first == ".*" }
            .map { Regex(it.first) to { token: String -> it.second.build(token) } }
        return DevIdentityVerifier(list)
    }


    internal fun <T> anyToken(parent: T): UserInfoBuilder<T> {
        // The catch-all is requested at position 0, but build's stable sort moves it after every
        // specific pattern.
        return addMatcher(parent, ".*", 0)
    }

    internal fun <T> matchToken(parent: T, regex: String): UserInfoBuilder<T> {
        return addMatcher(parent, regex)
    }

    /**
     * The cast is needed because tokenList stores builders with a star-projected parent type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> addMatcher(parent: T, regex: String, index: Int? = null): UserInfoBuilder<T> {
        return tokenList.addOrGet(parent, regex, ::UserInfoBuilderImpl, index) as UserInfoBuilder<T>
    }
}
