/*
 * Abstract base type for submissions, with no members of its own.
 */
package com.r3.enm.model

abstract class Submission {
}
