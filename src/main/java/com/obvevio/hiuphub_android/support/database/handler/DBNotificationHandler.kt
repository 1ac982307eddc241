/*
 * Lists every stored notification or deletes them all through Sugar ORM.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBNotification
import com.orm.SugarRecord

class DBNotificationHandler {

  fun getAllNotifications(): MutableList<DBNotification> =
      SugarRecord.listAll(DBNotification::class.java)

  fun deleteAllNotifications() =
      SugarRecord.deleteAll(DBNotification::class.java)
}
