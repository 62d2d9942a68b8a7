package com.r3.enm.nsconfig

/**
 * Represents a rule to validate configurations consisting of a key and a predicate to check.
 *
 * @param key The configuration key this rule refers to, this value is used for reporting purposes.
 * @param errorMsg The check that returns the configuration errors found for this rule, none if it passes.
 */
data class ValidationRule(val key: String, val errorMsg: (ConfigContext) -> List<String>) {
    /**
     * The message is reported only when the predicate returns false; true means the rule passes.
     */
    constructor(key: String, errorMsg: String, validationCheck: (ConfigContext) -> Boolean) :
            this(key, { if (validationCheck(it)) emptyList() else listOf(errorMsg) })
}
