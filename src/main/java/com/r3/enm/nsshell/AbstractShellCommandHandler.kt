/*
 * Turns shell input into reflective calls on the service's command interface. handle picks, among
 * the methods that carry the given annotation, the one named by the first token. call parses the
 * remaining tokens into named arguments, converts each one to its parameter's type, invokes the
 * method on InteractiveShell.commands and prints any result that is not Unit. handleManRequest
 * prints help for the view and run methods. Each entry point runs inside
 * InteractiveShell.using(this).
 */
package com.r3.enm.nsshell

import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.valueParameters
import org.crsh.command.BaseCommand
import org.crsh.text.Color

/**
 * Base of the shell commands that call the service's command interface
 * ([InteractiveShell.commandInterfaceClass]). The first token names the method, the others give its
 * arguments as "name: value", separated by commas or spaces, for example
 * "nodesAcceptedParametersUpdate accepted: true, parametersHash: 0E3A, pageNumber: 0".
 */
abstract class AbstractShellCommandHandler : BaseCommand() {

    /**
     * Calls the method marked with [annotationClass] named by the first token and prints its
     * result; with no token, lists those methods.
     */
    fun handle(args: List<String>?, annotationClass: Class<out Annotation>): Any? = InteractiveShell.using(this) {
        val functions = InteractiveShell.commandFunctions(annotationClass)
        val name = args?.firstOrNull()
        val function = functions.find { it.name == name }
        when {
            name == null -> printCommands(functions.map { it.name to it })
            function == null -> InteractiveShell.println("Unknown command '$name'.", Color.red)
            else -> call(function, args.orEmpty().drop(1))
        }
    }

    /**
     * Prints the description, example and parameters of the method named by the first token; with
     * no token, lists every view and run command.
     */
    fun handleManRequest(args: List<String>?): Any? = InteractiveShell.using(this) {
        val commands = listOf("view" to ViewCommand::class.java, "run" to RunCommand::class.java).flatMap { (verb, annotationClass) ->
            InteractiveShell.commandFunctions(annotationClass).map { "$verb ${it.name}" to it }
        }
        val name = args?.firstOrNull()
        // Matches on the bare method name, not on "view x" or "run x". A name found under both
        // verbs resolves to the view method, because view comes first in the list.
        val function = commands.map { it.second }.find { it.name == name }
        when {
            name == null -> printCommands(commands)
            function == null -> InteractiveShell.println("Unknown command '$name'.", Color.red)
            else -> {
                val description = function.findAnnotation<Description>()
                InteractiveShell.println(description?.description ?: name)
                description?.let { InteractiveShell.println("Example: ${it.example}") }
                // Prints each type without its package, so kotlin.Boolean shows as Boolean and
                // kotlin.String? shows as String?.
                function.valueParameters.forEach { InteractiveShell.println("  ${it.name}: ${it.type.toString().substringAfterLast('.')}") }
            }
        }
    }

    internal fun printLine(line: String, color: Color?) {
        if (color == null) out.println(line) else out.println(line, color)
        out.flush()
    }

    internal fun readInput(prompt: String, echo: Boolean): String? = readLine(prompt, echo)

    private fun printCommands(commands: List<Pair<String, KFunction<*>>>) {
        InteractiveShell.println("Commands of ${InteractiveShell.commands.serviceName()}:")
        InteractiveShell.printTable(listOf("Command", "Description"), commands.map { (name, function) ->
            listOf(name, function.findAnnotation<Description>()?.description ?: "")
        }, false)
    }

    private fun call(function: KFunction<*>, tokens: List<String>) {
        try {
            // Example: the tokens "accepted:", "true,", "pageNumber:" and "0" join into "accepted:
            // true, pageNumber: 0", which gives accepted to true and pageNumber to 0. A repeated
            // name keeps its last value, and text that is not in name: value form is skipped
            // without any error.
            val values = ARGUMENT.findAll(tokens.joinToString(" ")).associate {
                it.groupValues[1] to it.groupValues[2].removeSurrounding("\"").removeSurrounding("'")
            }
            val parameters = function.valueParameters
            (values.keys - parameters.map { it.name }.toSet()).firstOrNull()?.let {
                throw IllegalArgumentException("Unknown parameter '$it'.")
            }
            // Optional parameters that are not given are left out, so callBy uses their defaults.
            // A required parameter that is not given becomes null if its type is nullable;
            // otherwise the call fails with an error message.
            val arguments = parameters.filter { it.name in values || !it.isOptional }.associateWith { parameter ->
                val value = values[parameter.name]
                when {
                    value != null -> convert(parameter, value)
                    parameter.type.isMarkedNullable -> null
                    else -> throw IllegalArgumentException("Missing parameter '${parameter.name}'.")
                }
            }
            val result = function.callBy(arguments + (function.instanceParameter!! to InteractiveShell.commands))
            // A Unit result prints nothing; null and every other value go to printResult.
            if (result != Unit) InteractiveShell.printResult(result)
        } catch (e: IllegalArgumentException) {
            InteractiveShell.println(e.message ?: e.toString(), Color.red)
        } catch (e: InvocationTargetException) {
            // Logs the method's own exception with its stack trace, then shows the user only its
            // message.
            InteractiveShell.ctx.ops.error("Shell command ${function.name} failed.", e.targetException)
            InteractiveShell.println(e.targetException.message ?: e.targetException.toString(), Color.red)
        }
    }

    private fun convert(parameter: KParameter, value: String): Any = when (parameter.type.classifier) {
        Path::class -> Paths.get(value)
        // Parsing is strict: only "true" or "false" are accepted, so "yes" or "TRUE" fails with
        // the type message instead of becoming false.
        Boolean::class -> value.toBooleanStrictOrNull()
        // A number out of range, such as 3000000000 for an Int, gives null and so produces the
        // same message.
        Int::class -> value.toIntOrNull()
        Long::class -> value.toLongOrNull()
        else -> value
    } ?: throw IllegalArgumentException("Parameter '${parameter.name}' takes ${parameter.type}, not '$value'.")

    private companion object {
        /** One "name: value"; a value with spaces is quoted. */
        val ARGUMENT = Regex("""(\w+)\s*:\s*("[^"]*"|'[^']*'|[^,\s]+)""")
    }
}
