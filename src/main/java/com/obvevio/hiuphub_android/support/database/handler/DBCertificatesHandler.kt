/*
 * Reads stored certificates, either all of them or split by their expiry flag, and clears them.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBCertificates
import com.orm.SugarRecord

class DBCertificatesHandler {

    fun getAllCertificates(): MutableList<DBCertificates> =
        SugarRecord.listAll(DBCertificates::class.java)

    fun deleteAllCertificates() {
        SugarRecord.deleteAll(DBCertificates::class.java)
    }

    fun getActiveCertificates(): MutableList<DBCertificates> {
        // is_expired is matched as the text "0" here and "1" below, so rows with any other value
        // appear in neither list. An empty result becomes a new empty list.
        val list = SugarRecord.find(DBCertificates::class.java, "is_expired = ? ", "0")
        return if (list == null || list.isEmpty()) mutableListOf() else list
    }

    fun getExpiredCertificates(): MutableList<DBCertificates> {
        val list = SugarRecord.find(DBCertificates::class.java, "is_expired = ? ", "1")
        return if (list == null || list.isEmpty()) mutableListOf() else list
    }
}
