/*
 * Builds NavDirections for the two navigation actions that leave the news feed. Neither carries
 * arguments; OliveNews passes the news item to the detail screen in its own Bundle.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.obvevio.hiuphub_android.R

class OliveNewsDirections private constructor() {
    companion object {
        fun actionNavOliveNewsToNavProfileAndSettings(): NavDirections = ActionOnlyNavDirections(R.id.action_nav_oliveNews_to_nav_profileAndSettings)

        fun actionNavOliveNewsToNewsDetail(): NavDirections = ActionOnlyNavDirections(R.id.action_nav_oliveNews_to_newsDetail)
    }
}
