/*
 * Lists or clears every stored bundle row, with no filter or ordering.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBBundle
import com.orm.SugarRecord

class DBBundleHandler {

    fun getAllBundle(): MutableList<DBBundle> = SugarRecord.listAll(DBBundle::class.java)

    fun deleteAllBundle() {
        SugarRecord.deleteAll(DBBundle::class.java)
    }
}
