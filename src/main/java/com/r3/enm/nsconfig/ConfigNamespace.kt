package com.r3.enm.nsconfig

/**
 * Supported NS HOCON namespaces. To be used whenever evaluation of a field occurs in a specific namespace e.g.: for finding fields.
 */
enum class ConfigNamespace {
    /** Expected default namespace for NS HOCON configuration. */
    CONFIG
}
