package com.r3.corda.networkmanage.common.hsm.authentication

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.common.RuntimeUtimacoCredentialsConfig

/**
 * Special authenticator for Utimaco cards that supports logging into multiple
 * accounts at a time.
 *
 * When more than one account is used on the Utimaco device, they have to be logged
 * in individually. Hence we ask the user to select the account names they would
 * like to log in on each startup of the application.
 */
class UtimacoAuthenticator<T> (private val credentialsConfigs: List<T>, override val ctx: LoggingContext) : ENMLoggable {

    /**
     * The indices shown to the user are positions in this list of Utimaco usernames.
     */
    private fun listUtimacoAccountNames(): List<String> = credentialsConfigs
        .filterIsInstance<RuntimeUtimacoCredentialsConfig>()
        .map { it.username.invoke().orEmpty() }

    private fun formatAccounts(accounts: List<String>) =
        accounts.mapIndexed { index, account ->
            opsLogger.debug{"$index: $account"}
            "$index: $account"
        }
        .joinToString("\n")

    @Throws(UtimacoAuthenticatorInputException::class)
    fun parseInput(input: String): List<T> {
        try {
            // An input of -1 selects every config. Any other number picks one Utimaco config by position,
            // so "2" returns only the third Utimaco entry.
            val accountIndex: Int = input.toInt()
            return if (accountIndex == -1) {
                credentialsConfigs
            } else {
                listOf(credentialsConfigs.filter { it is RuntimeUtimacoCredentialsConfig }[accountIndex])
            }
        } catch (e: NumberFormatException) {
            throw UtimacoAuthenticatorInputException("Provided input is not a number")
        } catch (e: IndexOutOfBoundsException) {
            // Negative values other than -1 also end up here.
            throw UtimacoAuthenticatorInputException("Account with the provided index does not exist")
        }
    }

    private fun readInputLoop(utimacoAccountNames: List<String>, renderer: Renderer): List<T> {
        var validInput = false
        var filteredAccounts: List<T> = listOf()

        while (!validInput) {
            val s = renderer.readInput("Enter the Utimaco account's number to authenticate: \n" +
                    formatAccounts(utimacoAccountNames) + " \n" +
                "(or enter -1 for all): ")
            // A null read means no input is available, so the login is aborted. The loop only ends
            // on input that parses.
            if (s != null) {
                try {
                    filteredAccounts = parseInput(s)
                    validInput = true
                } catch (e: UtimacoAuthenticatorInputException) {
                    renderer.printError("Error while parsing input: ${e.message}")
                }
            } else {
                throw AuthenticationException("No input available, login aborted.")
            }
        }
        return filteredAccounts
    }

    /**
     * Filter out Utimaco accounts from the credential configs
     *
     * In case there is more than one account among the Utimaco
     * accounts, an input is asked to select one or all accounts
     */
    fun filterUtimacoAccounts(renderer: Renderer): List<T> {
        val utimacoAccountNames = listUtimacoAccountNames()
        // A single account is used without prompting. With no Utimaco accounts the result is
        // empty, so no configured credentials are tried.
        return if (utimacoAccountNames.size > 1)
            readInputLoop(utimacoAccountNames, renderer)
        else if (utimacoAccountNames.size == 1)
            credentialsConfigs
        else
            listOf()
    }
}
