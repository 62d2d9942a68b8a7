/*
 * Response for the subzone network parameters update; it has no fields.
 */
package com.r3.enm.admin.api

class UpdateSubzoneNetworkParametersResponseV1 : Response
