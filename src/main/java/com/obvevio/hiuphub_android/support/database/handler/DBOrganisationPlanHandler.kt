/*
 * Reads organisation plan rows through Sugar ORM and can delete them all. A lookup by
 * organisation_id returns the first matching plan, or null when none match. If several plans share
 * an id, only one is seen.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBOrganisationPlan
import com.orm.SugarRecord

class DBOrganisationPlanHandler {

  fun getAllOrganisationPlan(): MutableList<DBOrganisationPlan> =
      SugarRecord.listAll(DBOrganisationPlan::class.java)

  fun getOrganisationPlan(organisation_id: String): DBOrganisationPlan? {
    val list = SugarRecord.find(DBOrganisationPlan::class.java, "organisation_id = ? ",
        organisation_id
    )

    if (list != null && list.size > 0) {
      return list[0]
    }
    return null
  }

  fun deleteAllOrganisationPlan() =
      SugarRecord.deleteAll(DBOrganisationPlan::class.java)
}
