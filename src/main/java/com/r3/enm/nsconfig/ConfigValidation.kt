package com.r3.enm.nsconfig

/**
 * A blank prefix yields the path alone, otherwise a dot-joined path, e.g. "a".append("b") is
 * "a.b".
 */
private fun String.append(path: String) = if (this.isBlank()) path else "$this.$path"
