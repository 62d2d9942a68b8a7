package com.r3.enm.admin.api

/**
 * Asks the Signer for its signing processes.
 */
class GetAllSigningProcessesRequestV1() : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:GetAllSigningProcesses"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
