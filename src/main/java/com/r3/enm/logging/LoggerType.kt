package com.r3.enm.logging

/**
 * The kinds of logger a service writes to; each name is also the log4j logger's name.
 */
enum class LoggerType {
    CONSOLE,
    OPS,
    AUDIT,
    DEV
}
