/*
 * Wraps the two navigation actions out of the registration screen as NavDirections that carry only
 * an action id and no arguments; the private constructor leaves only these factories.
 */
package com.github.ixvero.ui.register

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.github.ixvero.R

class RegisterFragmentDirections private constructor() {
    companion object{
        fun actionRegisterFragmentToServiceTermsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_registerFragment_to_serviceTermsFragment)
        fun actionRegisterFragmentToPrivacyTermsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_registerFragment_to_privacyTermsFragment)
    }
}
