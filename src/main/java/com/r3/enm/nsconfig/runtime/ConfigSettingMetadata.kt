/*
 * Declares the single isExplicitlySet flag that wrapped configuration values expose.
 */
package com.r3.enm.nsconfig.runtime

interface ConfigSettingMetadata {
    val isExplicitlySet: Boolean
}
