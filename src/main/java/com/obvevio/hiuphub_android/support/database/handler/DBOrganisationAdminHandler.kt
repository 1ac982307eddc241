/*
 * Reads organisation admin rows through Sugar ORM and can delete them all. getOrganisationAdmin
 * matches the organisation_id column as text and returns the first match, or null when the list is
 * null or empty.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBOrganisationAdmin
import com.orm.SugarRecord

class DBOrganisationAdminHandler {

  fun getAllOrganisationAdmin(): MutableList<DBOrganisationAdmin> {
    return SugarRecord.listAll(DBOrganisationAdmin::class.java)
  }

  fun getOrganisationAdmin(organisation_id: String): DBOrganisationAdmin? {
    val list: MutableList<DBOrganisationAdmin>? = SugarRecord.find(
        DBOrganisationAdmin::class.java, "organisation_id = ? ",
        organisation_id
    )
    if (list != null && list.size > 0) {
      return list[0]
    }
    return null
  }

  fun deleteAllOrganisationAdmin() =
      SugarRecord.deleteAll(DBOrganisationAdmin::class.java)
}
