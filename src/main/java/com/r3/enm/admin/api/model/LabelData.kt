/*
 * Holds a label's text and colour, with a check for both and a default red PROD label.
 */
package com.r3.enm.admin.api.model

import java.util.regex.Pattern
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class LabelData(val label: String, val labelColor: String) {
    fun validate(): LabelData {
        require(label.isNotEmpty()) { "Label text cannot be empty" }
        // The colour must be '#' plus exactly six hex digits, so '#ff00aa' passes and '#FFF'
        // fails; validate returns this so it can be chained.
        require(labelColor matches Pattern.compile(colorRegex).toRegex()) { "Label color must be 6 digit hex based number" }
        return this
    }

    companion object {
        private const val colorRegex = "^#[0-9A-Fa-f]{6}$"
        val default = LabelData(label = "PROD", labelColor = "#FF0000")
    }
}
