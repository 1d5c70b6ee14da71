/*
 * Supplies the navigation action from settings to change password, which carries no arguments.
 */
package com.github.ixvero.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.github.ixvero.R

/**
 * The private constructor leaves the companion as the only entry point.
 */
class SettingsFragmentDirections private constructor() {
    companion object {
        fun actionSettingsFragmentToChangePasswordFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_settingsFragment_to_changePasswordFragment)
    }
}
