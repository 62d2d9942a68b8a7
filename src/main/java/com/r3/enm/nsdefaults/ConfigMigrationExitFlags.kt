/*
 * Outcome codes for config migration, each paired with a message.
 */
package com.r3.enm.nsdefaults

/**
 * Every msg lambda here ignores its String argument.
 */
enum class ConfigMigrationExitFlags(val msg: (String) -> String) {
    OK({ "" }),
    InvalidInputConfigVersion({ "Invalid input config file version" }),
    InvalidInputConfig({ "Invalid input config file" }),
    InvalidDataSourceClassName({ "Invalid `dataSourceClassName`. Only h2 and SQL Server supported in v0.x" })
}
