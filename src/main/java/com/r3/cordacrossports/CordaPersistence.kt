/*
 * Builds one Hibernate session factory at construction and runs blocks against it. A thread-local
 * records the open transaction, so a nested call on the same thread reuses the outer session, and
 * only the outermost call commits, rolls back and closes it. The isolation level is set on the
 * JDBC connection before the transaction begins. Closing releases the factory, and also the data
 * source when that is closeable.
 */
package com.r3.cordacrossports

import net.corda.core.schemas.MappedSchema
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel
import org.hibernate.SessionFactory
import org.hibernate.boot.MetadataSources
import org.hibernate.boot.registry.StandardServiceRegistryBuilder
import org.hibernate.cfg.AvailableSettings
import org.hibernate.type.TextType
import javax.sql.DataSource

/**
 * A Hibernate session factory over the entities of the given schemas and a data source. Each
 * outermost [transaction] runs in its own session and commits, or rolls back and rethrows; a
 * transaction opened inside another on the same thread joins it.
 */
class CordaPersistence(
        val dataSource: DataSource,
        schemas: Set<MappedSchema>,
        private val defaultIsolationLevel: TransactionIsolationLevel = TransactionIsolationLevel.READ_COMMITTED,
        hibernateDialect: String? = null
) : AutoCloseable {
    private val sessionFactory: SessionFactory
    /**
     * Set only while an outermost transaction runs on this thread. A nested call that finds it
     * runs in that transaction, and the nested call's isolation level is ignored.
     */
    private val current = ThreadLocal<DatabaseTransaction?>()

    init {
        // Schema generation is "none", so the tables must already exist. The dialect is set only
        // when one is given; otherwise Hibernate chooses it.
        val registry = StandardServiceRegistryBuilder()
                .applySetting(AvailableSettings.DATASOURCE, dataSource)
                .applySetting(AvailableSettings.HBM2DDL_AUTO, "none")
                .apply { hibernateDialect?.let { applySetting(AvailableSettings.DIALECT, it) } }
                .build()
        val sources = MetadataSources(registry)
        // Entity classes that several schemas share are collected into a set first, so each is
        // registered once.
        schemas.flatMap { it.mappedTypes }.toSet().forEach { sources.addAnnotatedClass(it) }
        // Registers TextType under the name long-string, so entity mappings can refer to it by
        // that name.
        sessionFactory = sources.metadataBuilder
                .applyBasicType(TextType.INSTANCE, "long-string")
                .build()
                .buildSessionFactory()
    }

    fun <T> transaction(block: DatabaseTransaction.() -> T): T = transaction(defaultIsolationLevel, block)

    fun <T> transaction(isolationLevel: TransactionIsolationLevel, block: DatabaseTransaction.() -> T): T {
        // Nested call: the block runs in the outer transaction, and any exception it throws
        // reaches the outermost call, which rolls back.
        current.get()?.let { return it.block() }
        val session = sessionFactory.openSession()
        try {
            // The isolation level must be set on the connection before the transaction begins.
            session.doWork { it.transactionIsolation = isolationLevel.jdbcValue }
            val transaction = DatabaseTransaction(session)
            // Published before the block runs, so transaction calls made inside the block join
            // this one.
            current.set(transaction)
            val hibernateTransaction = session.beginTransaction()
            try {
                // Commit happens only after the block returns normally. A failing commit also goes
                // to the rollback path below.
                return transaction.block().also { hibernateTransaction.commit() }
            } catch (e: Throwable) {
                // Rolls back only a transaction that is still active; the original exception is
                // rethrown either way.
                if (hibernateTransaction.isActive) hibernateTransaction.rollback()
                throw e
            }
        } finally {
            // Clears the thread's transaction even on failure, so the next call on this thread
            // opens a fresh session.
            current.remove()
            session.close()
        }
    }

    override fun close() {
        sessionFactory.close()
        (dataSource as? AutoCloseable)?.close()
    }
}
