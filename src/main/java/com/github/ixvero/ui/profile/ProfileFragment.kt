/*
 * Shows the profile screen by inflating its layout, writing the current account name into a text
 * view and wiring three buttons to navigation. The user record arrives asynchronously:
 * onActivityCreated subscribes to the view model's user LiveData and then starts the fetch. Each
 * posted value is cached in the user field so that the settings button can pass its invite code.
 * Logout clears the account through the view model before navigating with the main self action.
 */
package com.github.ixvero.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.github.ixvero.R
import com.github.ixvero.account.AccountManager
import com.github.ixvero.api.User
import com.github.ixvero.ui.MainNavFragmentDirections
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class ProfileFragment : Fragment() {

    private val viewModel: ProfileViewModel by viewModels()
    /**
     * Stays null until the first fetch posts a value, and a failed fetch leaves it null, so the
     * settings click then passes an empty invite code.
     */
    private var user: User? = null

    companion object {
        fun newInstance() = ProfileFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialTextView>(R.id.text_account).text = getString(
            R.string.label_profile_current_account,
            AccountManager.requireAccountName()
        )

        view.findViewById<View>(R.id.btn_profile_merchants).setOnClickListener {
            findNavController().navigate(R.id.action_navigation_main_to_merchantsFragment)
        }

        view.findViewById<View>(R.id.btn_profile_settings).setOnClickListener {
            findNavController().navigate(
                MainNavFragmentDirections.actionNavigationMainToSettingsFragment(
                    user?.inviteCode ?: ""
                )
            )
        }
        view.findViewById<MaterialButton>(R.id.logout).setOnClickListener {
            viewModel.logout(requireContext())
            findNavController().navigate(R.id.action_navigation_main_self)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Binding to viewLifecycleOwner detaches the observer when the view is destroyed, and
        // onActivityCreated runs after onViewCreated, so the view lifecycle already exists here.
        viewModel.user.observe(viewLifecycleOwner, Observer {
            user = it
        })

        viewModel.fetchUserInfo()
    }
}
