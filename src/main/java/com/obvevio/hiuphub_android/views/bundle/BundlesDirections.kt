/*
 * Supplies the argument-free navigation action from the bundles screen to the bundle name
 * destination; the class itself cannot be instantiated.
 */
package com.obvevio.hiuphub_android.views.bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.obvevio.hiuphub_android.R

/**
 *   An Object For Bundles Fragment navigation Actions
 */
class BundlesDirections private constructor() {
    companion object {
        fun actionNavBundlesToBundleName(): NavDirections =
            ActionOnlyNavDirections(R.id.action_nav_bundles_to_bundleName)
    }
}
