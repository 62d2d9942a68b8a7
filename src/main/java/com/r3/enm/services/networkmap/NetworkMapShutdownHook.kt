package com.r3.enm.services.networkmap

/**
 * Run when the process ends: stops the service's servers and tasks.
 */
fun networkMapShutdownHook(networkMapService: NetworkMapService) = networkMapService.close()
