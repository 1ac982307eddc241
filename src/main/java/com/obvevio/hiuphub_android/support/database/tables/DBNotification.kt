/*
 * Sugar ORM row for a notification: an id defaulting to -1, a message and three optional DBDate
 * timestamps.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.orm.SugarRecord

import java.io.Serializable

class DBNotification : SugarRecord(), Serializable{


    var notificationId: Int = -1
    var notificationMessage: String = ""

    var sentAt: DBDate? = null
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
}
