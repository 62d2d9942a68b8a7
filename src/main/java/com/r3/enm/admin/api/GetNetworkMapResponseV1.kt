/*
 * Wraps the returned network map model, which is null when none was given.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.NetworkMapJson

data class GetNetworkMapResponseV1(
  val networkMap: NetworkMapJson?
) : Response
