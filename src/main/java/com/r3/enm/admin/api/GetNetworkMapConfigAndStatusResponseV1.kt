/*
 * Holds a network map configuration, its status text and a zone token; any may be null.
 */
package com.r3.enm.admin.api

data class GetNetworkMapConfigAndStatusResponseV1(
  val networkMapConfig: String?,
  val networkMapConfigStatus: String?,
  val zoneToken: String?
) : Response
