/*
 * Constant message text exposed as a zero-argument function, built only when invoked.
 */
package com.r3.enm.nspersistence.impl

internal object CreatingSubzoneMessage: () -> String {
    override fun invoke() = "Creating new subzone"
}
