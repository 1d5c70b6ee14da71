/*
 * Converts the single nullable promoteCode argument between a Bundle and a typed object, with
 * fromBundle and toBundle using the same key.
 */
package com.github.ixvero.ui.settings

import android.os.Bundle
import androidx.navigation.NavArgs

data class SettingsFragmentArgs(val promoteCode: String?) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SettingsFragmentArgs {
            // The class loader is set before any value is read from the bundle.
            bundle.classLoader = SettingsFragmentArgs::class.java.classLoader
            // Only the key's presence is checked, so a key mapped to null still yields args with a
            // null code.
            if (!bundle.containsKey("promoteCode")) {
                throw IllegalArgumentException("Required argument \"promoteCode\" is missing and does not have an android:defaultValue")
            }
            return SettingsFragmentArgs(bundle.getString("promoteCode"))
        }
    }

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("promoteCode", promoteCode)
        return bundle
    }
}
