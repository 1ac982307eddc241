package com.obvevio.hiuphub_android.auth

import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.views.dashboard.Dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {

    @Test
    fun rightPasswordStoresUserAndOpensDashboard() {
        val dashboard: Dashboard = signIn()
        assertEquals("Jane", DBUserHandler().getUser()!!.firstName)
        assertTrue(DBOrganisationHandler().getOrganisation() != null)
        assertTrue(dashboard is Dashboard)
    }
}
