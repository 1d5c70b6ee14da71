/*
 * Checks what the app opens on: the login screen when no account is saved, and the main screen
 * with its three tabs when one is.
 */
package com.github.ixvero

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun withNoSavedAccountTheLoginScreenComesFirst() {
        start()
        assertEquals(R.id.loginFragment, destination())
        assertEquals("登录", view<MaterialToolbar>(R.id.toolbar).title)
    }

    @Test
    fun aSavedAccountOpensTheThreeTabs() {
        signIn()
        start()
        assertEquals(R.id.navigation_main, destination())
        // Three menu items, one for each tab.
        assertEquals(3, view<BottomNavigationView>(R.id.bottom_navigation).menu.size())
        // A view from each tab is present, since every tab is added at once and only hidden.
        assertNotNull(view(R.id.text_count))
        assertNotNull(view(R.id.btn_promote))
        assertNotNull(view(R.id.text_account))
    }
}
