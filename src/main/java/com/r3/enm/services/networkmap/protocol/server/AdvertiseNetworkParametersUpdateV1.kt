/*
 * Serves an admin RPC that reads a network parameters file from a configured path, parses and
 * validates it, and passes the runtime config to the update handler as a set-parameters command.
 * handle checks that the path is set and that the file exists, then calls
 * parseAndValidateNetworkParameters. That method parses through an includer that records missing
 * includes, logs a password-masked copy, maps the result into a user config, and turns parse,
 * include or validation errors into RPCContentException. Only after the handler accepts the
 * command do the network map cache refresh callbacks run, in list order.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.AdvertiseNetworkParametersUpdateRequestV1
import com.r3.enm.admin.api.AdvertiseNetworkParametersUpdateResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.IncludedFileParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.getAndValidateFile
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.runtime.RuntimeNetworkParametersConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.services.identitymanager.NetworkParametersUpdateHandler
import com.r3.enm.services.identitymanager.UnchangedNetworkParametersException
import com.r3.enm.services.networkmap.AdvertiseParametersUpdateProperties
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import java.nio.file.Path
import kotlin.Unit
import net.corda.core.internal.exists

/**
 * Holds the file locations, trust store settings and identity manager location used to build the
 * set-parameters command, plus the cache refresh callbacks run after a successful update.
 */
class AdvertiseNetworkParametersUpdateV1(
        private val advertiseParametersUpdateProperties: AdvertiseParametersUpdateProperties,
        private val paramsUpdateHandler: NetworkParametersUpdateHandler,
        private val identityManagerLocation: RuntimeRemoteENMServiceConfig,
        private val refreshNetworkMapCacheMethods: List<() -> Unit>,
        private val objId: String,
        private val configContext: ConfigContext,
        override val ctx: LoggingContext) : RpcUserFunction<AdvertiseNetworkParametersUpdateRequestV1>, ENMLoggable {

    override val requestClazz: Class<AdvertiseNetworkParametersUpdateRequestV1> = AdvertiseNetworkParametersUpdateRequestV1::class.java
    override val name: String = "v1/NetworkMap:AdvertiseNetworkParametersUpdate"
    override val permission: String = "NetworkMap/AdvertiseNetworkParametersUpdate"

    /**
     * Every request maps to the same fixed objId; the request body is not consulted.
     */
    override fun getObj(request: AdvertiseNetworkParametersUpdateRequestV1): String = objId

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: AdvertiseNetworkParametersUpdateRequestV1): AdvertiseNetworkParametersUpdateResponseV1 {
        // A null file path surfaces as IllegalArgumentException rather than as an
        // RPCContentException with an admin error code.
        val configFile = advertiseParametersUpdateProperties.networkParametersFile
                ?: throw IllegalArgumentException("Network Parameters file path not specified")
        if (!configFile.exists()) {
            throw RPCContentException(
                    "Network Parameters file doesn't exist",
                    AdminRpcErrors.NETWORK_MAP_PARAMETERS_FILE_NOT_FOUND)
        }
        // Parsing finishes before the handler is touched, so a file that fails to parse or
        // validate never reaches processNetworkParameters.
        val paramsConfig = parseAndValidateNetworkParameters(configFile, userInfo)
        try {
            // Trust store path, password and root alias come from the properties, not from the
            // request, so each call advertises whatever the file currently holds.
            paramsUpdateHandler.processNetworkParameters(paramsUpdateHandler.createSetParametersCmd(
                    nextParams = paramsConfig,
                    rootTrustStorePath = advertiseParametersUpdateProperties.networkRootTrustStoreFile,
                    rootTrustPassword = advertiseParametersUpdateProperties.networkTrustStorePassword,
                    rootCertAlias = advertiseParametersUpdateProperties.networkRootCertificateAlias,
                    identityManagerConfig = identityManagerLocation), userInfo)
        } catch (e: UnchangedNetworkParametersException) {
            // Parameters identical to the current ones get their own error code, so callers can
            // tell them apart from a corrupt file.
            throw RPCContentException(
                    e.message,
                    AdminRpcErrors.NETWORK_MAP_PARAMETERS_UNCHANGED)
        }
        // The refresh runs only when nothing above threw, so cached network map state is left
        // untouched on any failure.
        refreshNetworkMapCacheMethods.forEach { it.invoke() }
        return AdvertiseNetworkParametersUpdateResponseV1()
    }

    private fun parseAndValidateNetworkParameters(configFile: Path, userInfo: UserInfo): RuntimeNetworkParametersConfig {
        try {
            // setAllowMissing(false) makes an absent top-level file an error; the
            // IncludedFileParser stays on the options so that its missingFiles can be read after
            // parsing.
            val parserOptions = ConfigParseOptions.defaults()
                    .setAllowMissing(false)
                    .setIncluder(IncludedFileParser())
            val config = try {
                ConfigFactory.parseFile(configFile.getAndValidateFile(), parserOptions)
                        .resolve()
            } catch (e: ConfigException) {
                // Unresolved substitutions from resolve() get a distinct error code; every other
                // ConfigException counts as a parse error.
                if (e is ConfigException.UnresolvedSubstitution) {
                    throw ConfigParsingException("Config substitution error", e, ConfigErrors.SUBSTITUTION_ERROR, listOfNotNull(e.message))
                } else {
                    throw ConfigParsingException("Error while parsing config.", e, ConfigErrors.PARSE_ERROR, listOfNotNull(e.message))
                }
            }
            // Only the masked copy is logged; the unmasked config is parsed below
            val maskedConfig = createMaskedConfig(UserNetworkParametersConfig::class, config, "password")
            ctx.ops.info("Passwords in '${UserNetworkParametersConfig::class.simpleName}' configuration file are removed from logs.")
            ctx.ops.info(maskedConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))
            // This local configFile shadows the path parameter and holds the parsed result
            // together with a mutable set of errors.
            val configFile = try {
                config.parseAs(UserNetworkParametersConfig::class, ctx = ctx).let {
                    ConfigFile(it.result, it.errors.toMutableSet())
                }
            } catch (e: ConfigException) {
                if (e is ConfigException.UnresolvedSubstitution) {
                    throw ConfigParsingException("Config substitution error", e, ConfigErrors.SUBSTITUTION_ERROR, listOfNotNull(e.message))
                } else {
                    throw ConfigParsingException("Error while validating config.", e, ConfigErrors.PARSE_ERROR, listOfNotNull(e.message))
                }
            }
            // Includes that could not be found are added to the parse errors, each named by its
            // file, so a missing import fails the request just as a syntax error does.
            configFile.parseErrors
                    .addAll((parserOptions.includer as IncludedFileParser).missingFiles.map {
                        ParsingError(it.name, ParsingErrorCause.MISSING_IMPORT)
                    })
            // Parse errors are checked before validate is called, so validation only ever sees a
            // fully parsed config.
            if (configFile.parseErrors.isNotEmpty()) {
                throw RPCContentException(
                        "Network Parameters config parsing failed with following errors: ${configFile.parseErrors}",
                        AdminRpcErrors.NETWORK_MAP_PARAMETERS_FILE_CORRUPT)
            }
            configFile.validate(configContext)
            if (configFile.validationErrors.isNotEmpty()) {
                throw RPCContentException(
                        "Network Parameters config validation failed with following errors: ${configFile.validationErrors}",
                        AdminRpcErrors.NETWORK_MAP_PARAMETERS_FILE_CORRUPT)
            }
            // Conversion to the runtime form uses the same configContext that the validation used.
            return configFile.config.toRuntimeConfig(configContext)
        } catch (e: ConfigParsingException) {
            // The full exception, with a prefix and a user-specific postfix, goes to the report
            // log, while the caller gets only the message under the corrupt-file code.
            ctx.ops.report(e.copyWithPrefixAndSuffix(ctx.ops.buildPrefix(), ctx.ops.buildPostfix(userInfo)))
            throw RPCContentException(
                    "Network Parameters config parsing failed: ${e.message}",
                    AdminRpcErrors.NETWORK_MAP_PARAMETERS_FILE_CORRUPT)
        }
    }

}
