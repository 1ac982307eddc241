/*
 * Looks up and clears the courses stored for each bundle.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBBundleCourse
import com.orm.SugarRecord

class DBBundleCourseHandler {

    fun getCourseFromBundleId(bundleId: Int): MutableList<DBBundleCourse> {
        val list = SugarRecord.find(DBBundleCourse::class.java, "bundle_id = ? ", bundleId.toString())
        // A null from find or no match gives a new empty list, so callers never get null.
        return if (list == null || list.isEmpty()) mutableListOf() else list
    }

    fun deleteAllBundleCourse() {
        SugarRecord.deleteAll(DBBundleCourse::class.java)
    }
}
