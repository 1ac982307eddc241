/*
 * Builds argument-free navigation actions from the wallet destination to member detail and member
 * search.
 */
package com.obvevio.hiuphub_android.views.wallet

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.obvevio.hiuphub_android.R

/**
 * The private constructor leaves the companion factories as the only entry points.
 */
class WalletDirections private constructor() {
  companion object {
    fun actionNavWalletToMemberDetail(): NavDirections =
        ActionOnlyNavDirections(R.id.action_nav_wallet_to_memberDetail)

    fun actionNavWalletToMemberSearch(): NavDirections =
        ActionOnlyNavDirections(R.id.action_nav_wallet_to_memberSearch)
  }
}
