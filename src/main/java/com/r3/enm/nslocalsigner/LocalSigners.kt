package com.r3.enm.nslocalsigner

import com.r3.corda.networkmanage.common.signer.LocalSigner
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeLocalSignerConfig

/**
 * The signer over the configured local key store's key.
 */
fun RuntimeLocalSignerConfig.getSigner(ctx: LoggingContext): Signer =
        LocalSigner(keyStore.load(), keyAlias(), keyStore.password(), keyPassword(), ctx)
