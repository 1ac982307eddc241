/*
 * Reads organisation rows through Sugar ORM. The no-argument getOrganisation, also exposed as the
 * organisation property, treats the first stored row as the current organisation. The overload
 * matches user_id and returns the first hit. Both return null when nothing is stored or nothing
 * matches.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBOrganisation
import com.orm.SugarRecord

class DBOrganisationHandler {

  /**
   * JvmName keeps this getter's JVM name apart from getOrganisation().
   */
  @get:JvmName("organisationValue") val organisation get() = getOrganisation()

  fun getAllOrganisation(): MutableList<DBOrganisation> {
    return SugarRecord.listAll(DBOrganisation::class.java)
  }

  fun getOrganisation(): DBOrganisation? {
    val list: MutableList<DBOrganisation>? =
      SugarRecord.listAll(DBOrganisation::class.java)
    if (list != null && list.size > 0) {
      return list[0]
    }
    return null
  }

  fun getOrganisation(userId: String): DBOrganisation? {
    val list: MutableList<DBOrganisation>? =
      SugarRecord.find(DBOrganisation::class.java, "user_id = ? ", userId)
    if (list != null && list.size > 0) {
      return list[0]
    }
    return null
  }

  fun deleteAllOrganisation() =
      SugarRecord.deleteAll(DBOrganisation::class.java)

}
