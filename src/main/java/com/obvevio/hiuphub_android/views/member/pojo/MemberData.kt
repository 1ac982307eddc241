/*
 * Serializable record of a member's id, names and image URL.
 */
package com.obvevio.hiuphub_android.views.member.pojo

import java.io.Serializable

class MemberData(
    var memberId: Int,
    var firstName: String,
    var lastName: String,
    var imageUrl: String
) : Serializable
