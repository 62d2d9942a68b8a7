package com.r3.enm.nspersistence.zoneservice

import java.time.Instant

/**
 * A service configuration that the Zone service deploys: its zone token names it to the service
 * that fetches it, and its last modification tells whether a deployment is out of date.
 */
interface DeployableConfiguration {
    val zoneToken: String
    val lastModified: Instant
}
