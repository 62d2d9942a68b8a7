// Stand-in for the ledger platform's net.corda.nodeapi.internal.persistence API: database
// settings, isolation levels and migration errors.
package net.corda.nodeapi.internal.persistence

import java.sql.Connection

data class DatabaseConfig(
        val runMigration: Boolean = false,
        val initialiseSchema: Boolean = true,
        val initialiseAppSchema: SchemaInitializationType = SchemaInitializationType.UPDATE,
        val transactionIsolationLevel: TransactionIsolationLevel = TransactionIsolationLevel.REPEATABLE_READ,
        val schema: String? = null,
        val exportHibernateJMXStatistics: Boolean = false,
        val hibernateDialect: String? = null,
        val mappedSchemaCacheSize: Long = 100
)

enum class SchemaInitializationType {
    NONE,
    VALIDATE,
    UPDATE
}

/** [jdbcValue] is the java.sql.Connection constant; [jdbcString] its name, as HikariCP's transactionIsolation takes it. */
enum class TransactionIsolationLevel(val jdbcValue: Int) {
    NONE(Connection.TRANSACTION_NONE),
    READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED),
    READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
    REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
    SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

    val jdbcString: String get() = "TRANSACTION_$name"
}

fun isH2Database(jdbcUrl: String): Boolean = jdbcUrl.startsWith("jdbc:h2:")

open class DatabaseMigrationException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

/** Thrown when migration is switched off and changesets are still to be run. */
class OutstandingDatabaseChangesException(val count: Int) : DatabaseMigrationException(
        "$count database change(s) are still to be applied. " +
                "Node is configured with option database.runMigration=false or the most recent Database Management Tool has not been run.")
