// Stand-in for the ledger platform's net.corda.core.serialization API: serialization markers.
package net.corda.core.serialization

/** Marks a class as meant to be serialized. Informational: the serializer does not require it. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class CordaSerializable

/** Marks the constructor meant for deserialization. Informational: fields are restored directly. */
@Target(AnnotationTarget.CONSTRUCTOR)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class ConstructorForDeserialization
