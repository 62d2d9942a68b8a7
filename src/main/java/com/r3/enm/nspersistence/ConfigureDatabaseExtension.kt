@file:JvmName("ConfigureDatabaseExtension")

package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.corda.core.schemas.MappedSchema
import java.util.Properties

/**
 * The extension form of [configureDatabase].
 */
fun Properties.configureDatabase(dbConfig: RuntimeENMDBConfig, schemas: Set<MappedSchema>, ctx: LoggingContext): CordaPersistence =
        configureDatabase(this, dbConfig, schemas, ctx)
