package com.r3.enm.nsutils

import net.corda.core.internal.CertRole
import net.corda.core.node.NodeInfo
import net.corda.nodeapi.internal.crypto.x509Certificates
import java.security.cert.X509Certificate

/**
 * The certificate the identity manager issued to the node: the node CA certificate in the path of
 * its first legal identity, or the identity's own certificate when the path holds none.
 */
fun nodeCertificate(nodeInfo: NodeInfo): X509Certificate {
    val identity = nodeInfo.legalIdentitiesAndCerts.first()
    return identity.certPath.x509Certificates.firstOrNull { CertRole.extract(it) == CertRole.NODE_CA } ?: identity.certificate
}
