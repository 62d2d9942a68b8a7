/*
 * Response whose only field is the file name returned after upload.
 */
package com.r3.enm.admin.api

class UploadNodeInfoFileResponseV1(
    val fileName: String
) : Response
