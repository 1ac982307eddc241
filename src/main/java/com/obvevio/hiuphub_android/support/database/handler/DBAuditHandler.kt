/*
 * Reads and clears the stored audits and submitted audits through Sugar ORM's static queries.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBAudit
import com.obvevio.hiuphub_android.support.database.tables.DBAuditSubmitted
import com.orm.SugarRecord

class DBAuditHandler {

    /**
     * Reads every DBAudit row again on each access, with no caching.
     */
    val allAudit: MutableList<DBAudit>
        get() = SugarRecord.listAll(DBAudit::class.java)

    fun getAllSubmittedAudit(): MutableList<DBAuditSubmitted> =
        SugarRecord.listAll(DBAuditSubmitted::class.java)

    fun getParticularAudit(auditId: Int): DBAudit? {
        // Matches audit_id against the id as text. With duplicates the first row returned wins,
        // and no match gives null.
        val list = SugarRecord.find(DBAudit::class.java, "audit_id = ? ", auditId.toString())
        return if (list != null && list.size > 0) list[0] else null
    }

    fun deleteAllAudit() {
        SugarRecord.deleteAll(DBAudit::class.java)
    }

    fun deleteAllSubmittedAudit() {
        SugarRecord.deleteAll(DBAuditSubmitted::class.java)
    }
}
