// Stand-in for the ledger platform's net.corda.core API: the marker for interfaces that only the
// platform itself implements.
package net.corda.core

/** Marks an interface that callers use but are not meant to implement. No behaviour. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class DoNotImplement
