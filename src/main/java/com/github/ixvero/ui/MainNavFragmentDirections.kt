/*
 * Builds the navigation from the main tabs to settings, carrying an optional promote code that
 * SettingsFragmentArgs packs into the destination's argument bundle.
 */
package com.github.ixvero.ui

import android.os.Bundle
import androidx.navigation.NavDirections

import com.github.ixvero.R
import com.github.ixvero.ui.settings.SettingsFragmentArgs

class MainNavFragmentDirections private constructor() {
    /**
     * Private, so callers get it only as NavDirections through the factory below; being a data
     * class, two directions with the same code are equal.
     */
    private data class ActionNavigationMainToSettingsFragment(val promoteCode: String?) : NavDirections {
        override fun getActionId(): Int = R.id.action_navigation_main_to_settingsFragment

        override fun getArguments(): Bundle = SettingsFragmentArgs(promoteCode).toBundle()
    }

    companion object {
        fun actionNavigationMainToSettingsFragment(promoteCode: String?): NavDirections =
            ActionNavigationMainToSettingsFragment(promoteCode)
    }
}
