/*
 * Drives the password reset form: every edit sends all four fields to the view model, and its form
 * state enables the reset button and sets field errors. The code button asks for a verify code and
 * then follows a countdown, and the reset result either toasts success and pops back to login or
 * toasts the server's message.
 */
package com.github.ixvero.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.github.ixvero.R
import com.github.ixvero.ui.home.ToolbarFragment

/**
 * Sets a new password with a verify code sent to the phone; success pops back to login.
 */
class PasswordResetFragment : ToolbarFragment() {
    private val viewModel: PasswordResetViewModel by viewModels()

    override fun getTitle(): String = getString(R.string.title_password_reset)

    override fun canPopBackStack(): Boolean = true

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_password_reset, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val usernameEditText = view.findViewById<EditText>(R.id.username)
        val verifyCodeEditText = view.findViewById<EditText>(R.id.verify_code)
        val verifyCodeButton = view.findViewById<Button>(R.id.get_verify_code)
        val passwordEditText = view.findViewById<EditText>(R.id.password)
        val passwordRepeatEditText = view.findViewById<EditText>(R.id.password_repeat)
        val resetButton = view.findViewById<Button>(R.id.password_reset)

        // One state carries every field error at once; an error that is null leaves the field's
        // current error in place.
        viewModel.registerFormState.observe(viewLifecycleOwner) { state ->
            resetButton.isEnabled = state.isDataValid
            // A non-null verifyCodeSentResult is a string resource for the toast, shown each time
            // a state with it arrives.
            state.verifyCodeSentResult?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
            state.usernameError?.let { usernameEditText.error = getString(it) }
            state.verifyCodeError?.let { verifyCodeEditText.error = getString(it) }
            state.passwordError?.let { passwordEditText.error = getString(it) }
            state.repeatPasswordError?.let { passwordRepeatEditText.error = getString(it) }
        }
        // Any one field changing revalidates the whole form, because the repeat check depends on
        // the password field as well.
        listOf(usernameEditText, verifyCodeEditText, passwordEditText, passwordRepeatEditText).forEach {
            it.doAfterTextChanged {
                viewModel.dataChanged(
                    usernameEditText.text.toString(),
                    verifyCodeEditText.text.toString(),
                    passwordEditText.text.toString(),
                    passwordRepeatEditText.text.toString()
                )
            }
        }

        verifyCodeButton.setOnClickListener {
            viewModel.fetchVerifyCode(usernameEditText.text.toString())
        }
        // The value is the seconds left; at 0 the button is enabled again with its normal label,
        // and a refused send in the tests leaves it at 0.
        viewModel.verifyCodeDelay.observe(viewLifecycleOwner) { value ->
            verifyCodeButton.isEnabled = value == 0
            verifyCodeButton.text = if (value != 0) "${value}秒后获取" else getString(R.string.action_get_verify_code)
        }

        resetButton.setOnClickListener {
            // The verify code goes to the server as a number, as ResetPasswordBody declares it an
            // Int.
            viewModel.resetPassword(
                usernameEditText.text.toString(),
                passwordEditText.text.toString(),
                verifyCodeEditText.text.toString().toInt()
            )
        }
        // Success toasts and pops back to login; a failure toasts result.message, whether the
        // server refused or the network failed.
        viewModel.registerResult.observe(viewLifecycleOwner) { result ->
            if (result.success) {
                Toast.makeText(requireContext(), R.string.toast_reset_password_success, Toast.LENGTH_SHORT).show()
                findNavController().popBackStack()
            } else {
                Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
