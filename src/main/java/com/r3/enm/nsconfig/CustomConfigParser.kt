package com.r3.enm.nsconfig

import kotlin.reflect.KClass

/**
 * Names the [ConfigParser] that `parseAs` uses for the annotated (abstract) config class.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomConfigParser(val parser: KClass<out ConfigParser<*>>)
