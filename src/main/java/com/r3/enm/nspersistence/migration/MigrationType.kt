package com.r3.enm.nspersistence.migration

/**
 * Sub modules of namespace service has it's database management protocol. There could be different
 * types of migration needed by different subcomponents.
**/
enum class MigrationType {
    /**
     * This migration is needed by doorman subcomponent.
     */
    DOORMAN,
    /**
    * This migration is needed by network map subcomponent.
    */
    NETWORK_MAP,
    /**
    * This migration is needed by zone / configuration management subcomponent.
    */
    ZONE,
    /**
    * This migration is needed by auth subcomponent.
    */
    AUTH
}
