/*
 * Defines version 1 of the CENM permission baseline as a set of 50 entries. Each entry pairs the
 * ADD action with a PermissionBlueprint named by one of the constants in the four nested objects
 * NetworkMap, Zone, IdentityManager and Signer. Every name is a group prefix, a slash and an
 * operation, for example Signer/SignCsrs. PermissionBaselineImpl publishes this set under key V1,
 * so the nested objects supply the names and the set adds an action and a description to each one.
 * Only the Zone/GetAllSubzones entry sets reserved = true; every other entry leaves it at the
 * blueprint's default.
 */
package com.r3.appeng.accounts.cenm

import com.r3.appeng.accounts.policy.api.PermissionBaselineAction
import com.r3.appeng.accounts.policy.core.domain.PermissionBlueprint

/**
 * As an object, this is initialised once on first access, so every getBaseline call gets the same
 * permissions set instance rather than a rebuilt one.
 */
object PermissionBaselineV1 {

    /**
     * Every entry uses ADD, so this version only adds permissions and never removes one. Each name
     * is wrapped in "${...}", which yields exactly the constant's string: "${Signer.GET_CRL}" is
     * "Signer/GetCrl". Because the names are const vals, this property can use them even though
     * the nested objects are declared below it. Each public constant in the nested objects is used
     * by exactly one entry, so a new constant only becomes part of the baseline once it has its
     * own entry here.
     */
    val permissions: Set<Pair<PermissionBaselineAction, PermissionBlueprint>> = setOf(
        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.UPLOAD_NODE_INFO}",
            description = "Upload a node info file to the Network Map service for sharing with other nodes on the same Sub Zone."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.GET_NETWORK_MAP}",
            description = "Get the current Network Map from the Network map service."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.GET_NODE_INFOS}",
            description = "Get node info file(s) for nodes belonging to a Sub Zone."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.GET_NETWORK_PARAMETERS}",
            description = "Get the current Network Parameters for a Sub Zone."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.GET_NETWORK_PARAMETERS_UPDATE}",
            description = "Get the next Network Parameters for a Sub Zone."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.ADVERTISE_NETWORK_PARAMETERS_UPDATE}",
            description = "Advertise Network Parameters as the new values for a Sub Zone. This does not perform the switch of current parameters."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.EXECUTE_NETWORK_PARAMETERS_UPDATE}",
            description = "Switch the current Network Parameters for the next parameters, previously advertised."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.CANCEL_NETWORK_PARAMETERS_UPDATE}",
            description = "Cancel the advertised next Network Parameters, generally in preparation for providing different next parameters."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${NetworkMap.GET_NETWORK_PARAMETERS_UPDATE_ACCEPTANCE_INFO}",
            description = "Get details of which nodes on the Sub Zone have accepted (or not) the next Network Parameters."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.GET_ALL_SUBZONES}",
            description = "Get all Sub Zones within the network (zone).", reserved = true
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.CREATE_SUBZONE}",
            description = "Create a Sub Zone. Does not automatically assign permission to manage that Sub Zone, as the Sub Zone " +
                    "operator may well differ from the zone operator."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.UPDATE_SUBZONE_LABEL}",
            description = "Update the human readable label for a Sub Zone."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.GET_SIGNER_CONFIG}",
            description = "Get the modifiable Signing service configuration. This does not include elements which are provided by " +
                    "the Zone service (i.e. details of the Network Map services)."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.UPDATE_SIGNER_CONFIG}",
            description = "Update the Signing service configuration, which will be provided to its Angel service."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.UPDATE_SIGNER_ADDRESS}",
            description = "Update the public address of the Signing service."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.GET_SUBZONE_LABEL}",
            description = "Get the human readable label for a Sub Zone."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.GET_IM_CONFIG}",
            description = "Get the modifiable Identity Manager service configuration. This does not include elements " +
                    "which are provided by the Zone service (i.e. details of the Auth service)."
        ),
        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.UPDATE_IM_CONFIG}",
            description = "Update the Identity Manger service configuration, which will be provided to its Angel service."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.UPDATE_IM_ADDRESS}",
            description = "Update the public address of the Identity Manager service."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.GET_NM_CONFIG}",
            description = "Get the modifiable Network Map service configuration. This does not include elements " +
                    "which are provided by the Zone service (i.e. details of the Auth service)."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.UPDATE_NM_CONFIG}",
            description = "Update the Network Map service configuration, which will be provided to its Angel service."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.UPDATE_NM_ADDRESS}",
            description = "Update the public address of the  Network Map service."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.GET_NETWORK_PARAMETERS}",
            description = "Get the baseline Network Parameters used as defaults across all Sub Zones."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.UPDATE_NETWORK_PARAMETERS}",
            description = "Update the baseline Network Parameters, from which Sub Zone Network Parameter defaults are taken."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Zone.GET_SERVICES_ADDRESSES}",
            description = "Get addresses for the services (Identity Manager, Signer), " +
                    "and optionally Network Map if a Sub Zone is specified."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.SUBMIT_CRR_WITH_LEGAL_NAME}",
            description = "Submit a Certificate Revocation Request using legal name of the certificate as identifier."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_APPROVAL_PLUGINS}",
            description = "Get a list of configured workflow plugins."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_APPROVED_CSRS}",
            description = "Get a list of Certificate Signing Requests which have been approved via a workflow plugin. " +
                    "These are generally next picked up by the Signing service to sign."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_APPROVED_CRRS}",
            description = "Get a list of Certificate Revocation Requests which have been approved via a workflow plugin. " +
                    "These are generally next picked up by the Signing service to sign."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_CERTIFICATE_PATH}",
            description = "Get the full certificate path to the trust root, for a certificate issued by this Identity Manager"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_CRL}",
            description = "Get current signed Certificate Revocation List"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_ALL_CRRS}",
            description = "Get every Certificate Revocation Request from the database."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_ALL_CSRS}",
            description = "Get every Certificate Signing Request from the database"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_CRL_ISSUERS}",
            description = "Get list of issuers for the current signed Certificate Revocation List"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_CRRS_WAITING_APPROVAL}",
            description = "Get list of Certificate Revocation Requests awaiting approval/rejection via workflow plugin."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.GET_CSRS_WAITING_APPROVAL}",
            description = "Get list of Certificate Signing Requests awaiting approval/rejection via workflow plugin."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.SUBMIT_CRR_WITH_REQUEST_ID}",
            description = "Submit a Certificate Revocation Request using request ID of the Certificate Signing Request " +
                    "as identifier."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${IdentityManager.SUBMIT_CRR_WITH_SERIAL}",
            description = "Submit a Certificate Revocation Request using serial number of the certificate as identifier."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.GET_ALL_SIGNERS}",
            description = "Get a list of all configured signing tasks."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.GET_CRL}",
            description = "Get current Certificate Revocation List awaiting signing"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.GET_CRRS}",
            description = "Get current Certificate Revocation Requests (CRR) awaiting inclusion in a Certificate " +
                    "Revocation List (CRL)"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.GET_CSRS}",
            description = "Get current Certificate Signing Requests awaiting signing"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.GET_SUBZONE_MATERIAL}",
            description = "Get all signable material (Network Map/Parameters) for a Sub Zone, which is awaiting signing"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.GET_UNSIGNED_NETWORK_MAP}",
            description = "Get current Network Map awaiting signing"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.GET_UNSIGNED_NETWORK_PARAMS}",
            description = "Get current Network Parameters awaiting signing"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.GET_ZONE_MATERIAL}",
            description = "Get all signable material (CSRs/CRL) for the zone, which is awaiting signing"
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.SIGN_CRL}",
            description = "Sign a Certificate Revocation List. Does not makes sense without the equivalent Get privilege, " +
                    "as the operator must detail what they are signing."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.SIGN_CSRS}",
            description = "Sign one or more Certificate Signing Requests. Does not makes sense without the equivalent Get " +
                    "privilege, as the operator must detail what they are signing."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.SIGN_NETWORK_MAP}",
            description = "Sign a Network Map for a Sub Zone. Does not makes sense without the equivalent Get privilege, " +
                    "as the operator must detail what they are signing."
        ),

        PermissionBaselineAction.ADD to PermissionBlueprint(
            "${Signer.SIGN_NETWORK_PARAMETERS}",
            description = "Sign the next Network Parameters for a Sub Zone. Does not makes sense without the equivalent Get " +
                    "privilege, as the operator must detail what they are signing."
        )
    )

    /**
     * Holds the Network Map service operations: 9 names, all under the NetworkMap/ prefix, each
     * with one entry in permissions.
     */
    object NetworkMap {
        // PREFIX is private, so only the full names leave this object. Changing it renames every
        // permission in the group; for example, UPLOAD_NODE_INFO would no longer be
        // NetworkMap/UploadNodeInfo.
        private const val PREFIX = "NetworkMap"
        const val UPLOAD_NODE_INFO = "$PREFIX/UploadNodeInfo"
        const val GET_NETWORK_MAP = "$PREFIX/GetNetworkMap"
        const val GET_NODE_INFOS = "$PREFIX/GetNodeInfos"
        // This shares its operation part with Zone.GET_NETWORK_PARAMETERS. Only the prefix keeps
        // the two apart: NetworkMap/GetNetworkParameters versus Zone/GetNetworkParameters.
        const val GET_NETWORK_PARAMETERS = "$PREFIX/GetNetworkParameters"
        const val GET_NETWORK_PARAMETERS_UPDATE = "$PREFIX/GetNetworkParametersUpdate"
        // Advertising, executing and cancelling a parameters update are three separate names, so
        // each step can be granted on its own. Per the descriptions, advertising does not switch
        // the current parameters; executing does.
        const val ADVERTISE_NETWORK_PARAMETERS_UPDATE = "$PREFIX/AdvertiseNetworkParametersUpdate"
        const val EXECUTE_NETWORK_PARAMETERS_UPDATE = "$PREFIX/ExecuteNetworkParametersUpdate"
        const val CANCEL_NETWORK_PARAMETERS_UPDATE = "$PREFIX/CancelNetworkParametersUpdate"
        // The stored value ends in GetNetworkParametersUpdateAcceptance, without Info, so anything
        // matching permissions by string must use that value, not the constant's name.
        const val GET_NETWORK_PARAMETERS_UPDATE_ACCEPTANCE_INFO = "$PREFIX/GetNetworkParametersUpdateAcceptance"
    }

    /**
     * Holds zone-wide operations: 16 names under Zone/, grouped by the comments below into signer,
     * subzone, identity manager, network map, root parameters and service addresses.
     */
    object Zone {
        /**
         * PREFIX is private, so only the full Zone/... names are visible outside.
         */
        private const val PREFIX = "Zone"

        // Subzone signer configuration
        const val GET_SIGNER_CONFIG = "$PREFIX/GetSignerConfig"
        /**
         * Config and address updates are separate names, so a role holding one can change the
         * signer's configuration without being able to move its public address, or the reverse.
         */
        const val UPDATE_SIGNER_CONFIG = "$PREFIX/UpdateSignerConfig"
        const val UPDATE_SIGNER_ADDRESS = "$PREFIX/UpdateSignerAddress"

        // Subzone
        const val GET_SUBZONE_LABEL = "$PREFIX/GetSubzoneLabel"
        /**
         * Its entry in permissions is the only one marked reserved = true.
         */
        const val GET_ALL_SUBZONES = "$PREFIX/GetAllSubzones"
        /**
         * Per its description, holding this name lets a caller create a Sub Zone but gives no
         * right to manage it; managing it needs the other names.
         */
        const val CREATE_SUBZONE = "$PREFIX/CreateSubzone"
        const val UPDATE_SUBZONE_LABEL = "$PREFIX/UpdateSubzoneLabel"

        // Subzone identity manager configuration
        const val GET_IM_CONFIG = "$PREFIX/GetImConfig"
        const val UPDATE_IM_CONFIG = "$PREFIX/UpdateImConfig"
        /**
         * The identity manager group follows the same pattern as the signer group: get config,
         * update config and update address, each as its own name.
         */
        const val UPDATE_IM_ADDRESS = "$PREFIX/UpdateImAddress"

        // Subzone network map configuration
        const val GET_NM_CONFIG = "$PREFIX/GetNmConfig"
        const val UPDATE_NM_CONFIG = "$PREFIX/UpdateNmConfig"
        /**
         * The network map group follows the same three-name pattern, under Zone/ rather than the
         * NetworkMap/ prefix, so it is distinct from the NetworkMap operations.
         */
        const val UPDATE_NM_ADDRESS = "$PREFIX/UpdateNmAddress"

        // Root network parameters
        const val GET_NETWORK_PARAMETERS = "$PREFIX/GetNetworkParameters"
        /**
         * Per the descriptions, these root parameters are the defaults that Sub Zone parameters
         * are taken from. They are distinct from the per-Sub Zone NetworkMap/GetNetworkParameters.
         */
        const val UPDATE_NETWORK_PARAMETERS = "$PREFIX/UpdateNetworkParameters"

        // Infrastructure info
        const val GET_SERVICES_ADDRESSES = "$PREFIX/GetServicesAddresses"
    }

    /**
     * Holds Identity Manager operations: 13 names. The group uses the short prefix IM, so names
     * read like IM/GetCrl rather than starting with the object's name.
     */
    object IdentityManager {
        /**
         * Every name in this group starts with "IM/", for example "IM/GetCertificatePath".
         */
        private const val PREFIX = "IM"
        const val GET_CSRS_WAITING_APPROVAL = "$PREFIX/GetCsrsWaitingApproval"
        const val GET_APPROVED_CSRS = "$PREFIX/GetApprovedCsrs"
        const val GET_APPROVED_CRRS = "$PREFIX/GetApprovedCrrs"
        const val GET_ALL_CRRS = "$PREFIX/GetAllCrrs"
        const val GET_ALL_CSRS = "$PREFIX/GetAllCsrs"
        const val GET_CERTIFICATE_PATH = "$PREFIX/GetCertificatePath"
        /**
         * Revocation requests can be submitted by certificate serial, by the CSR's request ID or
         * by legal name. Each is its own name, so granting one does not grant the others.
         */
        const val SUBMIT_CRR_WITH_SERIAL = "$PREFIX/SubmitCrrWithSerial"
        const val SUBMIT_CRR_WITH_REQUEST_ID = "$PREFIX/SubmitCrrWithRequestId"
        const val SUBMIT_CRR_WITH_LEGAL_NAME = "$PREFIX/SubmitCrrWithLegalName"
        const val GET_CRRS_WAITING_APPROVAL = "$PREFIX/GetCrrsWaitingApproval"
        /**
         * IM/GetCrl is distinct from Signer/GetCrl. Per their descriptions, this one returns the
         * current signed list and the Signer one returns the list awaiting signing.
         */
        const val GET_CRL = "$PREFIX/GetCrl"
        const val GET_CRL_ISSUERS = "$PREFIX/GetCrlIssuers"
        const val GET_APPROVAL_PLUGINS = "$PREFIX/GetApprovalPlugins"
    }

    /**
     * Holds Signer operations: 12 names under Signer/. The GET names read material awaiting
     * signing; the SIGN names sign it.
     */
    object Signer {
        private const val PREFIX = "Signer"
        const val GET_ALL_SIGNERS = "$PREFIX/GetAllSigners"
        const val GET_CSRS = "$PREFIX/GetCsrs"
        const val GET_CRRS = "$PREFIX/GetCrrs"
        const val GET_CRL = "$PREFIX/GetCrl"
        const val GET_UNSIGNED_NETWORK_MAP = "$PREFIX/GetUnsignedNetworkMap"
        const val GET_UNSIGNED_NETWORK_PARAMS = "$PREFIX/GetUnsignedNetworkParams"
        /**
         * The stored value ends in GetZoneMaterials, plural, and SubZone is spelt with a capital Z
         * in the next value, so string matching must use these values exactly.
         */
        const val GET_ZONE_MATERIAL = "$PREFIX/GetZoneMaterials"
        const val GET_SUBZONE_MATERIAL = "$PREFIX/GetSubZoneMaterials"
        /**
         * Each SIGN name has its own entry, separate from the matching GET entry. The descriptions
         * say signing makes sense only with the GET as well, but nothing in this set ties the two
         * together.
         */
        const val SIGN_CSRS = "$PREFIX/SignCsrs"
        const val SIGN_CRL = "$PREFIX/SignCrl"
        const val SIGN_NETWORK_MAP = "$PREFIX/SignNetworkMap"
        const val SIGN_NETWORK_PARAMETERS = "$PREFIX/SignNetworkParameters"
    }
}
