/*
 * Builds the navigation action from the password change screen to the main destination. The
 * private constructor leaves the companion factory as the only entry point, and it returns an
 * argument-free ActionOnlyNavDirections.
 */
package com.github.ixvero.ui.password

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.github.ixvero.R

class ChangePasswordFragmentDirections private constructor() {
  companion object {
    fun actionChangePasswordFragmentToNavigationMain(): NavDirections = ActionOnlyNavDirections(R.id.action_changePasswordFragment_to_navigation_main)
  }
}
