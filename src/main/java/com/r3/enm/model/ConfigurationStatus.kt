/*
 * Enumerates the deployment states of a configuration, including failure and expiry.
 */
package com.r3.enm.model

enum class ConfigurationStatus {
    NOT_DEPLOYED,
    DEPLOYED,
    DEPLOYMENT_FAILURE,
    EXPIRED
}
