/*
 * Lets callers catch a missing subzone apart from other IllegalArgumentExceptions.
 */
package com.r3.enm.nspersistence.impl

class SubzoneNotFoundException(message: String) : IllegalArgumentException(message)
