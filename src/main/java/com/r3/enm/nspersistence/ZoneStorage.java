package com.r3.enm.nspersistence;

import com.r3.enm.model.ConfigurationStatus;
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig;
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig;
import com.r3.enm.nspersistence.zoneservice.IdentityManagerConfigEntity;
import com.r3.enm.nspersistence.zoneservice.NetworkMapConfigEntity;
import com.r3.enm.nspersistence.zoneservice.NetworkParametersConfigEntity;
import com.r3.enm.nspersistence.zoneservice.SignerConfigEntity;
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity;
import com.r3.enm.nspersistence.zoneservice.VersionedConfiguration;
import kotlin.Pair;

import javax.annotation.Nullable;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * The Zone service's store: the addresses and configurations of the zone's services, its subzones,
 * and the deployment history of each deployable configuration (keyed by its zone token).
 * <p>
 * Declared in Java so that callers can use both the getter and the property form of the
 * {@code get...()} members.
 */
public interface ZoneStorage {
    void saveIdentityManagerAddress(InetSocketAddress identityManagerAddress);

    @Nullable
    InetSocketAddress getIdentityManagerAddress();

    /**
     * Returns the stored configuration, which carries the zone token of the Identity Manager.
     */
    IdentityManagerConfigEntity saveIdentityManagerConfig(IdentityManagerConfigEntity identityManagerConfig);

    @Nullable
    IdentityManagerConfigEntity getIdentityManagerConfig();

    void saveSignerAddress(InetSocketAddress signerAddress);

    @Nullable
    InetSocketAddress getSignerAddress();

    /**
     * Returns the stored configuration, which carries the zone token of the Signer.
     */
    SignerConfigEntity saveSignerConfig(SignerConfigEntity signerConfig);

    @Nullable
    SignerConfigEntity getSignerConfig();

    void saveCaSmrAddress(@Nullable InetSocketAddress smrCaAddress);

    void saveNonCaSmrAddress(@Nullable InetSocketAddress smrNonCaAddress);

    @Nullable
    InetSocketAddress getCaSmrAddress();

    @Nullable
    InetSocketAddress getNonCaSmrAddress();

    /**
     * Returns the id of the new subzone.
     */
    long createSubzone(InetSocketAddress networkMapAddress, @Nullable NetworkMapConfigEntity networkMapConfig,
                       @Nullable NetworkParametersConfigEntity networkParameters, String labelText, String labelColor);

    /**
     * The configuration of the service with this zone token as text, with the id of its deployment,
     * or null when it has none or it is already deployed.
     */
    @Nullable
    VersionedConfiguration getConfigToBeDeployed(String zoneToken);

    UserSigningServiceConfig toUserSigningServiceConfig(SignerConfigEntity signerConfig,
                                                        @Nullable UserRemoteAuthServiceConfig authServiceConfig);

    void updateConfigurationDeploymentStatus(long configId, String zoneToken, ConfigurationStatus status);

    /**
     * The status of the newest deployment of this zone token, or null when it has none.
     */
    @Nullable
    String getLatestConfigStatus(String zoneToken);

    @Nullable
    NetworkParametersConfigEntity getNetParamsToBeDeployed(String zoneToken);

    List<SubzoneEntity> getAllSubzones();

    void saveSubzoneNetworkMapAddress(long subZoneId, InetSocketAddress networkMapAddress);

    InetSocketAddress getSubzoneNetworkMapAddress(long subZoneId);

    /**
     * Returns the stored configuration, which carries the zone token of the subzone's Network Map.
     */
    NetworkMapConfigEntity saveSubzoneNetworkMapConfig(long subZoneId, NetworkMapConfigEntity networkMapConfig);

    @Nullable
    NetworkMapConfigEntity getSubzoneNetworkMapConfig(long subZoneId);

    void saveSubzoneNetworkParameters(long subZoneId, @Nullable NetworkParametersConfigEntity networkParameters);

    @Nullable
    NetworkParametersConfigEntity getSubzoneNetworkParameters(long subZoneId);

    void saveSubzoneLabelData(long subZoneId, String labelText, String labelColor);

    /**
     * The label text, then its colour.
     */
    Pair<String, String> getSubzoneLabelData(long subZoneId);
}
