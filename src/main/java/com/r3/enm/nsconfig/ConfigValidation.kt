package com.r3.enm.nsconfig

/**
 * A blank prefix yields the path alone, otherwise a dot-joined path, e.g. append("a", "b") is
 * "a.b".
 */
internal fun append(parentPath: String, path: String) = if (parentPath.isBlank()) path else "$parentPath.$path"
