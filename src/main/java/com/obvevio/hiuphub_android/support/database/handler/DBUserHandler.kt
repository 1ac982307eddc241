/*
 * Reads and clears stored user rows through SugarRecord. The single-user lookups return the first
 * matching row or null.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.orm.SugarRecord

class DBUserHandler {

    /**
     * Java sees this getter as userValue(), and each read reruns getUser's query.
     */
    @get:JvmName("userValue") val user get() = getUser()


    fun getAllUsers(): List<DBUser> {
        return SugarRecord.listAll(DBUser::class.java)
    }

    fun deleteAllUsers() {
        SugarRecord.deleteAll(DBUser::class.java)

    }

    fun getUser(): DBUser? {
        val list = SugarRecord.listAll(DBUser::class.java);
        if (list != null && list.size > 0) {
            return list[0]
        }
        return null
    }

    /**
     * Unlike getUser, this lookup counts only rows whose is_logged_user is 1.
     */
    fun getLoggedUser(): DBUser?{
        val list = SugarRecord.find(DBUser::class.java, "is_logged_user=?", "1");
        if (list != null && list.size > 0) {
            return list[0]
        }
        return null
    }


}
