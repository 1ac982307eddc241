/*
 * Mutable holder pairing a title string with an integer thumb value.
 */
package com.obvevio.hiuphub_android.views.dashboard.model

class NavigationModel {

    var title: String
    var thumb = 0

    constructor(title: String, thumb: Int) {
        this.title = title
        this.thumb = thumb
    }
}
