/*
 * Names the stages of a network parameters workflow.
 */
package com.r3.enm.services.angel.workflow

enum class NetworkParametersWorkflowSteps {
    START_WITH_ARGS,
    WAIT_FOR_SHUTDOWN,
    START_UP_HEALTHY,
    RECOVER
}
