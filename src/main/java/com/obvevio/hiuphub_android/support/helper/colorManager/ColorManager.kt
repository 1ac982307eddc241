/*
 * Supplies the branding color as a hex string, read fresh from the stored organisation on every
 * call, falling back to the fixed default when there is no organisation or its branding hex is
 * empty.
 */
package com.obvevio.hiuphub_android.support.helper.colorManager

import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.tables.DBOrganisation

object ColorManager {

    /**
     * Exposed to Java callers as colorValue().
     */
    @get:JvmName("colorValue") val color get() = getColor()

    const val primaryColor: String = "#1E1E1E"
    const val primaryColorDark: String = "#1E1E1E"

    fun getColor(): String {
        val organisation: DBOrganisation? = DBOrganisationHandler().getOrganisation()
        return if (organisation != null && organisation.brandingHex.count() > 0)
            organisation.brandingHex
        else
            primaryColor
    }

    fun getDarkColor(): String {
       return getColor()
    }
}
