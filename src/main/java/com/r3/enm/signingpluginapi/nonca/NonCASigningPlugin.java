package com.r3.enm.signingpluginapi.nonca;

import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData;
import com.r3.enm.signingpluginapi.common.StartablePlugin;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.corda.nodeapi.internal.network.NetworkMap;

/**
 * Defines the interface for non-CA signing plugins, which sign network maps and network parameters
 */
public interface NonCASigningPlugin extends StartablePlugin {

    /**
     * Submits a network map signing request
     * @param networkMap the network map to sign
     * @param networkId the network the map belongs to, empty for the public network
     * @return the response
     */
    NetworkMapResponse submitNetworkMap(@Nonnull NetworkMap networkMap, @Nonnull String networkId);

    /**
     * Check network map signing status
     * @return current signing status or null
     */
    @Nullable
    NetworkMapResponse checkNetworkMapSubmissionStatus(@Nonnull String requestId);

    /**
     * Submits a network parameters signing request
     * @param networkParameters the unsigned network parameters to sign
     * @param networkId the network the parameters belong to, empty for the public network
     * @return the response
     */
    NetworkParametersResponse submitNetworkParameters(@Nonnull UnsignedNetworkParametersData networkParameters, @Nonnull String networkId);

    /**
     * Check network parameters signing status
     * @return current signing status or null
     */
    @Nullable
    NetworkParametersResponse checkNetworkParametersSubmissionStatus(@Nonnull String requestId);
}
