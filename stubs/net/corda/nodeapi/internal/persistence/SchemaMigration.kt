// Stand-in for the ledger platform's net.corda.nodeapi.internal.persistence API: schema checks and
// migrations that run each mapped schema's Liquibase changelog.
package net.corda.nodeapi.internal.persistence

import liquibase.Contexts
import liquibase.LabelExpression
import liquibase.Liquibase
import liquibase.Scope
import liquibase.database.Database
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import liquibase.ui.LoggerUIService
import net.corda.core.schemas.MappedSchema
import java.nio.file.Path
import javax.sql.DataSource

/**
 * Runs the Liquibase changelogs named by [schemas]' `migrationResource` against [dataSource].
 * A `migrationResource` is looked up on the schema class's class loader as given, then as
 * `migration/<name>.xml`, `.yaml`, `.yml`, `.json` and `.sql`; schemas without one are skipped.
 */
class SchemaMigration(
        private val schemas: Set<MappedSchema>,
        private val dataSource: DataSource,
        private val databaseConfig: DatabaseConfig,
        @Suppress("unused") private val currentDirectory: Path? = null
) {
    /**
     * With `databaseConfig.runMigration` the changelogs are applied (default schema
     * `databaseConfig.schema`); without it, any changeset still to run throws
     * [OutstandingDatabaseChangesException]. Liquibase failures are wrapped in
     * [DatabaseMigrationException]. The two flags are accepted for compatibility and not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun nodeStartup(existingCheckpoints: Boolean, isH2Database: Boolean) {
        val changelogs = schemas.mapNotNull { schema -> schema.migrationResource?.let { schema.javaClass.classLoader to changelogPath(schema, it) } }
        if (changelogs.isEmpty()) return
        var outstanding = 0
        try {
            Scope.child(Scope.Attr.ui, LoggerUIService(), Scope.ScopedRunner<Unit> {
                dataSource.connection.use { connection ->
                    val database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(JdbcConnection(connection))
                    databaseConfig.schema?.let { database.defaultSchemaName = it }
                    changelogs.forEach { (classLoader, path) -> outstanding += run(database, classLoader, path) }
                }
            })
        } catch (e: DatabaseMigrationException) {
            throw e
        } catch (e: Exception) {
            throw DatabaseMigrationException("Database migration failed: ${e.message}", e)
        }
        if (outstanding > 0) throw OutstandingDatabaseChangesException(outstanding)
    }

    /** Applies the changelog, or counts its unrun changesets when migration is off. */
    private fun run(database: Database, classLoader: ClassLoader, changelog: String): Int {
        val liquibase = Liquibase(changelog, ClassLoaderResourceAccessor(classLoader), database)
        return if (databaseConfig.runMigration) {
            liquibase.update(Contexts(), LabelExpression())
            0
        } else {
            liquibase.listUnrunChangeSets(Contexts(), LabelExpression()).size
        }
    }

    private fun changelogPath(schema: MappedSchema, resource: String): String {
        val classLoader = schema.javaClass.classLoader
        return (listOf(resource) + listOf("xml", "yaml", "yml", "json", "sql").map { "migration/$resource.$it" })
                .firstOrNull { classLoader.getResource(it) != null }
                ?: throw DatabaseMigrationException("Could not find the Liquibase changelog '$resource' of schema ${schema.name} on the classpath")
    }
}
