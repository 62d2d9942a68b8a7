// Stand-in for the ledger platform's net.corda.core.internal API: small helpers for casts,
// reflection, paths and key hashes.
package net.corda.core.internal

import net.corda.core.crypto.SecureHash
import net.corda.core.crypto.sha256
import java.lang.reflect.Field
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.PublicKey
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.javaField

@Suppress("UNCHECKED_CAST")
fun <T, U> uncheckedCast(obj: T): U = obj as U

@JvmName("uncheckedCastExtension")
@Suppress("UNCHECKED_CAST")
fun <T, U> T.uncheckedCast(): U = this as U

fun Path.exists(vararg options: LinkOption): Boolean = Files.exists(this, *options)

/** SHA-256 of the key's X.509 encoding. */
val PublicKey.hash: SecureHash.SHA256 get() = encoded.sha256()

/** A reflective handle on one field of [receiver]. */
class DeclaredField<T>(private val javaField: Field, private val receiver: Any?) {
    val name: String get() = javaField.name

    var value: T
        get() = uncheckedCast<Any?, T>(javaField.get(receiver))
        set(value) = javaField.set(receiver, value)
}

/**
 * The field [name] declared by this object's class or a superclass; NoSuchFieldException if none.
 * A Kotlin property's own backing field comes first, since its JVM name is `name$1` when a
 * companion object's property of the same name holds the static field `name`.
 */
fun <T> Any.declaredField(name: String): DeclaredField<T> {
    for (type in generateSequence<Class<*>>(javaClass) { it.superclass }) {
        val properties = runCatching { type.kotlin.declaredMemberProperties }.getOrDefault(emptyList())
        val field = properties.firstOrNull { it.name == name }?.javaField ?: type.declaredFields.firstOrNull { it.name == name }
        if (field != null) return DeclaredField(field.apply { isAccessible = true }, this)
    }
    throw NoSuchFieldException("$name in ${javaClass.name}")
}
