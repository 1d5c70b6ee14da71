/*
 * Shows the password change form and wires it to ChangePasswordViewModel. Each edit in any of the
 * three fields sends all three values for validation, and the form-state observer reflects the
 * outcome on the field errors and the submit button. A button click submits the old and new
 * passwords. The result observer then either shows a toast, clears the account and navigates away,
 * or shows the error message.
 */
package com.github.ixvero.ui.password

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.github.ixvero.R
import com.github.ixvero.account.AccountManager
import com.github.ixvero.ui.home.ToolbarFragment

class ChangePasswordFragment : ToolbarFragment() {
    private val viewModel by viewModels<ChangePasswordViewModel>()

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
            R.layout.fragment_password_change,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val oldPasswordEditText = view.findViewById<EditText>(R.id.password_old)
        val newPasswordEditText = view.findViewById<EditText>(R.id.password)
        val newPasswordAgainEditText = view.findViewById<EditText>(R.id.password_again)
        val changePasswordButton = view.findViewById<Button>(R.id.password_reset)

        // Observing with viewLifecycleOwner ties updates to the view's lifetime, so nothing
        // touches the views after they are destroyed.
        viewModel.changePasswordForm.observe(viewLifecycleOwner, Observer {
            val changePasswordState = it ?: return@Observer

            // The button follows the latest validation result, so it only submits input the view
            // model has accepted.
            changePasswordButton.isEnabled = changePasswordState.isDataValid

            // Only the error named by the state is set; the view model reports one failing field
            // at a time.
            changePasswordState.oldPasswordError?.let {
                oldPasswordEditText.error = getString(it)
            }
            changePasswordState.newPasswordError?.let {
                newPasswordEditText.error = getString(it)
            }
            changePasswordState.newPasswordAgainError?.let {
                newPasswordAgainEditText.error = getString(it)
            }
        })

        viewModel.changePasswordResult.observe(viewLifecycleOwner, Observer {
            val changePasswordResult = it ?: return@Observer

            // The success flag is nullable, so comparing to true treats null like a failure and
            // falls through to the error branch.
            if (changePasswordResult.success == true) {
                Toast.makeText(
                    requireContext(),
                    R.string.toast_reset_password_success,
                    Toast.LENGTH_SHORT
                )
                    .show()
                // After a successful change the stored account is cleared before leaving for the
                // main destination.
                AccountManager.clearAccount(requireContext())
                findNavController().navigate(R.id.action_changePasswordFragment_to_navigation_main)
            } else {
                // A result with neither success nor an error message shows no toast.
                changePasswordResult.error?.let {
                    Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })

        // One watcher is shared by all three fields and always reads every field. Editing any
        // field therefore re-validates the whole form, e.g. the repeat check runs again when the
        // first new password changes.
        val afterTextChangedListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                viewModel.passwordDataChanged(
                    oldPasswordEditText.text.toString(),
                    newPasswordEditText.text.toString(),
                    newPasswordAgainEditText.text.toString(),
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }
        oldPasswordEditText.addTextChangedListener(afterTextChangedListener)
        newPasswordEditText.addTextChangedListener(afterTextChangedListener)
        newPasswordAgainEditText.addTextChangedListener(afterTextChangedListener)
        // Only the old and new passwords are sent; the repeat field has already been checked by
        // passwordDataChanged.
        changePasswordButton.setOnClickListener {
            viewModel.changePassword(
                oldPasswordEditText.text.toString(),
                newPasswordEditText.text.toString(),
            )
        }
    }

    override fun getTitle(): String {
        return getString(R.string.title_password_change)
    }

    override fun canPopBackStack(): Boolean {
        return true
    }
}
