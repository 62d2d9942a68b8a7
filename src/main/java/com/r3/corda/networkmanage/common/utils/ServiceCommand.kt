/*
 * Base for picocli service commands: it mixes in shared options, takes an optional list of
 * services to start, and leaves flag validation empty. suppressSqlException runs a block and turns
 * database migration and schema failures into logged errors instead of thrown exceptions. The
 * companion rebases key store and trust store locations onto a working directory through
 * generateNormalisedPathString, with an extension form and a plain call form for each store type.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.nsconfig.user.UserSSLKeyStoreConfig
import com.r3.enm.nsconfig.user.UserSSLTrustStoreConfig
import com.r3.libs.obfuscator.ObfuscationOptions
import java.nio.file.Path
import java.sql.SQLException
import net.corda.nodeapi.internal.persistence.DatabaseMigrationException
import org.hibernate.tool.schema.spi.SchemaManagementException

abstract class ServiceCommand(serviceName: String = "Network services and tools", documentation: String = "docs.corda.net") : BaseServiceCommand(serviceName, documentation) {
    @picocli.CommandLine.Mixin
    lateinit var obfuscationOptions: ObfuscationOptions

    @picocli.CommandLine.Option(names = ["-S", "--services"],
            description = ["If set, expects name of the service we want to start. This is to be used only if starting JAR file with multiple services bundled in. Possible values: IDENTITY_MANAGER, NETWORK_MAP, ZONE_SERVICE"])
    /**
     * Stays null when the flag is not given.
     */
    var services: List<ServiceType>? = null

    override fun validateCommandLineFlags() {
    }

    /**
     * Runs block; a database-related failure is logged and swallowed, so the caller carries on as
     * if block had returned, while every other exception is rethrown unchanged.
     */
    protected fun suppressSqlException(serviceName: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // Matches the two migration exception types directly, but for SQLException and
            // SchemaManagementException only the immediate cause is checked, so one nested a level
            // deeper is rethrown.
            if (e is DatabaseMigrationException || e is liquibase.exception.MigrationFailedException || e.cause is SQLException || e.cause is SchemaManagementException) {
                // Both lines go to the console logger and the ops logger alike.
                ctx.withLoggers(consoleLogger, opsLogger).forEach {
                    it.error("Error while executing $serviceName command.")
                    it.error("""$serviceName database configuration error: $e
                    |Please consult $serviceName documentation.""".trimMargin())
                }
            } else {
                throw e
            }
        }
    }

    enum class ServiceType {
        IDENTITY_MANAGER,
        NETWORK_MAP,
        ZONE_SERVICE
    }

    companion object {

        @JvmStatic
        fun UserSSLKeyStoreConfig.amendStoreLocation(workingDirPath: Path): UserSSLKeyStoreConfig {

            // Returns a copy with only location replaced by the rebased, normalised path.
            val amendedConfigPath = generateNormalisedPathString(workingDirPath, location)
            return copy(location = amendedConfigPath.toString())
        }

        /** The call form of [amendStoreLocation] for a key store. */
        @JvmStatic
        @JvmName("amendKeyStoreLocation")
        fun amendStoreLocation(store: UserSSLKeyStoreConfig, workingDirPath: Path) = store.amendStoreLocation(workingDirPath)

        /** The call form of [amendStoreLocation] for a trust store. */
        @JvmStatic
        @JvmName("amendTrustStoreLocation")
        fun amendStoreLocation(store: UserSSLTrustStoreConfig, workingDirPath: Path) = store.amendStoreLocation(workingDirPath)

        @JvmStatic
        fun UserSSLTrustStoreConfig.amendStoreLocation(workingDirPath: Path): UserSSLTrustStoreConfig {

            val amendedConfigPath = generateNormalisedPathString(workingDirPath, location)
            return copy(location = amendedConfigPath.toString())
        }

        /**
         * For workingDir /srv/nm and child ../certs/ks.jks, resolve gives /srv/nm/../certs/ks.jks
         * and normalize collapses it to /srv/certs/ks.jks.
         */
        @JvmStatic
        fun generateNormalisedPathString(workingDir: Path, child: String): Path {
            // Note that resolve can handle gracefully if child is an absolute path; if that's the case, child is
            // returned directly
            val workingDirBasedPath = workingDir.resolve(child)

            return workingDirBasedPath.normalize()
        }
    }
}
