/*
 * Builds a paired identity verifier and policy enforcer for one audience, picking a remote
 * accounts server or an in-process dev setup by config.disableAuthentication(). The remote path
 * configures a single Clients.actual() builder and then calls build(). Its config values are
 * force-unwrapped, so any that is missing throws a NullPointerException. The dev path grants a
 * fixed permission list to one matched token. It then wraps the enforcer so that a single
 * placeholder subzone can stand for every subzone.
 */
package com.r3.enm.admin.server

import com.r3.appeng.accounts.client.Clients
import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.PolicyEnforcer
import com.r3.appeng.accounts.client.UserInfo
import com.r3.appeng.accounts.client.dev.DevClientsBuilder
import com.r3.appeng.accounts.client.dev.DevPolicyEnforcerBuilder
import com.r3.enm.nsconfig.runtime.RuntimeRemoteAuthServiceConfig

@Suppress("MemberVisibilityCanBePrivate")
object BuildAuthenticationClients {

    /**
     * This is the only token that buildDevAuthenticationClients registers through matchToken.
     */
    const val DEV_VALID_TOKEN = "VALID_TOKEN"
    const val DEV_INVALID_TOKEN = "INVALID_TOKEN"
    /**
     * This placeholder object name is used on both sides of the dev path: permissions are granted
     * on it, and subzone checks are redirected to it when no subzoneObj is given.
     */
    private const val DEV_ANY_SUBZONE = "any subzone"

    /**
     * The remote path hands these values to withAudience on the verifier.
     */
    const val AUDIENCE_IDENTITY_MANAGER = "identity-manager"
    const val AUDIENCE_NETWORK_MAP = "network-map"
    const val AUDIENCE_SIGNER = "signer"
    const val AUDIENCE_ZONE = "zone"

    /**
     * The default subzoneObj is null. The remote path ignores subzoneObj, so it only changes dev
     * behaviour.
     */
    fun buildAuthenticationClients(config: RuntimeRemoteAuthServiceConfig, audience: String, subzoneObj: String? = null): Pair<IdentityVerifier, PolicyEnforcer> {
        return when {
            // subzoneObj only affects this dev path; the remote path below never reads it. Without
            // it, every object but "global" is a subzone id, and the dev user holds the subzone
            // permissions on each.
            config.disableAuthentication() -> buildDevAuthenticationClients(audience, subzoneObj ?: DEV_ANY_SUBZONE).let { (verifier, enforcer) ->
                verifier to object : PolicyEnforcer by enforcer {
                    // Example with subzoneObj null: a check on "abc123" for "Zone/GetNmConfig" is
                    // made against "any subzone" and succeeds, while "global" passes through
                    // unchanged. With subzoneObj "s1", objects pass through as given, so only "s1"
                    // holds subzone permissions.
                    override fun hasPermission(user: UserInfo, obj: String, permission: String) =
                            enforcer.hasPermission(user, if (subzoneObj == null && obj != "global") DEV_ANY_SUBZONE else obj, permission)
                }
            }
            else -> with(Clients.actual()) {
                // The trust store is read once because both its location and its password are
                // needed. A null trust store throws before any builder call is made.
                val trustStore = config.trustStore!!
                withAccountsServer(config.host()!!, config.port()!!)
                        .withTrustStore(trustStore.location(), trustStore.password())

                identityVerifier()
                        .withAudience(audience)
                        .withIssuer(config.issuer()!!)
                        .withLeeway(config.leeway()!!)

                // The same fixed scope is used for every audience.
                policyEnforcer().withScope("CENM")

                // build() returns the verifier and enforcer pair that this function returns.
                build()
            }
        }
    }

    /**
     * The verifier and enforcer both come from one dev builder. Called directly with the default
     * null subzoneObj, no subzone-level permissions are granted.
     */
    fun buildDevAuthenticationClients(audience: String, subzoneObj: String? = null): Pair<IdentityVerifier, PolicyEnforcer> {
        return with(Clients.dev()) {

            // also applies the permissions without breaking the chain. and() leads back to the
            // clients builder so that build() can produce the pair.
            matchToken(DEV_VALID_TOKEN)
                    .also { tokenBuilder ->
                        tokenBuilder.setAllPermissions(subzoneObj)
                    }
                    .withUserId("dummy_user")
                    .and().build()

        }
    }

    /**
     * Global-domain actions are always granted. Subzone actions are added only when subzoneObj is
     * non-null. buildAuthenticationClients never passes null here, because it substitutes
     * DEV_ANY_SUBZONE.
     */
    private fun DevPolicyEnforcerBuilder.PermissionBuilder<DevClientsBuilder>.setAllPermissions(subzoneObj: String?) {

        withPermission(domain = "global", action = "Zone/GetServicesAddresses")
        //subzones
        withPermission(domain = "global", action = "Zone/CreateSubzone")
        withPermission(domain = "global", action = "Zone/GetAllSubzones")

        //IdentityManager and Signer config
        withPermission(domain = "global", action = "Zone/GetImConfig")
        withPermission(domain = "global", action = "Zone/GetSignerConfig")
        withPermission(domain = "global", action = "Zone/UpdateImAddress")
        withPermission(domain = "global", action = "Zone/UpdateImConfig")
        withPermission(domain = "global", action = "Zone/UpdateSignerAddress")
        withPermission(domain = "global", action = "Zone/UpdateSignerConfig")
        //IdentityManager
        withPermission(domain = "global", action = "IM/GetApprovedCrrs")
        withPermission(domain = "global", action = "IM/GetApprovedCsrs")
        withPermission(domain = "global", action = "IM/GetApprovalPlugins")
        withPermission(domain = "global", action = "IM/GetCertificatePath")
        withPermission(domain = "global", action = "IM/GetCrl")
        withPermission(domain = "global", action = "IM/GetCrlIssuers")
        withPermission(domain = "global", action = "IM/GetCrrsWaitingApproval")
        withPermission(domain = "global", action = "IM/GetCsrsWaitingApproval")
        withPermission(domain = "global", action = "IM/SubmitCrrWithSerial")
        withPermission(domain = "global", action = "IM/SubmitCrrWithLegalName")
        withPermission(domain = "global", action = "IM/SubmitCrrWithRequestId")

        //Signer
        withPermission(domain = "global", action = "Signer/GetAllSigners")
        withPermission(domain = "global", action = "Signer/GetCsrs")
        withPermission(domain = "global", action = "Signer/GetCrrs")
        withPermission(domain = "global", action = "Signer/GetCrl")
        withPermission(domain = "global", action = "Signer/GetUnsignedNetworkMap")
        withPermission(domain = "global", action = "Signer/GetUnsignedNetworkParams")
        withPermission(domain = "global", action = "Signer/GetZoneMaterials")
        withPermission(domain = "global", action = "Signer/GetSubZoneMaterials")
        withPermission(domain = "global", action = "Signer/SignCsrs")
        withPermission(domain = "global", action = "Signer/SignCrl")
        withPermission(domain = "global", action = "Signer/SignNetworkMap")
        withPermission(domain = "global", action = "Signer/SignNetworkParameters")

        withPermission(domain = "global", action = "IM/GetAllCrrs")
        withPermission(domain = "global", action = "IM/GetAllCsrs")

        //subzone specific
        if (subzoneObj != null) {
            // "Zone/GetServicesAddresses" is also granted on the subzone itself, because checks
            // are made per object and the global grant does not cover a subzone.
            withPermission(domain = subzoneObj, action = "Zone/GetServicesAddresses")

            //subzone label
            withPermission(domain = subzoneObj, action = "Zone/GetSubzoneLabel")
            withPermission(domain = subzoneObj, action = "Zone/UpdateSubzoneLabel")

            //NetMap
            withPermission(domain = subzoneObj, action = "Zone/GetNmConfig")
            withPermission(domain = subzoneObj, action = "Zone/UpdateNmAddress")
            withPermission(domain = subzoneObj, action = "Zone/UpdateNmConfig")

            //NetMap zone
            withPermission(domain = subzoneObj, action = "Zone/GetNetworkParameters")
            withPermission(domain = subzoneObj, action = "Zone/UpdateNetworkParameters")

            //NetMap
            withPermission(domain = subzoneObj, action = "NetworkMap/AdvertiseNetworkParametersUpdate")
            withPermission(domain = subzoneObj, action = "NetworkMap/CancelNetworkParametersUpdate")
            withPermission(domain = subzoneObj, action = "NetworkMap/ExecuteNetworkParametersUpdate")
            withPermission(domain = subzoneObj, action = "NetworkMap/GetNetworkMap")
            withPermission(domain = subzoneObj, action = "NetworkMap/GetNetworkParameters")
            withPermission(domain = subzoneObj, action = "NetworkMap/GetNetworkParametersUpdate")
            withPermission(domain = subzoneObj, action = "NetworkMap/GetNetworkParametersUpdateAcceptance")
            withPermission(domain = subzoneObj, action = "NetworkMap/GetNodeInfos")
            withPermission(domain = subzoneObj, action = "NetworkMap/UploadNodeInfo")
        }
    }
}
