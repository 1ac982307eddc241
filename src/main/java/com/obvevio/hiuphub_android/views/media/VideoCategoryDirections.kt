/*
 * Builds the argument-free navigation action from the video category screen to the video list; the
 * class cannot be instantiated.
 */
package com.obvevio.hiuphub_android.views.media

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.obvevio.hiuphub_android.R

class VideoCategoryDirections private constructor() {
    companion object {
        fun actionNavVideosToVideoList(): NavDirections = ActionOnlyNavDirections(R.id.action_nav_videos_to_videoList)
    }
}
