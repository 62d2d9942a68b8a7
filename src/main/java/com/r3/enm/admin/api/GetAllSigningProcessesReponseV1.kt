package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.SigningProcessJson

/**
 * The Signer's signing processes.
 */
data class GetAllSigningProcessesReponseV1(val signingProcesses: List<SigningProcessJson>) : Response
