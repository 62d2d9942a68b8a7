// Stand-in for the ledger platform's net.corda.core.utilities API: duration shorthands.
package net.corda.core.utilities

import java.time.Duration

val Int.days: Duration get() = Duration.ofDays(toLong())
val Int.minutes: Duration get() = Duration.ofMinutes(toLong())
val Int.seconds: Duration get() = Duration.ofSeconds(toLong())
