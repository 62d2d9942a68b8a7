package com.r3.cordacrossports

import org.hibernate.Session

/**
 * The receiver of a [CordaPersistence.transaction] block: the Hibernate session it runs in.
 */
class DatabaseTransaction(val session: Session)
