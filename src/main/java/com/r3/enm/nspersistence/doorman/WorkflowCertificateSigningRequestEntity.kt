/*
 * Keeps the workflow status of a certificate signing request in the workflow_csr table, one row
 * per request. Through @MapsId the row shares its request_id key with the linked
 * CertificateSigningRequestEntity, and the request is fetched eagerly along with each row.
 */
package com.r3.enm.nspersistence.doorman

import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nspersistence.RequestStatusConverter
import com.r3.enm.workflow.api.RequestStatus
import java.io.Serializable
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.MapsId
import javax.persistence.OneToOne
import javax.persistence.Table
import org.hibernate.annotations.Type

@Entity
@Table(name = "workflow_csr")
data class WorkflowCertificateSigningRequestEntity(
        @Id
        @Column(name = "request_id", length = 64, nullable = false)
        val requestId: String,
        @Column(name = "status", length = 16, nullable = false)
        @Convert(converter = RequestStatusConverter::class)
        override val status: RequestStatus = RequestStatus.NEW,
        @OneToOne(fetch = FetchType.EAGER)
        @JoinColumn(name = "request_id")
        @MapsId
        override val request: CertificateSigningRequestEntity,
        @Type(type = "long-string")
        @Column(name = "submission_token", length = 8192, nullable = true)
        val submissionToken: String?
) : WorkflowRequestEntity<CertificateSigningRequest>(), Serializable {
    /**
     * Because the fields are immutable, changing the status makes a data-class copy with every
     * other field kept, and this instance is left unchanged.
     */
    override fun copyWithStatus(status: RequestStatus) = copy(status = status)
}
