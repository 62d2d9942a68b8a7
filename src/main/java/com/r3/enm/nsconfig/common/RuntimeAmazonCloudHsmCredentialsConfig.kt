/*
 * Grouping base for cloud HSM credential configs, adding no members of its own.
 */
package com.r3.enm.nsconfig.common

abstract class RuntimeAmazonCloudHsmCredentialsConfig : RuntimeCredentialsConfig()
