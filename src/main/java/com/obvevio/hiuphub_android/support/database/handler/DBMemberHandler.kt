/*
 * Reads stored member rows through Sugar ORM and treats the first row as the current member. It
 * can also look one up by member_id or delete them all.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBMember
import com.orm.SugarRecord

class DBMemberHandler {

  @get:JvmName("memberValue") val member get() = getMember()

  fun getAllMember(): MutableList<DBMember> =
    SugarRecord.listAll(DBMember::class.java)

  fun getMember(): DBMember? {
    val allMembers: MutableList<DBMember> =
      SugarRecord.listAll(DBMember::class.java) ?: mutableListOf()
    // If several members are stored, this returns whichever row listAll yields first. An empty
    // table gives null.
    return if (allMembers.size > 0) allMembers[0]
    else null
  }

  fun getParticularMember(memberId: Int): DBMember? {
    val members: MutableList<DBMember>? =
      SugarRecord.find(DBMember::class.java, "member_id = ? ", memberId.toString())
    return if (members != null && members.size > 0) members[0]
    else null
  }

  fun deleteAllMember() =
    SugarRecord.deleteAll(DBMember::class.java)

}
