/*
 * Wraps SugarRecord static calls to list, filter and clear stored purchase-course rows. The
 * handler keeps no state, so each call queries the database afresh.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBPurchaseCourse
import com.orm.SugarRecord

class DBPurchaseCourseHandler {

    /**
     * Every read of this property reruns the filter query, and Java callers see its getter as
     * filteredValue().
     */
    @get:JvmName("filteredValue") val filteredPurchaseCourse get() = getFilteredPurchaseCourse()


    fun getAllPurchasedCourse(): List<DBPurchaseCourse> {
        return SugarRecord.listAll(DBPurchaseCourse::class.java)
    }

    fun getFilteredPurchaseCourse() : List<DBPurchaseCourse>{
        // Only rows with is_active 1, is_deleted 0 and is_purchasable 1 are returned.
        return SugarRecord.findWithQuery(DBPurchaseCourse::class.java, "SELECT * FROM db_purchase_course where is_active = ? AND is_deleted = ? AND is_purchasable = ?", "1", "0","1")
    }

    fun deleteAllPurchasedCourses() {
        SugarRecord.deleteAll(DBPurchaseCourse::class.java)

    }


}
