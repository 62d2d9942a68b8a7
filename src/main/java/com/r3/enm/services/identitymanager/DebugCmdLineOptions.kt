/*
 * Picocli options for development-only debugging, holding one hidden flag that defaults to false.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.utils.Validated
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParsingException
import picocli.CommandLine

@CommandLine.Command(description = ["Debug options intended for development only"])
class DebugCmdLineOptions : Validated {
    @CommandLine.Option(names = ["--ignore-migration"], description = ["Ignore data migration if there is pending one and mark the migration status as current." +
            "Should be used only in case of fresh deployments."], hidden = true)
    var ignoreMigration: Boolean = false

    /**
     * Reports no errors, since a boolean flag has no invalid value to check.
     */
    override fun validator(): List<ConfigParsingException> {
        return emptyList()
    }
}
