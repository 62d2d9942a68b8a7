package com.r3.enm.nspersistence;

import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity;
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.corda.core.crypto.SecureHash;
import net.corda.core.internal.DigitalSignatureWithCert;
import net.corda.core.internal.SignedDataWithCert;
import net.corda.core.node.NetworkParameters;
import net.corda.nodeapi.internal.network.NetworkMap;

/**
 * The Network Map's store of signed network maps, network parameters, the scheduled parameters
 * update and the published node infos. Declared in Java so that callers may use either the getter
 * or the property form.
 */
public interface NetworkMapStorage {
    /**
     * The newest signed network map of the public network and of each private network.
     */
    @Nonnull
    NetworkMaps getNetworkMaps();

    /**
     * The parameters the newest public network map refers to, null while there is no such map.
     */
    @Nullable
    NetworkParametersEntity getCurrentNetworkParameters();

    /**
     * The most recently added parameters, signed or not.
     */
    @Nullable
    NetworkParametersEntity getLatestNetworkParameters();

    /**
     * The most recently added parameters that are signed.
     */
    @Nullable
    NetworkParametersEntity getLatestSignedNetworkParameters();

    /**
     * The parameters with this hash with their signature, null when they are unknown or unsigned.
     */
    @Nullable
    SignedDataWithCert<NetworkParameters> getSignedNetworkParameters(@Nonnull SecureHash hash);

    /**
     * The scheduled parameters update, null when there is none. A FLAG_DAY update stays until a
     * public network map using its parameters is saved.
     */
    @Nullable
    ParametersUpdateEntity getCurrentParametersUpdate();

    /**
     * The current published node infos.
     */
    @Nonnull
    NodeInfos getNodeInfos();

    /**
     * Saves a signed network map; {@code networkId} is null for the public network. The map's parameters
     * must be stored and signed. A public map using the parameters of a FLAG_DAY update completes
     * that update, which is then removed.
     */
    void saveNewNetworkMap(@Nullable String networkId, @Nonnull SignedDataWithCert<NetworkMap> signedNetworkMap);

    /**
     * Stores the parameters, or adds the signature to parameters already stored, and returns their
     * hash. A signature must be over the serialized parameters.
     */
    @Nonnull
    SecureHash saveNetworkParameters(@Nonnull NetworkParameters networkParameters, @Nullable DigitalSignatureWithCert signature);

    /**
     * Stores the parameters unsigned and schedules them as a NEW update, in place of any update
     * scheduled before.
     */
    void saveNewParametersUpdate(@Nonnull NetworkParameters networkParameters, @Nonnull String description, @Nonnull Instant updateDeadline);

    /**
     * Marks the update as reached its flag day, so that the next network map uses its parameters.
     * Throws ParametersUpdateNotFoundException for an unknown id.
     */
    void switchFlagDay(long parametersUpdateId);

    /**
     * Removes the update, and its parameters when no network map refers to them. Throws
     * ParametersUpdateNotFoundException for an unknown id.
     */
    void cancelParametersUpdate(long parametersUpdateId);
}
