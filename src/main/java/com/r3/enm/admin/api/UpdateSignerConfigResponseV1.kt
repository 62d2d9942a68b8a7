/*
 * Response that carries a single zoneToken string, which cannot be null.
 */
package com.r3.enm.admin.api

class UpdateSignerConfigResponseV1(val zoneToken: String) : Response
