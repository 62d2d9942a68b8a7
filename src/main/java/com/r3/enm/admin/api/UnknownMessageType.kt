/*
 * Exception whose message is "Unknown Message Type" followed by the given class name.
 */
package com.r3.enm.admin.api

class UnknownMessageType(className: String) : Exception("Unknown Message Type $className")
