/*
 * Builds the settings screen on top of ToolbarFragment by inflating its layout, showing the
 * promote code passed as a navigation argument, and wiring two buttons. One button navigates to
 * change password. The other asks SettingsViewModel for an upgrade check. The fragment observes
 * upgradeState with the view's lifecycle and turns each UpgradeState it receives into one of three
 * toasts.
 */
package com.github.ixvero.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.github.ixvero.R
import com.github.ixvero.ui.home.ToolbarFragment
import com.google.android.material.textview.MaterialTextView

class SettingsFragment : ToolbarFragment() {

    private val viewModel: SettingsViewModel by viewModels()
    private val args: SettingsFragmentArgs by navArgs()

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.settings_fragment, container, false)

    override fun getTitle(): String = getString(R.string.title_settings)

    override fun canPopBackStack(): Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_settings_change_password).setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_changePasswordFragment)
        }
        view.findViewById<MaterialTextView>(R.id.text_promote_code).text = args.promoteCode

        view.findViewById<View>(R.id.btn_settings_app_update).setOnClickListener {
            viewModel.checkAppUpgrade()
        }
        // version name and code of this build
        view.findViewById<TextView>(R.id.text_settings_app_version).text = getString(R.string.label_settings_version, "1.0", 23)
        // Observing with viewLifecycleOwner ties the observer to this view, so it is removed when
        // the view is destroyed rather than when the fragment is.
        viewModel.upgradeState.observe(viewLifecycleOwner, { state ->
            when {
                // hasUpgrade is nullable and null marks a failed check, so it is compared with
                // true. The branches are tried in order: UpgradeState(false, null) skips the first
                // two and shows the no-upgrade toast.
                state.hasUpgrade == true -> Toast.makeText(requireContext(), R.string.toast_upgrade, Toast.LENGTH_SHORT).show()
                state.error != null -> Toast.makeText(requireContext(), state.error, Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(requireContext(), R.string.toast_no_upgrade, Toast.LENGTH_SHORT).show()
            }
        })
    }

}
