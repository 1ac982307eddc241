/*
 * Gives the memberSearch-to-memberDetail action with no arguments; the private constructor leaves
 * only the companion factory.
 */
package com.obvevio.hiuphub_android.views.member

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.obvevio.hiuphub_android.R

class MemberSearchDirections private constructor() {
  companion object {
    fun actionMemberSearchToMemberDetail(): NavDirections =
        ActionOnlyNavDirections(R.id.action_memberSearch_to_memberDetail)
  }
}
