/*
 * Builds the registration screen: it inflates the form, attaches focus-loss checkers to the phone,
 * password, verify-code and repeat-password fields, and passes user actions to RegisterViewModel
 * through fetchVerifyCode and register. Results come back through three LiveData observers:
 * registerFormState shows a toast when a verify code is sent, verifyCodeDelay drives the countdown
 * on the send button, and registerResult reports success or failure. The terms checkbox switches
 * the register button on and off. Submitting runs every checker first and stops if any field shows
 * an error. A successful registration pops this screen off the back stack.
 */
package com.github.ixvero.ui.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.github.ixvero.R
import com.github.ixvero.ui.home.ToolbarFragment
import com.github.ixvero.util.PasswordInputTextChecker
import com.github.ixvero.util.PhoneNumberInputTextChecker
import com.github.ixvero.util.SamePasswordInputTextChecker
import com.github.ixvero.util.VerifyCodeInputTextChecker
import com.google.android.material.button.MaterialButton

class RegisterFragment : ToolbarFragment() {

    /**
     * viewModels() scopes the view model to this fragment, so the countdown and pending results
     * outlive view recreation on configuration changes.
     */
    private val viewModel: RegisterViewModel by viewModels()

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The service-terms label is a MaterialButton; tapping it uses the same action id that
        // RegisterFragmentDirections wraps.
        val serviceTermsLabelTextView = view.findViewById<MaterialButton>(R.id.label_service_terms)
        serviceTermsLabelTextView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                findNavController().navigate(R.id.action_registerFragment_to_serviceTermsFragment)
            }
        })

        val usernameEditText = view.findViewById<EditText>(R.id.username)
        val verifyCodeEditText = view.findViewById<EditText>(R.id.verify_code)
        val verifyCodeButton = view.findViewById<Button>(R.id.get_verify_code)
        val passwordEditText = view.findViewById<EditText>(R.id.password)
        val passwordRepeatEditText = view.findViewById<EditText>(R.id.password_repeat)
        val inviteCodeEditText = view.findViewById<EditText>(R.id.invite_code)
        val termsCheckBox = view.findViewById<CheckBox>(R.id.checkbox_terms)
        val registerButton = view.findViewById<Button>(R.id.register)

        viewModel.registerFormState.observe(viewLifecycleOwner, object : Observer<RegisterFormState>{
            override fun onChanged(value: RegisterFormState?) {
                // Only verifyCodeSentResult is acted on; it holds a string resource id that is
                // turned into toast text.
                if(value == null) return
                if(value.verifyCodeSentResult != null){
                    Toast.makeText(requireContext(), getString(value.verifyCodeSentResult), Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Each checker runs when its field loses focus; the register handler below relies on them
        // setting the field's error. The repeat checker gets the password field so it can compare
        // the two.
        usernameEditText.onFocusChangeListener = PhoneNumberInputTextChecker(requireContext())
        passwordEditText.onFocusChangeListener = PasswordInputTextChecker(requireContext())
        verifyCodeEditText.onFocusChangeListener = VerifyCodeInputTextChecker(requireContext())
        passwordRepeatEditText.onFocusChangeListener = SamePasswordInputTextChecker(requireContext(), passwordEditText)

        verifyCodeButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                // The username is sent as typed; its checker has not necessarily run yet, since it
                // only fires on focus loss.
                viewModel.fetchVerifyCode(usernameEditText.text.toString())
            }

        })

        viewModel.verifyCodeDelay.observe(viewLifecycleOwner, object : Observer<Int>{
            override fun onChanged(value: Int?) {
                // A value of 0 re-enables the button with its normal label. Any other value, for
                // example 30, disables it and shows that number followed by the fixed suffix.
                verifyCodeButton.isEnabled = value != null && value == 0
                verifyCodeButton.text = if(value == null || value != 0) "${value}秒后获取" else getString(R.string.action_get_verify_code)
            }
        })
        termsCheckBox.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                // This only reacts to changes, so the button's starting state comes from the
                // layout.
                registerButton.isEnabled = checked
            }
        })

        registerButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Clearing focus fires the focused field's checker, and the others run here, so any
                // error is set before the checks below read it.
                this@RegisterFragment.view?.clearFocus()
                // Calling each listener directly with hasFocus false forces validation even for
                // fields the user never focused.
                listOf(usernameEditText, passwordEditText, verifyCodeEditText, passwordRepeatEditText)
                    .forEach { it.onFocusChangeListener.onFocusChange(it, false) }
                // The first field with an error aborts submission, and its error stays visible.
                if(usernameEditText.error != null) return
                if(passwordEditText.error != null) return
                if(verifyCodeEditText.error != null) return
                if(passwordRepeatEditText.error != null) return
                viewModel.register(
                        usernameEditText.text.toString(),
                 passwordEditText.text.toString(),
                        verifyCodeEditText.text.toString().toInt(),
                    inviteCodeEditText.text.toString()
                )
            }

        })

        viewModel.registerResult.observe(viewLifecycleOwner, object : Observer<RegisterResult>{
            override fun onChanged(result: RegisterResult) {
                // On success the screen closes back to the previous destination. On failure the
                // result's message is shown, and it may be null by RegisterResult's default.
                if(result.success){
                    Toast.makeText(requireContext(), R.string.toast_register_success, Toast.LENGTH_SHORT).show()
                    findNavController().popBackStack()
                } else{
                    Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
                }
            }

        })
    }

    override fun getTitle(): String {
        // Supplies the registration title to the ToolbarFragment base.
        return getString(R.string.title_register)
    }

    override fun canPopBackStack(): Boolean {
        return true
    }
}
