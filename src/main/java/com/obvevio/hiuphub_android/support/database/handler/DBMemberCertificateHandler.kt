/*
 * Queries stored member certificates through Sugar ORM. It splits them by the is_expired flag into
 * active ("0") and expired ("1") lists, and can list or delete all of them. Both split lists come
 * back as an empty mutable list, not null, when nothing matches.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBMemberCertificate
import com.orm.SugarRecord

class DBMemberCertificateHandler {

  /**
   * JvmName avoids a JVM clash between these property getters and the functions of the same name.
   * Each read runs the query again.
   */
  @get:JvmName("activeValue") val activeMemberCertificate get() = getActiveMemberCertificate()
  @get:JvmName("expiredValue") val expiredMemberCertificate get() = getExpiredMemberCertificate()

  fun getAllMemberCertificate(): MutableList<DBMemberCertificate> =
    SugarRecord.listAll(DBMemberCertificate::class.java)

  fun deleteAllCertificate() =
    SugarRecord.deleteAll(DBMemberCertificate::class.java)

  fun getActiveMemberCertificate(): MutableList<DBMemberCertificate> {
    val activeCertificate = SugarRecord.find(
        DBMemberCertificate::class.java, "is_expired = ? ", *arrayOf("0")
    )
    return if (activeCertificate == null || activeCertificate.size <= 0) mutableListOf()
    else activeCertificate
  }

  fun getExpiredMemberCertificate(): MutableList<DBMemberCertificate> {
    val expiredCertificate = SugarRecord.find(
        DBMemberCertificate::class.java, "is_expired = ? ", *arrayOf("1")
    )

    return if (expiredCertificate == null || expiredCertificate.size <= 0) mutableListOf()
    else expiredCertificate
  }
}
