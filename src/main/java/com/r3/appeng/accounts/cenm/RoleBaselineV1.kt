/*
 * Defines version 1 of a fixed role baseline. Small named sets of ALLOW permission assignments are
 * joined by set union into seven role blueprints, and each role is paired with ADD_OR_UPDATE. A
 * flat union of the permission groups is published alongside the roles. Only
 * allAssignedPermissions and roles are public, and they read the private groups. Object properties
 * initialize in declaration order, so every group must stay declared above those two values.
 */
package com.r3.appeng.accounts.cenm

import com.r3.appeng.accounts.policy.api.RoleBaselineAction
import com.r3.appeng.accounts.policy.core.domain.PermissionAssignmentBlueprint
import com.r3.appeng.accounts.policy.core.domain.PermissionEffect
import com.r3.appeng.accounts.policy.core.domain.RoleBlueprint

/**
 * This class represents baseline of CENM roles for V1.
 */
object RoleBaselineV1 {
    //This set is included in all role baselines
    private val basePermission = setOf(
        allow("Zone/GetServicesAddresses")
    )
    //Next defined are consts that represent groups of permissions that are used across baselines.
    private val canUpdateSubzoneLabel = setOf(
        allow("Zone/UpdateSubzoneLabel")
    )
    /**
     * Only NetworkMaintainer gets this group.
     */
    private val canCreateSubzone = setOf(
        allow("Zone/CreateSubzone")
    )
    /**
     * Also granted only to NetworkMaintainer.
     */
    private val canUploadNodeInfo = setOf(
        allow("NetworkMap/UploadNodeInfo")
    )
    /**
     * Every role except CASigner includes this pair.
     */
    private val canSwitchSubzones = setOf(
        allow("Zone/GetSubzoneLabel"),
        allow("Zone/GetAllSubzones")
    )
    private val canSeeNetworkMapTabWithNodes = setOf(
        allow("NetworkMap/GetNetworkMap"),
        allow("NetworkMap/GetNodeInfos")
    )
    /**
     * Read-only group that every role granting canUpdateAndAdvertiseNetworkParameters also
     * includes.
     */
    private val canSeeNetworkParametersAndUpdateTab = setOf(
        allow("NetworkMap/GetNetworkParameters"),
        allow("Zone/GetNetworkParameters"),
        allow("NetworkMap/GetNetworkParametersUpdate"),
        allow("NetworkMap/GetNetworkParametersUpdateAcceptance")
    )
    /**
     * Granted to NetworkOperator and NetworkMaintainer only.
     */
    private val canUpdateAndAdvertiseNetworkParameters = setOf(
        allow("Zone/UpdateNetworkParameters"),
        allow("NetworkMap/AdvertiseNetworkParametersUpdate")
    )
    /**
     * Only NetworkMaintainer has this group, which makes its permissions a strict superset of
     * NetworkOperator's.
     */
    private val canExecuteOrCancelFlagDay = setOf(
        allow("NetworkMap/CancelNetworkParametersUpdate"),
        allow("NetworkMap/ExecuteNetworkParametersUpdate")
    )
    /**
     * Only ConfigurationMaintainer gets these, always together with canSeeConfigurations.
     */
    private val canUpdateConfigurations = setOf(
        allow("Zone/UpdateNmAddress"),
        allow("Zone/UpdateNmConfig"),
        allow("Zone/UpdateImAddress"),
        allow("Zone/UpdateImConfig"),
        allow("Zone/UpdateSignerAddress"),
        allow("Zone/UpdateSignerConfig")
    )
    /**
     * Repeats Zone/GetServicesAddresses from basePermission. That is why allAssignedPermissions
     * contains it even though basePermission is not added there. Whether the repeated entry
     * collapses in a role's union depends on how PermissionAssignmentBlueprint defines equality.
     */
    private val canSeeConfigurations = setOf(
        allow("Zone/GetNmConfig"),
        allow("Zone/GetImConfig"),
        allow("Zone/GetSignerConfig"),
        allow("Zone/GetServicesAddresses")
    )
    /**
     * Every role except ConfigurationReader includes this group.
     */
    private val canSeeIdentityManagerTab = setOf(
        allow("IM/GetAllCsrs"),
        allow("IM/GetAllCrrs")
    )
    /**
     * Only CASigner gets this group, and Signer/GetAllSigners is also listed in canNonCaSign.
     */
    private val canCaSign = setOf(
        allow("Signer/GetAllSigners"),
        allow("Signer/GetCrl"),
        allow("Signer/GetCsrs"),
        allow("Signer/GetCrrs"),
        allow("Signer/GetZoneMaterials"),
        allow("Signer/SignCsrs"),
        allow("Signer/SignCrl"),

        allow("IM/GetApprovedCsrs"),
        allow("IM/GetApprovedCrrs"),
        allow("IM/GetApprovalPlugins"),
        allow("IM/GetCertificatePath"),
        allow("IM/GetCrl"),
        allow("IM/GetCrlIssuers"),
        allow("IM/GetCrrsWaitingApproval"),
        allow("IM/GetCsrsWaitingApproval"),
        allow("IM/SubmitCrrWithLegalName"),
        allow("IM/SubmitCrrWithRequestId"),
        allow("IM/SubmitCrrWithSerial")
    )
    /**
     * Only NonCASigner gets this group.
     */
    private val canNonCaSign = setOf(
        allow("Signer/GetAllSigners"),
        allow("Signer/GetUnsignedNetworkMap"),
        allow("Signer/GetUnsignedNetworkParams"),
        allow("Signer/GetSubZoneMaterials"),
        allow("Signer/SignNetworkMap"),
        allow("Signer/SignNetworkParameters")
    )

    /**
     * Joins all thirteen groups except basePermission. A new group added only to a role will not
     * show up here unless it is also added to this union.
     */
    val allAssignedPermissions = canCaSign +
            canNonCaSign +
            canSwitchSubzones +
            canExecuteOrCancelFlagDay +
            canSeeConfigurations +
            canSeeIdentityManagerTab +
            canSeeNetworkMapTabWithNodes +
            canSeeNetworkParametersAndUpdateTab +
            canUpdateAndAdvertiseNetworkParameters +
            canUpdateSubzoneLabel +
            canUpdateConfigurations +
            canCreateSubzone +
            canUploadNodeInfo

    /**
     * Holds seven pairs, and each one passes "Zone" and null as the third and fourth arguments.
     * Every permission set starts from basePermission. Because the and operator is plain union,
     * the order of groups inside a role has no effect.
     */
    val roles = setOf(
        RoleBaselineAction.ADD_OR_UPDATE to RoleBlueprint(
            "NetworkOperationsReader",
            "Network Operations Reader",
            "Zone",
            null,
            basePermission and
                    canSwitchSubzones and
                    canSeeNetworkMapTabWithNodes and
                    canSeeNetworkParametersAndUpdateTab and
                    canSeeIdentityManagerTab
        ),
        RoleBaselineAction.ADD_OR_UPDATE to RoleBlueprint(
            "ConfigurationReader",
            "Configuration Reader",
            "Zone",
            null,
            basePermission and
                    canSwitchSubzones and
                    canSeeConfigurations
        ),
        RoleBaselineAction.ADD_OR_UPDATE to RoleBlueprint(
            "NetworkOperator",
            "Network Operator",
            "Zone",
            null,
            basePermission and
                    canSwitchSubzones and
                    canUpdateSubzoneLabel and
                    canSeeNetworkMapTabWithNodes and
                    canSeeNetworkParametersAndUpdateTab and
                    canUpdateAndAdvertiseNetworkParameters and
                    canSeeIdentityManagerTab,
        ),
        RoleBaselineAction.ADD_OR_UPDATE to RoleBlueprint(
            "ConfigurationMaintainer",
            "Configuration Maintainer",
            "Zone",
            null,
            basePermission and
                    canSwitchSubzones and
                    canSeeConfigurations and
                    canUpdateConfigurations and
                    canSeeIdentityManagerTab
        ),
        RoleBaselineAction.ADD_OR_UPDATE to RoleBlueprint(
            "NetworkMaintainer",
            "Network Maintainer",
            "Zone",
            null,
            basePermission and
                    canSwitchSubzones and
                    canUpdateSubzoneLabel and
                    canSeeNetworkMapTabWithNodes and
                    canSeeNetworkParametersAndUpdateTab and
                    canUpdateAndAdvertiseNetworkParameters and
                    canExecuteOrCancelFlagDay and
                    canSeeIdentityManagerTab and
                    canUploadNodeInfo and
                    canCreateSubzone
        ),
        RoleBaselineAction.ADD_OR_UPDATE to RoleBlueprint(
            "CASigner",
            "CA Signer",
            "Zone",
            null,
            basePermission and
                    canSeeIdentityManagerTab and
                    canCaSign
        ),
        RoleBaselineAction.ADD_OR_UPDATE to RoleBlueprint(
            "NonCASigner",
            "non-CA Signer",
            "Zone",
            null,
            basePermission and
                    canSwitchSubzones and
                    canSeeNetworkMapTabWithNodes and
                    canSeeNetworkParametersAndUpdateTab and
                    canSeeIdentityManagerTab and
                    canNonCaSign
        )
    )

    /**
     * Every assignment in this baseline is built through this function, so each one carries
     * PermissionEffect.ALLOW.
     */
    private fun allow(permission: String) = PermissionAssignmentBlueprint(
        permission,
        PermissionEffect.ALLOW
    )

    /**
     * Set union under a readable infix name that returns a new set and leaves both operands
     * unchanged. For example, {A} and {A, B} yields {A, B} when the shared entries are equal.
     */
    private infix fun Set<PermissionAssignmentBlueprint>.and(currentSet: Set<PermissionAssignmentBlueprint>) = this + currentSet
}
