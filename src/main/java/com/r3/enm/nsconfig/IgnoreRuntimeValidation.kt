package com.r3.enm.nsconfig

/**
 * Data class that allows to turn off runtime checks for local startup.
 *
 * @param ignore Parameter that allows to turn off all runtime checks during local startup (ex. checking if corda notary is accessible).<br/>
 * By default is set to false.<br/>
 * <br/>
 * @param exceptions Parameter that allows to specify which configuration sections should not be checked.<br/>
 * By default is empty.<br/>
 */
data class IgnoreRuntimeValidation (val ignore: Boolean = false, val exceptions: List<String> = listOf())
