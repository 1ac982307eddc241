/*
 * Links organisation and admin ids in one Sugar ORM row; both default to -1.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.orm.SugarRecord

import java.io.Serializable

class DBOrganisationAdmin : SugarRecord(), Serializable{

    var organisationId = -1
    var adminId = -1
}
