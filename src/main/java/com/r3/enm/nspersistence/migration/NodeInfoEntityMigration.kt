/*
 * A Liquibase custom change that fills the legal_name column of each node_info row.
 * generateStatements counts the rows, but only for logging. It then reads each row's serialized
 * signed node info, deserializes and verifies it, and takes the name of the first legal identity.
 * From that it builds one update statement keyed by node_info_hash. The other overridden hooks do
 * nothing or return null.
 */
package com.r3.enm.nspersistence.migration

import java.sql.PreparedStatement
import java.sql.ResultSet

import liquibase.change.custom.CustomSqlChange
import liquibase.database.Database
import liquibase.database.jvm.JdbcConnection
import liquibase.exception.ValidationErrors
import liquibase.resource.ResourceAccessor
import liquibase.statement.SqlStatement
import liquibase.statement.core.UpdateStatement

import net.corda.core.serialization.SerializationFactory
import net.corda.core.utilities.sequence
import net.corda.nodeapi.internal.SignedNodeInfo

import org.slf4j.LoggerFactory

class NodeInfoEntityMigration : CustomSqlChange {

    companion object {
        /** Logging progress in chunks of this size. */
        private const val logProgressBatchSize: Int = 1000
    }

    override fun validate(database: Database?): ValidationErrors? = null

    override fun getConfirmationMessage(): String? = null

    override fun setFileOpener(resourceAccessor: ResourceAccessor?) {}

    override fun setUp() {}

    /**
     * Generates a statement per 'node_info' row that fills the 'legal_name' column with the
     * legal name taken from the row's signed node info.
     */
    override fun generateStatements(database: Database?): Array<SqlStatement> {
        // A null database, or a connection that is not JDBC, throws here before any query runs.
        val jdbcConnection = database!!.connection as JdbcConnection
        val log = LoggerFactory.getLogger(NodeInfoEntityMigration::class.java)
        val numberNodeInfoRows: PreparedStatement
                = jdbcConnection.prepareStatement("SELECT count(node_info_hash) FROM node_info")
        // The loop below reads the table again on its own, so this count drives only the log
        // messages.
        val numberOfNodeInfoRows: Long = numberNodeInfoRows.use {
            numberNodeInfoRows.executeQuery().use { resultSet ->
                if (resultSet.next()) {
                    resultSet.getLong(1)
                } else { 0L }
            }
        }
        if (numberOfNodeInfoRows > 0L) {
            log.info("Start generating SQL update statements for $numberOfNodeInfoRows rows in 'node_info' table to update 'legal_name' column.")
        } else {
            log.info("No rows in 'node_info' table, skipping update 'legal_name' column.")
        }
        var theStatements: ArrayList<SqlStatement> = arrayListOf()
        val statement: PreparedStatement = jdbcConnection.prepareStatement("SELECT node_info_hash, signed_node_info_bytes FROM node_info")
        statement.use {
            val nodeInfoRows: ResultSet = statement.executeQuery()
            nodeInfoRows.use {
                while (nodeInfoRows.next()) {
                    val entityPk: String = nodeInfoRows.getString(1) // primary key.
                    val signedNodeInfoBytes: ByteArray = nodeInfoRows.getBytes(2) // Serialized signed node info.
                    // A row whose bytes fail to deserialize, or whose signature check in
                    // verified() fails, throws out of generateStatements, so no statements are
                    // returned.
                    val context = SerializationFactory.defaultFactory.run {
                        deserialize(signedNodeInfoBytes.sequence(), SignedNodeInfo::class.java, defaultContext)
                    }
                    // Only the first legal identity's name is stored, even when a node info has
                    // several.
                    val x500Name = context.verified().legalIdentities[0].name
                    val updateStatement = UpdateStatement(database.connection.catalog, "", "node_info")
                            .setWhereClause("node_info_hash=?")
                            .addNewColumnValue("legal_name", x500Name.toString())
                            .addWhereParameter(entityPk)
                    theStatements.add(updateStatement)
                    // With 2500 rows, progress is logged at 1000 and 2000 statements, and the last
                    // 500 are covered only by the finish message.
                    if (theStatements.size % logProgressBatchSize == 0) {
                        log.info("Generated ${theStatements.size} SQL update statements for 'node_info' table.")
                    }
                }
            }
        }
        log.info("Finished generating SQL update statements 'node_info' table.")
        return theStatements.toTypedArray()
    }

}
