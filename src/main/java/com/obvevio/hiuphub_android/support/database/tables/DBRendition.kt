/*
 * Stores a video rendition's url, container, frame dimensions and size as strings, with videoId
 * defaulting to -1.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.orm.SugarRecord

import java.io.Serializable

class DBRendition : SugarRecord(), Serializable {

    var url: String = ""
    var container: String = ""
    var frameWidth: String = ""
    var frameHeight: String = ""
    var size: String = ""
    var videoId: Int = -1

}
