/*
 * Serves an RPC that looks up the stored valid certificate path for a legal entity given as an
 * X.500 name string. handle parses the name first, then asks CertificateSigningRequestStorage for
 * the path and returns its encoded form.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetCertificatePathRequestV1
import com.r3.enm.admin.api.GetCertificatePathResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import net.corda.core.identity.CordaX500Name

class GetCertificatePathV1(
    private val csrStorage: CertificateSigningRequestStorage
) : RpcUserFunction<GetCertificatePathRequestV1> {

    override val name = "v1/IdentityManager:GetCertificatePath"
    override val permission = "IM/GetCertificatePath"
    override val requestClazz = GetCertificatePathRequestV1::class.java

    override fun getObj(request: GetCertificatePathRequestV1): String {
        return "global"
    }

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetCertificatePathRequestV1): Response {
        // Only IllegalArgumentException is mapped to the
        // IDENTITY_MANAGER_LEGAL_NAME_PARSING_FAILED error. Any other exception from parsing
        // propagates unchanged.
        val name = try {
            CordaX500Name.parse(request.legalEntityName)
        } catch (e: IllegalArgumentException) {
            throw RPCContentException("Corda X500 name parsing failed for ${request.legalEntityName}", AdminRpcErrors.IDENTITY_MANAGER_LEGAL_NAME_PARSING_FAILED)
        }

        val certificatePath = csrStorage.getValidCertificatePath(name)
        // When storage finds no valid path, the response carries null instead of failing, so a
        // missing path shows up as a null field rather than an error.
        return GetCertificatePathResponseV1(certificatePath?.encoded)
    }
}
