package com.r3.enm.services

import com.r3.corda.networkmanage.common.ENMService
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.user.UserSSLKeyStoreConfig
import com.r3.enm.nsconfig.user.UserSSLTrustStoreConfig
import com.r3.libs.obfuscator.ObfuscationOptions

import java.nio.file.Path

/**
 * Factory for one service type S, whose config type C is fixed by the ConfigFile<C> that build
 * accepts.
 */
interface ENMServiceFactory<C : RuntimeConfigInstantiable<*>, S : ENMService> {

    /** Returns a new [ENMService] built from the user config file [userConfigFile] and the given [obfuscationOptions]
     */
    fun buildFromFile(userConfigFile: Path, obfuscationOptions: ObfuscationOptions? = null): S

    /** Returns a new [ENMService] built from the user config [userConfig] and the given [obfuscationOptions]
     */
    fun build(userConfig: ConfigFile<C>, obfuscationOptions: ObfuscationOptions? = null): S

    /**
     * amendStoreLocation amends the [UserSSLKeyStoreConfig] location based on the [workingDirPath] and returns
     * an amended copy of [UserSSLKeyStoreConfig]
     */
    fun UserSSLKeyStoreConfig.amendStoreLocation(workingDirPath: Path): UserSSLKeyStoreConfig {
        // Only the location changes. The copy keeps every other field. For example, workingDir
        // /opt/enm with location ../certs/ssl.jks becomes /opt/certs/ssl.jks.
        return this.copy(location = generateNormalisedPathString(workingDirPath, location).toString())
    }

    /**
     * amendStoreLocation amends the [UserSSLTrustStoreConfig] location based on the [workingDirPath] and returns
     * an amended copy of [UserSSLTrustStoreConfig]
     */
    fun UserSSLTrustStoreConfig.amendStoreLocation(workingDirPath: Path): UserSSLTrustStoreConfig {
        return this.copy(location = generateNormalisedPathString(workingDirPath, location).toString())
    }

    /**
     * generateNormalisedPathString takes a base working directory path [workingDir] and a child directory [child]
     * and returns the normalised concatenated path
     */
    fun generateNormalisedPathString(workingDir: Path, child: String): Path = workingDir.resolve(child).normalize()

}
