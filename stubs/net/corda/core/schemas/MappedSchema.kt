// Stand-in for the ledger platform's net.corda.core.schemas API: a versioned set of JPA entity
// classes with its Liquibase changelog.
package net.corda.core.schemas

/**
 * [mappedTypes] are the entity classes to register with Hibernate; [migrationResource] names the
 * Liquibase changelog on the classpath that SchemaMigration runs (see SchemaMigration for lookup).
 */
open class MappedSchema(schemaFamily: Class<*>, val version: Int, val mappedTypes: Iterable<Class<*>>) {
    val name: String = schemaFamily.name

    open val migrationResource: String? = null

    override fun toString(): String = "${javaClass.simpleName}(name=$name, version=$version)"
}
