/*
 * Holds a network map configuration and zone token from a response; both may be null.
 */
package com.r3.enm.admin.api

data class GetNetworkMapConfigResponseV1(
  val networkMapConfig: String?,
  val zoneToken: String?
) : Response
