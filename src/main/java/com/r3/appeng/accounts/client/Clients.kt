/*
 * Entry point that hands out either the development builder or the actual one.
 */
package com.r3.appeng.accounts.client

import com.r3.appeng.accounts.client.dev.DevClientsBuilder
import com.r3.appeng.accounts.client.impl.ActualClientsBuilder
import com.r3.appeng.accounts.client.impl.ClientsBuilderImpl

object Clients {
    fun dev(): DevClientsBuilder = DevClientsBuilder()

    /**
     * Returns ClientsBuilderImpl through the ActualClientsBuilder type.
     */
    fun actual(): ActualClientsBuilder = ClientsBuilderImpl()
}
