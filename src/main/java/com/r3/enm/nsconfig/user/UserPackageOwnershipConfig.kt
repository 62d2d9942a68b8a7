/*
 * Builds a runtime package-ownership config from a package name, the path to a PEM public key file
 * and a key algorithm. The key file is read and turned into a PublicKey each time instantiate
 * runs, not when the object is created. Any failure while reading or decoding becomes a
 * PublicKeyParsingException with a message chosen by the kind of error.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimePackageOwnershipConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimePackageOwnershipConfig
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.nio.file.Path
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * No validation rules are given to the base class, so a bad path or algorithm shows up only when
 * instantiate is called. algorithm defaults to RSA.
 */
data class UserPackageOwnershipConfig(
        val packageName: String,
        val publicKeyPath: Path,
        val algorithm: String = "RSA") : RuntimeConfigInstantiable<RuntimePackageOwnershipConfig>() {

    override fun instantiate(context: ConfigContext): RuntimePackageOwnershipConfig {
        return InstantiatedRuntimePackageOwnershipConfig(
                this,
                PrimWrapper.setTo(packageName),
                getPublicKey(),
                PrimWrapper.setTo(algorithm))
    }

    private fun getPublicKey(): PublicKey {
        try {
            // The Path goes through its URI to get a File for FileReader.
            val keyFile: File = File(publicKeyPath.toUri())
            // use closes the reader after the first PEM object is read, even when reading throws.
            val pemObject: PemObject = PemReader(FileReader(keyFile)).use {
                val obj: PemObject = it.readPemObject()
                obj
            }
            // The PEM body bytes are decoded as an X.509 SubjectPublicKeyInfo encoding, the form
            // of a "PUBLIC KEY" block.
            val spec: KeySpec = X509EncodedKeySpec(pemObject.content)
            // The BouncyCastle provider is requested by name. A NoSuchProviderException is not a
            // NoSuchAlgorithmException, so it falls to the generic message.
            val fact: KeyFactory = KeyFactory.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME)
            return fact.generatePublic(spec)
        } catch (e: Exception) {
            // FileNotFoundException is an IOException, so a missing file gets the unreadable-path
            // message. Only the else branch includes the original exception's message.
            val errMessage = when (e) {
                is IOException -> "Public key file could not be read for path [$publicKeyPath] and package [$packageName]"
                is NoSuchAlgorithmException -> "No implementation available for key algorithm [$algorithm] specified for package [$packageName]"
                is InvalidKeySpecException -> "Key algorithm [$algorithm] is unsuitable for key [$publicKeyPath]. Check that the given algorithm " +
                        "is correct and the public key file has the correct pem file format"
                else -> "An exception occurred whilst attempting to parse public key file [$publicKeyPath] for package [$packageName]: ${e.message}"
            }
            // The original exception is not passed on as a cause, so only this message reaches the
            // caller.
            throw PublicKeyParsingException(errMessage)
        }
    }
}
