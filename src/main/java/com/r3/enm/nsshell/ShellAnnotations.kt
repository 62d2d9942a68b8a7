package com.r3.enm.nsshell

/**
 * Marks a method of the shell command interface that the "view" command calls.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ViewCommand

/**
 * Marks a method of the shell command interface that the "run" command calls.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RunCommand

/**
 * Help text of a shell command, shown in command lists and by "man".
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Description(val description: String, val example: String)
