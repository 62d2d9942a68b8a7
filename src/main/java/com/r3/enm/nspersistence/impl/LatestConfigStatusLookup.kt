/*
 * Returns the status text of the newest configuration deployment for one zone token, or null if
 * there is none or it has no status.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ConfigurationDeployment

internal class LatestConfigStatusLookup(
    private val zoneToken: String
) : (DatabaseTransaction) -> String? {
    /**
     * Descending order on created plus a one-row cap makes uniqueResult pick the newest
     * deployment.
     */
    override fun invoke(transaction: DatabaseTransaction): String? {
        // Select latest config deployment by zone token, returning its status as a String:
        val deployment = transaction.session.createQuery(
            "from ${ConfigurationDeployment::class.java.name} d " +
            "where d.zone_token=:zone_token order by d.created desc")
            .setParameter("zone_token", zoneToken)
            .setMaxResults(1)
            .uniqueResult() as ConfigurationDeployment?
        return deployment?.status?.toString()
    }
}
