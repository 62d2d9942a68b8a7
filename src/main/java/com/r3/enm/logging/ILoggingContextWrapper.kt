/*
 * Declares level-based logging over a LoggingContext and an slf4j Logger. Implementations supply
 * logger() and the levels, while the default methods build each message as context prefix, then
 * text, then an audit-only user postfix.
 */
package com.r3.enm.logging

import com.r3.appeng.accounts.client.UserInfo
import net.corda.common.logging.errorReporting.ErrorCode
import org.slf4j.Logger

/**
 * Interface for logger wrappers. These enable capability to wrap a logger or different capability that requires
 * attachment to the logger
 */
interface ILoggingContextWrapper {

    val ctx: LoggingContext

    fun logger(): Logger

    fun trace(msg: String?, t: Throwable? = null, userInfo: UserInfo? = null)

    fun trace(msg: () -> String)

    fun info(msg: String?, t: Throwable? = null, userInfo: UserInfo? = null)

    fun info(msg: () -> String)

    fun debug(msg: String?, t: Throwable? = null, userInfo: UserInfo? = null)

    fun debug(msg: () -> String)

    fun warn(msg: String?, t: Throwable? = null, userInfo: UserInfo? = null)

    fun warn(msg: () -> String)

    fun error(msg: String?, t: Throwable? = null, userInfo: UserInfo? = null)

    fun error(msg: () -> String)

    fun report(error: ErrorCode<*>)

    fun buildPrefix(): String {
        // A null or empty path gives no prefix; otherwise "a.b" becomes "[a.b] - ".
        return if (ctx.contextPath.isNullOrEmpty()) {
            ""
        } else {
            "[" + ctx.contextPath + "] - "
        }
    }

    fun buildPostfix(userInfo: UserInfo?): String {
        // Matches by logger name, so only a logger named after AUDIT adds the user, e.g. " by u1".
        return if (userInfo != null && logger().name == LoggerType.AUDIT.name) {
            " by " + userInfo.userId
        } else {
            ""
        }
    }

    fun buildMessage(msg: String?, userInfo: UserInfo?): String? {
        // String concatenation renders a null msg as "null", so the result is never null despite
        // its type.
        return buildPrefix() + msg + buildPostfix(userInfo)
    }

}
