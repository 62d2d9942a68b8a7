package com.r3.enm.services.identitymanager

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkParametersConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeWhitelistContractsConfig
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.PartyAndCertificate
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NotaryInfo
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.SignedNodeInfo
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.x509Certificates
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CertPath
import java.security.cert.CertPathValidator
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile

/**
 * Sets the network parameters, schedules their updates, runs the flag day and cancels updates, on
 * the network map storage. The storage checks nothing of this, so every rule is enforced here.
 * Progress goes to [renderer] (the shell, or the ops log), and every change to the audit log.
 */
class NetworkParametersUpdateHandler(private val networkMapStorage: NetworkMapStorage,
                                     ctx: LoggingContext,
                                     private val renderer: Renderer = LoggingRenderer(ctx)) : ENMLoggable {
    override val ctx: LoggingContext = ctx.subContext("NetworkParametersUpdateHandler")

    fun processNetworkParameters(cmd: NetworkParametersCmd, userInfo: UserInfo? = null) {
        when (cmd) {
            is NetworkParametersCmd.Set -> setParameters(cmd, userInfo)
            NetworkParametersCmd.FlagDay -> flagDay(userInfo)
            NetworkParametersCmd.CancelUpdate -> cancelUpdate(userInfo)
        }
    }

    /**
     * Builds the parameters of [nextParams]. Notaries given by node info file must hold an identity
     * issued under the root certificate [rootCertAlias] of the trust store; notaries given by name
     * are looked up in the Identity Manager. The epoch is one above that of the newest parameters
     * stored, or the configured one when there are none (or when it is higher).
     */
    fun createSetParametersCmd(nextParams: RuntimeNetworkParametersConfig,
                               rootTrustStorePath: Path?,
                               rootTrustPassword: String?,
                               rootCertAlias: String?,
                               identityManagerConfig: RuntimeRemoteENMServiceConfig): NetworkParametersCmd.Set {
        val rootCertificate = if (nextParams.requiresRootTrustStore()) {
            requireNotNull(rootTrustStorePath) { "A network trust store is required to check the notary node info files" }
            requireNotNull(rootTrustPassword) { "The password of the network trust store is required" }
            requireNotNull(rootCertAlias) { "The alias of the root certificate in the network trust store is required" }
            X509KeyStore.fromFile(rootTrustStorePath, rootTrustPassword).getCertificate(rootCertAlias)
        } else null
        val namedNotaries = if (nextParams.requiresIdentityManagerCommunication()) {
            notaryIdentitiesFromIdentityManager(nextParams.notaries.mapNotNull { it.notaryX500Name() }, identityManagerConfig)
        } else emptyMap()

        val notaries = nextParams.notaries.map { notary ->
            val identity = notary.notaryNodeInfoFile()?.let { notaryIdentityFromNodeInfoFile(it, rootCertificate!!) }
                    ?: namedNotaries.getValue(requireNotNull(notary.notaryX500Name()) { "A notary needs a node info file or an X.500 name" })
            NotaryInfo(identity.party, notary.validating())
        }
        val latestEpoch = networkMapStorage.latestNetworkParameters?.networkParameters?.epoch
        val networkParameters = NetworkParameters(
                minimumPlatformVersion = nextParams.minimumPlatformVersion(),
                notaries = notaries,
                maxMessageSize = nextParams.maxMessageSize(),
                maxTransactionSize = nextParams.maxTransactionSize(),
                modifiedTime = Instant.now(),
                epoch = latestEpoch?.let { maxOf(it + 1, nextParams.epoch()) } ?: nextParams.epoch(),
                whitelistedContractImplementations = whitelist(nextParams.whitelistContracts),
                eventHorizon = Duration.ofDays(nextParams.eventHorizonDays().toLong()),
                packageOwnership = nextParams.packageOwnership.associate { it.packageName() to it.publicKey }.toSortedMap())
        return NetworkParametersCmd.Set(networkParameters, nextParams.parametersUpdate?.let {
            NetworkParametersCmd.ParametersUpdateConfig(it.description(), it.updateDeadline())
        })
    }

    /**
     * Parameters equal to the current or newest ones (apart from epoch and modified time) are
     * refused. While no network map uses any parameters they are stored as the initial ones (an
     * update needs a network map to announce it); afterwards they are scheduled as an update, which
     * replaces an update not yet past its flag day.
     */
    private fun setParameters(cmd: NetworkParametersCmd.Set, userInfo: UserInfo?) {
        val parameters = cmd.networkParameters
        val current = networkMapStorage.currentNetworkParameters
        val latest = networkMapStorage.latestNetworkParameters
        listOfNotNull(current, latest).firstOrNull { sameContent(it.networkParameters, parameters) }?.let {
            throw refused(UnchangedNetworkParametersException("The network parameters are unchanged: they equal the stored parameters ${it.hash}"), userInfo)
        }
        if (current == null) {
            cmd.parametersUpdate?.let { renderer.printWarning("No network map uses network parameters yet, so the parameters update '${it.description}' is ignored") }
            val hash = networkMapStorage.saveNetworkParameters(parameters, null)
            renderer.printLine("Initial network parameters $hash (epoch ${parameters.epoch}) saved; they are used once signed")
            auditLogger.info("Set the initial network parameters $hash: $parameters", userInfo = userInfo)
            return
        }
        val update = cmd.parametersUpdate
                ?: throw IllegalArgumentException("Network parameters are already in use: a parametersUpdate with a description and an updateDeadline is required to change them")
        networkMapStorage.currentParametersUpdate?.let {
            check(it.status == UpdateStatus.NEW) {
                "The flag day of the parameters update ${it.id} has run; a new update can be scheduled once the network map uses its parameters"
            }
            renderer.printWarning("The scheduled parameters update ${it.id} (parameters ${it.networkParameters.hash}) is replaced")
        }
        networkMapStorage.saveNewParametersUpdate(parameters, update.description, update.updateDeadline)
        val hash = parameters.serialize().hash
        if (update.updateDeadline.isBefore(Instant.now())) {
            renderer.printWarning("The update deadline ${update.updateDeadline} has already passed: nodes get no time to accept the update")
        }
        renderer.printLine("Network parameters update to $hash (epoch ${parameters.epoch}) scheduled with deadline ${update.updateDeadline}; " +
                "it is advertised once signed")
        auditLogger.info("Scheduled a network parameters update to $hash, '${update.description}', deadline ${update.updateDeadline}: $parameters",
                userInfo = userInfo)
    }

    private fun flagDay(userInfo: UserInfo?) {
        val update = scheduledUpdate(userInfo)
        val hash = update.networkParameters.hash
        if (Instant.now().isBefore(update.updateDeadline)) {
            throw refused(UpdateDeadlineNotReachedException("The deadline ${update.updateDeadline} of the parameters update to $hash has not been reached"), userInfo)
        }
        if (!update.networkParameters.isSigned) {
            throw refused(ParametersNotSignedException("The network parameters $hash of the scheduled update are not signed yet"), userInfo)
        }
        networkMapStorage.switchFlagDay(update.id!!)
        renderer.printLine("Flag day: the network switches to the parameters $hash with the next network map")
        auditLogger.info("Ran the flag day of the network parameters update ${update.id} to $hash", userInfo = userInfo)
    }

    private fun cancelUpdate(userInfo: UserInfo?) {
        val update = scheduledUpdate(userInfo)
        networkMapStorage.cancelParametersUpdate(update.id!!)
        renderer.printLine("Network parameters update to ${update.networkParameters.hash} cancelled")
        auditLogger.info("Cancelled the network parameters update ${update.id} to ${update.networkParameters.hash}", userInfo = userInfo)
    }

    /**
     * The update that waits for its flag day. One whose flag day has run is no longer scheduled: it
     * stays only until the network map uses its parameters.
     */
    private fun scheduledUpdate(userInfo: UserInfo?): ParametersUpdateEntity {
        val update = networkMapStorage.currentParametersUpdate
                ?: throw refused(NoScheduledParametersUpdateException("There is no scheduled network parameters update"), userInfo)
        if (update.status == UpdateStatus.FLAG_DAY) {
            throw refused(NoScheduledParametersUpdateException(
                    "The flag day of the network parameters update ${update.id} has already run; it completes with the next network map"), userInfo)
        }
        return update
    }

    private fun <E : Exception> refused(e: E, userInfo: UserInfo?): E {
        auditLogger.warn("Network parameters command refused: ${e.message}", userInfo = userInfo)
        return e
    }

    private fun sameContent(stored: NetworkParameters, next: NetworkParameters) =
            next.copy(epoch = stored.epoch, modifiedTime = stored.modifiedTime) == stored

    /**
     * The notary identity of a node info file: the last legal identity, which for a notary cluster
     * is the shared service identity. The node info must be signed by its identities, and the
     * identity certified under [rootCertificate].
     */
    private fun notaryIdentityFromNodeInfoFile(file: Path, rootCertificate: X509Certificate): PartyAndCertificate {
        val nodeInfo = try {
            Files.readAllBytes(file).deserialize<SignedNodeInfo>().verified()
        } catch (e: Exception) {
            throw IllegalArgumentException("The notary node info file $file is not a valid signed node info: ${e.message}", e)
        }
        val identity = nodeInfo.legalIdentitiesAndCerts.last()
        validateCertPath(identity.certPath, rootCertificate, "notary ${identity.name} of $file")
        renderer.printLine("Notary ${identity.name} read from $file")
        return identity
    }

    private fun validateCertPath(certPath: CertPath, rootCertificate: X509Certificate, subject: String) {
        // The validator wants the path without its trust anchor, which node certificate paths end with.
        val certificates = certPath.x509Certificates.dropLastWhile { it == rootCertificate }
        require(certificates.isNotEmpty()) { "The certificate path of the $subject holds no certificate under the root" }
        val parameters = PKIXParameters(setOf(TrustAnchor(rootCertificate, null))).apply { isRevocationEnabled = false }
        try {
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(certificates), parameters)
        } catch (e: CertPathValidatorException) {
            throw IllegalArgumentException("The certificate path of the $subject is not valid under the network root " +
                    "${rootCertificate.subjectX500Principal}: ${e.message}", e)
        }
    }

    private fun notaryIdentitiesFromIdentityManager(names: List<CordaX500Name>, identityManagerConfig: RuntimeRemoteENMServiceConfig): Map<CordaX500Name, PartyAndCertificate> {
        val timeout = identityManagerConfig.timeout() ?: DEFAULT_TIMEOUT.toMillis()
        return IdentityManagerServiceClient(identityManagerConfig.address, identityManagerConfig.nsNetty(), ctx).use { client ->
            client.connect()
            check(client.waitForConnection().get(timeout, TimeUnit.MILLISECONDS)) {
                "Cannot connect to the Identity Manager at ${identityManagerConfig.address}"
            }
            names.associateWith { name ->
                val certPath = client.getValidCertificatePath(name).getWithTimeout(timeout)?.certificatePath
                        ?: throw IllegalArgumentException("The Identity Manager holds no valid certificate for the notary $name")
                renderer.printLine("Notary $name found in the Identity Manager")
                PartyAndCertificate(certPath)
            }
        }
    }

    /**
     * Explicitly listed contracts with their attachments, plus each contract class of the contract
     * jars with the jar's hash as attachment id, less the excluded class names.
     */
    private fun whitelist(config: RuntimeWhitelistContractsConfig): Map<String, List<SecureHash>> {
        val whitelist = sortedMapOf<String, List<SecureHash>>()
        fun add(className: String, attachmentIds: List<SecureHash>) {
            whitelist[className] = (whitelist[className].orEmpty() + attachmentIds).distinct()
        }
        config.contracts.forEach { add(it.className(), it.attachmentIds) }
        config.cordappsJars.forEach { jar ->
            val attachmentId = SecureHash.sha256(Files.readAllBytes(jar))
            contractClassNames(jar).forEach { add(it, listOf(attachmentId)) }
        }
        whitelist.keys.removeAll(config.exclude.toSet())
        return whitelist
    }

    /**
     * The concrete classes of [jar] that implement a contract interface, directly or through
     * supertypes in the same jar. Class files are read without loading them, since the ledger
     * classes they refer to are not on this class path.
     */
    private fun contractClassNames(jar: Path): List<String> {
        val supertypes = HashMap<String, List<String>>()
        val concrete = HashSet<String>()
        JarFile(jar.toFile()).use { jarFile ->
            jarFile.entries().asSequence().filter { it.name.endsWith(".class") && !it.name.endsWith("module-info.class") }.forEach { entry ->
                val header = jarFile.getInputStream(entry).use { readClassHeader(DataInputStream(it.buffered())) }
                supertypes[header.name] = header.supertypes
                if (header.access and (ACC_INTERFACE or ACC_ABSTRACT) == 0) concrete += header.name
            }
        }
        fun isContract(name: String, seen: MutableSet<String>): Boolean =
                name in CONTRACT_INTERFACES || (seen.add(name) && supertypes[name].orEmpty().any { isContract(it, seen) })
        return concrete.filter { isContract(it, HashSet()) }.map { it.replace('/', '.') }.sorted()
    }

    private class ClassHeader(val name: String, val access: Int, val supertypes: List<String>)

    /** Reads a class file up to its interfaces: its access flags, its name and its direct supertypes. */
    private fun readClassHeader(input: DataInputStream): ClassHeader {
        require(input.readInt() == CLASS_FILE_MAGIC) { "Not a class file" }
        input.skipBytes(4) // minor and major version
        val count = input.readUnsignedShort()
        val utf8 = arrayOfNulls<String>(count)
        val classNameIndex = IntArray(count)
        var i = 1
        while (i < count) {
            when (val tag = input.readUnsignedByte()) {
                1 -> utf8[i] = input.readUTF()
                7 -> classNameIndex[i] = input.readUnsignedShort()
                8, 16, 19, 20 -> input.skipBytes(2)
                15 -> input.skipBytes(3)
                3, 4, 9, 10, 11, 12, 17, 18 -> input.skipBytes(4)
                5, 6 -> { input.skipBytes(8); i++ } // long and double take two entries
                else -> throw IllegalArgumentException("Unknown constant pool tag $tag")
            }
            i++
        }
        fun className(index: Int) = utf8[classNameIndex[index]]!!
        val access = input.readUnsignedShort()
        val name = className(input.readUnsignedShort())
        val superIndex = input.readUnsignedShort()
        val interfaces = List(input.readUnsignedShort()) { className(input.readUnsignedShort()) }
        return ClassHeader(name, access, listOfNotNull(superIndex.takeIf { it != 0 }?.let(::className)) + interfaces)
    }

    private companion object {
        const val CLASS_FILE_MAGIC = 0xCAFEBABE.toInt()
        const val ACC_INTERFACE = 0x0200
        const val ACC_ABSTRACT = 0x0400
        val CONTRACT_INTERFACES = setOf("net/corda/core/contracts/Contract", "net/corda/core/contracts/UpgradedContract",
                "net/corda/core/contracts/UpgradedContractWithLegacyConstraint")
    }
}
