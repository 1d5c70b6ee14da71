/*
 * Builds the NavDirections for the two actions leaving the login screen. The private constructor
 * makes the companion functions the only way to get them.
 */
package com.github.ixvero.ui.login

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.github.ixvero.R

class LoginFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToRegisterFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_loginFragment_to_registerFragment)

        fun actionLoginFragmentToPasswordResetFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_loginFragment_to_passwordResetFragment)
    }
}
