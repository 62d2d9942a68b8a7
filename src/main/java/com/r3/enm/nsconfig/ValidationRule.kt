package com.r3.enm.nsconfig

/**
 * Represents a rule to validate configurations consisting of a key and a predicate to check.
 *
 * @param key The configuration key this rule refers to, this value is used for reporting purposes.
 * @param func The predicate that checks that no configuration errors exist for this rule.
 */
data class ValidationRule(val key: String, val func: ConfigContext.() -> List<String>) {
    /**
     * The message is reported only when the predicate returns false; true means the rule passes.
     */
    constructor(key: String, msg: String, function: ConfigContext.() -> Boolean) :
            this(key, { if (function()) emptyList() else listOf(msg) })
}
