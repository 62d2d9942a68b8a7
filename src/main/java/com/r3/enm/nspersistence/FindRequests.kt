/*
 * Reads certificate signing request entities inside a transaction the caller already holds, either
 * by primary key or by an equality match on one mapped attribute. Both list lookups share
 * findRequestsBy, which builds a JPA Criteria query on the transaction's session.
 */
package com.r3.enm.nspersistence

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name

/**
 * The signing request with this id, or null.
 */
fun findRequest(transaction: DatabaseTransaction, requestId: String): CertificateSigningRequestEntity? =
        transaction.session.find(CertificateSigningRequestEntity::class.java, requestId)

/**
 * The signing requests for the public key with this hash.
 */
fun findRequests(transaction: DatabaseTransaction, publicKeyHash: SecureHash): List<CertificateSigningRequestEntity>? =
        findRequestsBy(transaction, CertificateSigningRequestEntity::publicKeyHash.name, publicKeyHash)

/**
 * The signing requests for this legal name.
 */
fun findRequests(transaction: DatabaseTransaction, legalName: CordaX500Name): List<CertificateSigningRequestEntity>? =
        findRequestsBy(transaction, CertificateSigningRequestEntity::legalName.name, legalName)

/**
 * attribute is the entity property's name taken from a Kotlin property reference, so renaming the
 * property keeps the query in step. value must have the attribute's mapped type, such as
 * SecureHash for publicKeyHash.
 */
private fun findRequestsBy(transaction: DatabaseTransaction, attribute: String, value: Any): List<CertificateSigningRequestEntity>? {
    val session = transaction.session
    val builder = session.criteriaBuilder
    val criteria = builder.createQuery(CertificateSigningRequestEntity::class.java)
    val root = criteria.from(CertificateSigningRequestEntity::class.java)
    // A single equality predicate with no ordering. An unmatched value, such as an unknown legal
    // name, gives an empty resultList rather than null.
    criteria.where(builder.equal(root.get<Any>(attribute), value))
    return session.createQuery(criteria).resultList
}
