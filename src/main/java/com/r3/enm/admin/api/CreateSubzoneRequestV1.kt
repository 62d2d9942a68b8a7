/*
 * Carries a subzone's network map address, optional map config and network parameters, and label
 * data, sent under the ZoneService function name.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.LabelData

import java.net.InetSocketAddress

/**
 * This creates a subzone.
 */
class CreateSubzoneRequestV1(val networkMapAddress: InetSocketAddress, val networkMapConfig: String?, val networkParameters: String?, val labelData: LabelData) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:CreateSubzone"
    }

    override fun functionName(): String = FUNCTION_NAME
}
