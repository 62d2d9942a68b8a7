/*
 * Turns Corda node infos and network parameters into JSON-P objects. It builds the admin model
 * view, writes it to a string with Jackson, and parses that string back with a javax.json reader.
 */
package com.r3.enm.services.networkmap.webservice

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.enm.admin.api.model.NetworkParametersJson
import com.r3.enm.admin.api.model.NodeInfoJson
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import java.io.StringReader
import javax.json.Json
import javax.json.JsonObject

// The same views the admin RPC answers with.
private val mapper = jacksonObjectMapper().registerModule(JavaTimeModule())

/**
 * The view must serialize to a JSON object, because readObject accepts only an object. The
 * JavaTimeModule lets Jackson write the java.time fields of the views.
 */
private fun toJsonObject(view: Any?): JsonObject = Json.createReader(StringReader(mapper.writeValueAsString(view))).readObject()

fun NodeInfo.toJson(): JsonObject = toJsonObject(NodeInfoJson.fromNodeInfo(this))

fun NetworkParameters.toJson(): JsonObject = toJsonObject(NetworkParametersJson.fromNetworkParameters(this))
