package com.r3.corda.networkmanage.common.utils

import java.time.Duration

/** Null for a null or blank text. */
fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this

/** A compact text of the duration, such as `1h 30m` or `45s`. */
val Duration.humanReadableString: String
    get() = listOf(toDaysPart() to "d", toHoursPart().toLong() to "h", toMinutesPart().toLong() to "m", toSecondsPart().toLong() to "s")
            .filter { it.first != 0L }.joinToString(" ") { "${it.first}${it.second}" }.ifEmpty { "${toMillis()}ms" }
