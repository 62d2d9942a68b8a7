/*
 * Groups an id, a network map socket address and label data into one data-class value.
 */
package com.r3.enm.admin.api.model

import java.net.InetSocketAddress

data class Subzone(val id: Long, val networkMapAddress: InetSocketAddress, val labelData: LabelData)
