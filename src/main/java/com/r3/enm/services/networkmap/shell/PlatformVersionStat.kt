/*
 * Holds a platform version with a node count, listed in NodeInfosAndPlatformVersions.
 */
package com.r3.enm.services.networkmap.shell

data class PlatformVersionStat(val platformVersion: Int, val nodeNumber: Int)
