package com.r3.corda.networkmanage.common.validator

/**
 * Checks the attribute values of the legal names that nodes ask certificates for.
 */
object LegalNameValidator {
    private const val MAX_LENGTH = 128
    private val FORBIDDEN = setOf(',', '=', '$', '"', '\'', '\\', '+', '<', '>', ';', '#')

    /**
     * Throws [IllegalArgumentException] for a blank value, one with leading, trailing or double
     * spaces, a forbidden or control character, or more than 128 characters.
     */
    fun validateAttribute(value: String) {
        require(value.isNotBlank()) { "Blank attribute value" }
        require(value == value.trim()) { "Attribute value has leading or trailing whitespace: \"$value\"" }
        require(!value.contains("  ")) { "Attribute value has double spaces: \"$value\"" }
        require(value.length <= MAX_LENGTH) { "Attribute value is longer than $MAX_LENGTH characters" }
        require(value.none { it in FORBIDDEN || it.isISOControl() }) { "Attribute value has a forbidden character: \"$value\"" }
    }
}
