package com.r3.corda.networkmanage.common.signer.crl

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.model.CertificateRevocationRequest
import java.time.Instant

// This class encapsulated signing request data to be persisted later.
data class CRLData(val crlIssuer: String?,
                   val userInfo: UserInfo?,
                   val revocationTime: Instant,
                   val newCRRs: Set<CertificateRevocationRequest>)
