/*
 * Response that wraps a single non-null LabelData value for a subzone.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.LabelData

data class GetSubzoneLabelDataResponseV1(val labelData: LabelData) : Response
