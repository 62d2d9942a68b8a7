/*
 * Maps one key and value row of the database_additional_properties table to a JPA entity, where a
 * null id marks a row with no stored key yet. Both removeIds and fromUserConfig return entities in
 * that id-less state.
 */
package com.r3.enm.nspersistence.zoneservice

import java.io.Serializable

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "database_additional_properties")
data class DatabaseAdditionalPropertiesEntity(

        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long?,

        @Column(name = "property_key")
        val key: String,

        @Column(name = "property_value")
        val value: String? = null

) : Serializable {

    /**
     * Returns a copy with only the id cleared, so saving it lets the sequence assign a fresh id.
     */
    fun removeIds(): DatabaseAdditionalPropertiesEntity {
        return copy(id = null)
    }

    companion object {
        // Builds an entity without an id from a user supplied configuration entry
        fun fromUserConfig(configKey: String, configValue: String?): DatabaseAdditionalPropertiesEntity {
            return DatabaseAdditionalPropertiesEntity(null, configKey, configValue)
        }
    }
}
