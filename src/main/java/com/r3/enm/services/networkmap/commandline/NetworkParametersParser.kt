package com.r3.enm.services.networkmap.commandline

import com.r3.corda.networkmanage.common.utils.Validated
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigParsingException
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path

/**
 * The Network Map's one-off network parameters commands, and the files they and the parameters
 * update RPC read.
 */
class NetworkParametersParser : Validated {
    @CommandLine.Option(names = ["--set-network-parameters"], paramLabel = "<FILE>",
            description = ["Set the initial network parameters, or advertise an update of them, from this file, then exit."])
    var setNetworkParametersFile: Path? = null

    @CommandLine.Option(names = ["--network-truststore"], paramLabel = "<FILE>",
            description = ["The trust store holding the network's root certificate, which notary node infos must chain to."])
    var networkTrustStoreFile: Path? = null

    @CommandLine.Option(names = ["--truststore-password"], description = ["The password of the network trust store."])
    var networkTrustStorePassword: String? = null

    @CommandLine.Option(names = ["--root-alias"], description = ["The alias of the root certificate in the network trust store."])
    var networkRootCertificateAlias: String? = null

    @CommandLine.Option(names = ["--network-parameters"], paramLabel = "<FILE>",
            description = ["The network parameters file that the admin RPC's parameters update reads."])
    var networkParameters: Path? = null

    @CommandLine.Option(names = ["--flag-day"], description = ["Switch to the advertised network parameters, then exit."])
    var flagDay: Boolean = false

    @CommandLine.Option(names = ["--cancel-update"], description = ["Cancel the advertised network parameters update, then exit."])
    var cancelUpdate: Boolean = false

    fun anyArgumentsDefined(): Boolean = setNetworkParametersFile != null || flagDay || cancelUpdate

    /**
     * At most one one-off command is given, and the files it and the root check read can be read.
     * The --network-parameters file is read only when the admin RPC advertises an update, so it
     * need not exist yet when the service starts (an angel writes it later).
     */
    override fun validator(): List<ConfigParsingException> {
        val commands = listOf(setNetworkParametersFile != null, flagDay, cancelUpdate).count { it }
        val errors = mutableListOf<ConfigParsingException>()
        if (commands > 1) {
            errors += ConfigParsingException("Only one of --set-network-parameters, --flag-day and --cancel-update can be given")
        }
        listOfNotNull(setNetworkParametersFile, networkTrustStoreFile).filterNot { Files.isReadable(it) }.forEach {
            errors += ConfigParsingException("File $it does not exist or cannot be read", null, ConfigErrors.FILE_NOT_READABLE, listOf(it))
        }
        return errors
    }
}
