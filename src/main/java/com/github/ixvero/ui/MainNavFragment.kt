/*
 * Hosts the home, spread and profile tabs as child fragments that are added once and afterwards
 * only shown or hidden, so each tab keeps its state while another one is on screen. On view
 * creation it first reloads the saved account; with none it navigates to login and builds nothing.
 * Each tab is tagged with its bottom menu item id, and that tag is how showTab finds the one to
 * show.
 */
package com.github.ixvero.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.github.ixvero.R
import com.github.ixvero.account.AccountManager
import com.github.ixvero.ui.home.HomeFragment
import com.github.ixvero.ui.home.ToolbarFragment
import com.github.ixvero.ui.profile.ProfileFragment
import com.github.ixvero.ui.spread.SpreadFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The main screen (navigation_main): the home, spread and profile tabs. With no saved account the
 * user is sent to the login screen first, which pops back here once signed in.
 */
class MainNavFragment : ToolbarFragment() {
    /**
     * Maps a menu item id to the factory of its tab; the ids double as fragment tags, so each must
     * be an item of the bottom navigation menu.
     */
    private val tabs = mapOf(
        R.id.navigation_home to HomeFragment::newInstance,
        R.id.navigation_spread to SpreadFragment::newInstance,
        R.id.navigation_profile to ProfileFragment::newInstance,
    )

    override fun getTitle(): String = getString(R.string.app_name)

    override fun canPopBackStack(): Boolean = false

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getAccount also refreshes AccountManager.account, which ApiClient reads for the token
        // header, so this runs before any tab can call the server.
        if (AccountManager.getAccount(requireContext()) == null) {
            findNavController().navigate(R.id.action_navigation_main_to_loginFragment)
            return
        }
        // The child fragment manager keeps its fragments when only the view is rebuilt, as on
        // return from settings, so the tabs are added only the first time; adding them again would
        // stack a second set under the same tags.
        if (childFragmentManager.fragments.isEmpty()) {
            val transaction = childFragmentManager.beginTransaction()
            tabs.forEach { (itemId, newInstance) ->
                transaction.add(R.id.tab_container, newInstance(), itemId.toString())
            }
            // commitNow rather than commit, so the three tabs are already in
            // childFragmentManager.fragments when showTab walks them.
            transaction.commitNow()
            showTab(R.id.navigation_home)
        }
        view.findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnItemSelectedListener { item ->
            showTab(item.itemId)
            // Returning true lets the tapped item show as selected.
            true
        }
    }

    private fun showTab(itemId: Int) {
        val transaction = childFragmentManager.beginTransaction()
        childFragmentManager.fragments.forEach {
            // Shows the child whose tag equals the item id and hides every other; an id with no
            // tab hides them all.
            if (it.tag == itemId.toString()) transaction.show(it) else transaction.hide(it)
        }
        transaction.commit()
    }
}
