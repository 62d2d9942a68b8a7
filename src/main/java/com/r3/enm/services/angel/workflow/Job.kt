/*
 * Jobs: a configuration update by id, a network-parameters content update, a wait, or a support
 * request.
 */
package com.r3.enm.services.angel.workflow

sealed class Job {
    data class ConfigurationUpdate(val configurationId: Long, val configuration: String) : Job()
    data class NetParamsUpdate(val netparamsContent: String) : Job()
    object Wait : Job()
    object RequestSupport : Job()
}
