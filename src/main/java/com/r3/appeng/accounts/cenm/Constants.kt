/*
 * Holds shared values: the scope both baselines report and the version key 1.
 */
package com.r3.appeng.accounts.cenm

object Constants {
    const val SCOPE = "CENM"
    const val GLOBAL_OBJECT_NAME = "global"
    const val V1: Long = 1
}
