/*
 * Prefix checks that pick out Postgres and Oracle JDBC urls for make.
 */
@file:JvmName("RuntimeENMDBConfigKt")

package com.r3.enm.nsconfig.runtime.enmdb

fun isPostgresDatabase(jdbcUrl: String) = jdbcUrl.startsWith("jdbc:postgresql:")

fun isOracleDatabase(jdbcUrl: String) = jdbcUrl.startsWith("jdbc:oracle:")
