/*
 * Holds the signing interval and the local date-time of the first run.
 */
package com.r3.enm.services.signer.process

import java.time.Duration
import java.time.LocalDateTime

class SigningSchedule(val signInterval: Duration, val startDateTime: LocalDateTime)
